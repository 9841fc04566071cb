/*
 * Holds one page of a product keyword search response as Gson reads it: paging flags and counts,
 * the echoed keyword, and the product summaries on this page. Gson fills each field from the JSON
 * key named in its annotation, and the getters hand those values back unchanged. The setters let a
 * caller build or adjust a page by hand, and toString prints every field, including the whole
 * results list, for logging.
 */
package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class containing the Keyword Search Results response data
 */
public class ProductKeywordSearchResultsData {

    /**
     * Stored as the server sent it and never derived from page and pages, so the class does not
     * keep these flags consistent with the counts.
     */
    @SerializedName("hasNext")
    private boolean hasNext;

    @SerializedName("hasPrevious")
    private boolean hasPrevious;

    @SerializedName("keyword")
    private String keyword;

    /**
     * No base is assumed or checked here; the number is kept as given and defaults to 0 when the
     * key is absent.
     */
    @SerializedName("page")
    private int page;

    @SerializedName("pages")
    private int pages;

    @SerializedName("resultsPerPage")
    private int resultsPerPage;

    /**
     * Null when the key is missing from the JSON, so callers must check before iterating.
     */
    @SerializedName("results")
    private List<ProductSummaryModel> results;

    /**
     * A total across all pages, not the size of results; for example, 45 matches at 20 per page
     * gives a list of at most 20 here.
     */
    @SerializedName("totalResults")
    private int totalResults;

    public boolean isHasNext() {
        return hasNext;
    }

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    public int getResultsPerPage() {
        return resultsPerPage;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this object.
     */
    public List<ProductSummaryModel> getResults() {
        return results;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setResultsPerPage(int resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    public void setResults(List<ProductSummaryModel> results) {
        this.results = results;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    @Override
    public String toString() {
        return "ProductKeywordSearchResultsData{" +
                "hasNext=" + hasNext +
                ", hasPrevious=" + hasPrevious +
                ", keyword='" + keyword + '\'' +
                ", page=" + page +
                ", pages=" + pages +
                ", resultsPerPage=" + resultsPerPage +
                ", results=" + results +
                ", totalResults=" + totalResults +
                '}';
    }
}
