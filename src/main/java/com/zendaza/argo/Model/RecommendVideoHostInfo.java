/*
 * Gson mapping of the host's video state: whether it is visible, whether a file exists, and a list
 * of videos that reuse RecommendVideoInfo's Video type.
 */
package com.zendaza.argo.Model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RecommendVideoHostInfo {


    @SerializedName("visible")
    public boolean visible;

    @SerializedName("existFile")
    public boolean existFile;

    @SerializedName("fileList")
    public ArrayList<RecommendVideoInfo.Video> fileList;

}
