/*
 * Gson maps the tag's JSON keys onto these fields. status is the only field with a setter, so code
 * can change it on a parsed tag while every other field keeps the value it was received with.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped RFID tag. The id is the EPC as ASCII text; status is "ACTIVE" or "MISSING".
 */
public class TagModel {

    @SerializedName("id")
    private String id;

    @SerializedName("productId")
    private String productId;

    @SerializedName("lotSerial")
    private String lotSerial;

    @SerializedName("location")
    private String location;

    @SerializedName("status")
    private String status;

    /**
     * This stays 0 when the quantity key is missing.
     */
    @SerializedName("quantity")
    private int quantity;

    public String getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getLotSerial() {
        return lotSerial;
    }

    public String getLocation() {
        return location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Every field is printed; a tag without a lotSerial shows lotSerial='null'.
     */
    @Override
    public String toString() {
        return "TagModel{" +
                "id='" + id + '\'' +
                ", productId='" + productId + '\'' +
                ", lotSerial='" + lotSerial + '\'' +
                ", location='" + location + '\'' +
                ", status='" + status + '\'' +
                ", quantity=" + quantity +
                '}';
    }
}
