/*
 * Holds one location name and a tag count that Gson reads from a JSON object with the keys
 * location and tagCount; the setters and toString let callers build or log it.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

public class LocationModel {

    @SerializedName("location")
    private String location;

    /**
     * A key absent from the JSON leaves this at 0, so 0 does not tell a missing count from an
     * empty location.
     */
    @SerializedName("tagCount")
    private int tagCount;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getTagCount() {
        return tagCount;
    }

    public void setTagCount(int tagCount) {
        this.tagCount = tagCount;
    }

    @Override
    public String toString() {
        return "LocationModel{" +
                "location='" + location + '\'' +
                ", tagCount=" + tagCount +
                '}';
    }
}
