/*
 * Gson mapping of a recommended video record in three sections: host, video and user. Each section
 * is created when the object is constructed, so a section missing from the JSON stays an empty
 * object instead of becoming null. A section given explicitly as null in the JSON still replaces
 * it.
 */
package com.zendaza.argo.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class RecommendVideoInfo {


    @SerializedName("host")
    public Host host = new Host();

    public class Host {

        @SerializedName("payDirectCallTokenId")
        public String payDirectCallTokenId;

    }

    @SerializedName("video")
    public Video video = new Video();

    public class Video {

        @SerializedName("regDate")
        public String regDate;

        @SerializedName("videoNumber")
        public int videoNumber;

    }


    @SerializedName("user")
    public User user = new User();

    public static class User {

        @SerializedName("countryCode")
        public String countryCode;

        @SerializedName("userCallNumber")
        public String userCallNumber;

        @SerializedName("userName")
        public String userName;

        @SerializedName("likeItCount")
        public int likeItCount;

        /**
         * Defaults to "en" from Locale.US, so a record without a language code still yields a
         * usable locale.
         */
        @SerializedName("languageCode")
        public String languageCode = Locale.US.getLanguage();

    }

}
