/*
 * Gson envelope for one page of a list response, holding the items under DocumentList and the
 * TotalCount the server reports alongside them.
 */
package com.fendenia.eblagh.service;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListResult<T> {

    @SerializedName("DocumentList")
    private List<T> result;

    @SerializedName("TotalCount")
    private int totalCount;

    public List<T> getResult() {
        return result;
    }

    public int getTotalCount() {
        return totalCount;
    }

}
