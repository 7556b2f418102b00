package com.zendaza.argo.Others;

import android.content.Context;

import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.Locale;

/**
 * Country flags: the drawable "flag_" + the lower-case ISO code (e.g. flag_kr). A code with no
 * such drawable, or null, gets id 0, which shows no image.
 */
public class FlagData {

    public static final class Country {
        private final int drawableId;

        private Country(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }

    public static Country valueOf(String countryCode) {
        Context ctx = GlobalApplication.getAppContext();
        return new Country(countryCode == null ? 0 : ctx.getResources().getIdentifier(
                "flag_" + countryCode.toLowerCase(Locale.US), "drawable", ctx.getPackageName()));
    }
}
