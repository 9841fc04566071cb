package com.alletro.go.services;

import com.alletro.go.data.model.TokenModel;
import com.alletro.go.data.model.UserModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserRESTService {

	/**
	 * Login and refresh post form fields to the same endpoint. The grantType value selects which
	 * flow the server runs.
	 */
	@FormUrlEncoded
	@POST("/capture/oauth/token")
	Call<TokenModel> login(@Header("Authorization") String authorization, @Field("username") String login, @Field("password") String password, @Field("grant_type") String grantType);

	@FormUrlEncoded
	@POST("/capture/oauth/token")
	Call<TokenModel> refreshToken(@Header("Authorization") String authorization, @Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);

	@GET("/capture/user/current")
	Call<UserModel> findCurrentUser(@Header("Authorization") String bearerToken);

    @GET("/capture/user/{id}")
    Call<UserModel> findUserById(@Header("Authorization") String bearerToken, @Path("id") String userId);

    /**
     * The relative path resolves to the base URL itself, so the entered service host answers. The
     * Void body is discarded, so only the response status carries information.
     */
    @GET(".")
    Call<Void> checkServiceHostConnection();

}
