/*
 * Retrofit interface that fetches one inventory record by id with GET, putting the caller's token
 * string as is into the Authorization header.
 */
package com.alletro.go.services;

import com.alletro.go.data.model.InventoryModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface InventoryRESTService {

	@GET("/capture/inventory/{id}")
	Call<InventoryModel> findInventoryById(@Header("Authorization") String bearerToken, @Path("id") String inventoryId);

}
