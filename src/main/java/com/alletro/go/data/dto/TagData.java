/*
 * Gson writes the two fields under the JSON keys id and status; the class has setters only, for
 * building that body.
 */
package com.alletro.go.data.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of a tag status update.
 */
public class TagData {

    @SerializedName("id")
    private String id;

    @SerializedName("status")
    private String status;

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
