/*
 * Gson fills one row of a search result from the keys named in the annotations; after parsing, the
 * class is read only through its getters.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped product row of a keyword search.
 */
public class ProductSummaryModel {

    /**
     * productId and extProductId are separate JSON keys, each mapped to its own field; either one
     * stays null when its key is absent.
     */
    @SerializedName("productId")
    private String productId;

    @SerializedName("extProductId")
    private String extProductId;

    @SerializedName("name")
    private String name;

    /**
     * Both counts are ints and stay 0 when their keys are missing, so a 0 cannot be told apart
     * from an absent value.
     */
    @SerializedName("quantity")
    private int quantity;

    @SerializedName("externalQuantity")
    private int externalQuantity;

    public String getProductId() {
        return productId;
    }

    public String getExtProductId() {
        return extProductId;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getExternalQuantity() {
        return externalQuantity;
    }

    @Override
    public String toString() {
        return "ProductSummaryModel{" +
                "productId='" + productId + '\'' +
                ", extProductId='" + extProductId + '\'' +
                ", name='" + name + '\'' +
                ", quantity=" + quantity +
                ", externalQuantity=" + externalQuantity +
                '}';
    }
}
