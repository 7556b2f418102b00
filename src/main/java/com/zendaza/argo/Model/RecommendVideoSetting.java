/*
 * Gson-mapped settings for recommended videos, with built-in defaults. The feature is enabled,
 * maxPlayTime is 15 and maxFileSize is 3, and a country setting exists with empty fields.
 */
package com.zendaza.argo.Model;

import com.google.gson.annotations.SerializedName;

public class RecommendVideoSetting {


    @SerializedName("use")
    public boolean use = true;

    @SerializedName("basicSetting")
    public BasicSetting basicSetting;

    @SerializedName("countrySetting")
    public CountrySetting countrySetting;

    /**
     * The defaults last only while the JSON leaves out basicSetting. When basicSetting is present,
     * it replaces this object as a whole, so an int missing from it becomes 0 rather than 15 or 3.
     */
    public RecommendVideoSetting() {
        basicSetting = new BasicSetting();
        basicSetting.maxPlayTime = 15;
        basicSetting.maxFileSize = 3;
        countrySetting = new CountrySetting();
    }


    public class BasicSetting {
        @SerializedName("maxPlayTime")
        public int maxPlayTime;

        @SerializedName("maxFileSize")
        public int maxFileSize;
    }

    public class CountrySetting {
        @SerializedName("countryCode")
        public String countryCode;

        @SerializedName("mainView")
        public boolean mainView;

        @SerializedName("friendView")
        public boolean friendView;
    }

}
