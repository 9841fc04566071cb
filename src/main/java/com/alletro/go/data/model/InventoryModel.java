/*
 * Gson fills each field from the JSON key named in its annotation. Nothing in this class builds or
 * changes a row after parsing, so the getters are the only access to it.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped inventory row of a product.
 */
public class InventoryModel {

    @SerializedName("id")
    private String id;

    @SerializedName("lotSerial")
    private String lotSerial;

    @SerializedName("location")
    private String location;

    @SerializedName("reference")
    private String reference;

    /**
     * Both counts are ints that Gson leaves at 0 when their keys are absent, so a 0 does not show
     * whether the key was sent.
     */
    @SerializedName("quantity")
    private int quantity;

    @SerializedName("externalQuantity")
    private int externalQuantity;

    @SerializedName("warehouseName")
    private String warehouseName;

    public String getId() {
        return id;
    }

    public String getLotSerial() {
        return lotSerial;
    }

    public String getLocation() {
        return location;
    }

    public String getReference() {
        return reference;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getExternalQuantity() {
        return externalQuantity;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    /**
     * Every field is printed, with strings in single quotes; a row without a lotSerial prints
     * lotSerial='null'.
     */
    @Override
    public String toString() {
        return "InventoryModel{" +
                "id='" + id + '\'' +
                ", lotSerial='" + lotSerial + '\'' +
                ", location='" + location + '\'' +
                ", reference='" + reference + '\'' +
                ", quantity=" + quantity +
                ", externalQuantity=" + externalQuantity +
                ", warehouseName='" + warehouseName + '\'' +
                '}';
    }
}
