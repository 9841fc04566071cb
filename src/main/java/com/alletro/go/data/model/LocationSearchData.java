/*
 * Gson sends keyword, page, recordsPerPage and hubId; the page-size key here is recordsPerPage,
 * not resultsPerPage as in KeywordSearchRequestData.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of the location keyword search. A null hubId searches every hub.
 */
public class LocationSearchData {

    @SerializedName("keyword")
    private String keyword;

    @SerializedName("page")
    private int page;

    @SerializedName("recordsPerPage")
    private int recordsPerPage;

    /**
     * A Gson instance with default settings leaves a null hubId out of the JSON entirely.
     */
    @SerializedName("hubId")
    private String hubId;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setRecordsPerPage(int recordsPerPage) {
        this.recordsPerPage = recordsPerPage;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }
}
