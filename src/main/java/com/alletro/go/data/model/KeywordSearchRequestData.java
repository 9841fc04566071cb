/*
 * Gson sends keyword, page and resultsPerPage. Because ints default to 0, page and resultsPerPage
 * go out as 0 unless their setters run.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of the keyword searches. page starts at 0.
 */
public class KeywordSearchRequestData {

    @SerializedName("keyword")
    private String keyword;

    @SerializedName("page")
    private int page;

    @SerializedName("resultsPerPage")
    private int resultsPerPage;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setResultsPerPage(int resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }
}
