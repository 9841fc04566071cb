/*
 * Gson fills the product's text fields, its change time and the nested items array, and parses
 * each item as an InventoryModel.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped product details, with its inventory rows as items.
 */
public class ProductModel {

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Milliseconds since the epoch.
     */
    @SerializedName("lastModifiedDate")
    private long lastModifiedDate;

    /**
     * This stays null, not an empty list, when the JSON has no items key.
     */
    @SerializedName("items")
    private List<InventoryModel> items;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public List<InventoryModel> getItems() {
        return items;
    }

    /**
     * items is printed through the list's toString, which in turn calls each InventoryModel's own
     * toString.
     */
    @Override
    public String toString() {
        return "ProductModel{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", lastModifiedDate=" + lastModifiedDate +
                ", items=" + items +
                '}';
    }
}
