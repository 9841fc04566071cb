/*
 * Retrofit interface for products: a GET of one product by id, and a POST that sends a keyword
 * search object and gets back one page of product summaries.
 */
package com.alletro.go.services;

import com.alletro.go.data.model.KeywordSearchRequestData;
import com.alletro.go.data.model.ProductKeywordSearchResultsData;
import com.alletro.go.data.model.ProductModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ProductRESTService {

	@GET("/capture/inventory/product/{id}")
	Call<ProductModel> findProductById(@Header("Authorization") String bearerToken, @Path("id") String productId);

	/**
	 * The search request is sent as the converted body, not as query parameters.
	 */
	@POST("/capture/inventory/search")
	Call<ProductKeywordSearchResultsData> searchProductsByKeyword(@Header("Authorization") String bearerToken, @Body KeywordSearchRequestData keywordSearchRequestData);

}
