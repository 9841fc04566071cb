package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped signed-in user. It is stored as JSON under "user" in the shared preferences.
 */
public class UserModel {

    @SerializedName("id")
    private String id;

    @SerializedName("email")
    private String email;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @Override
    public String toString() {
        return "UserModel{" +
                "id='" + id + '\'' +
                ", email='" + email + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                '}';
    }
}
