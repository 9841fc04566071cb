package com.alletro.go.services;

import com.alletro.go.data.dto.TagData;
import com.alletro.go.data.model.KeywordSearchRequestData;
import com.alletro.go.data.model.LocationModel;
import com.alletro.go.data.model.LocationSearchData;
import com.alletro.go.data.model.TagKeywordSearchResultsData;
import com.alletro.go.data.model.TagModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TagRESTService {

	@GET("/capture/edgehub/tag/{id}")
	Call<TagModel> findTagById(@Header("Authorization") String bearerToken, @Path("id") String tagId);

	/**
	 * The {id} here is an inventory id, and the call returns every matching tag as a list.
	 */
	@GET("/capture/edgehub/inventory/{id}")
	Call<List<TagModel>> findTagsByInventoryId(@Header("Authorization") String bearerToken, @Path("id") String inventoryId);

	/**
	 * Returns one page of matches. The paging fields in the response tell whether further pages
	 * exist.
	 */
	@POST("/capture/edgehub/tag/keyword")
	Call<TagKeywordSearchResultsData> findTagsByKeyword(@Header("Authorization") String bearerToken, @Body KeywordSearchRequestData keywordSearchRequestData);

	/**
	 * The locations whose name contains the keyword, of hubId when it is given, each with the
	 * number of tags there.
	 */
	@POST("/capture/edgehub/location/keyword")
	Call<List<LocationModel>> findLocationsByKeyword(@Header("Authorization") String bearerToken, @Body LocationSearchData locationSearchData);

	/**
	 * The {id} here is a location name, and the call returns every tag at that location.
	 */
	@GET("/capture/edgehub/location/{id}")
	Call<List<TagModel>> findTagsByLocation(@Header("Authorization") String bearerToken, @Path("id") String locationId);

	/**
	 * The locations holding MISSING tags, tagCount being how many are missing there. A null hubId
	 * covers every hub.
	 */
	@GET("/capture/edgehub/missing")
	Call<List<LocationModel>> findMissingTagLocations(@Header("Authorization") String bearerToken, @Query("hubId") String hubId);

	@GET("/capture/edgehub")
	Call<List<String>> findEdgeHubNames(@Header("Authorization") String bearerToken);

	/**
	 * Sets the status of the tag named in the body and answers the updated tag.
	 */
	@PUT("/capture/edgehub/tag")
	Call<TagModel> updateTag(@Header("Authorization") String bearerToken, @Body TagData tagData);

}
