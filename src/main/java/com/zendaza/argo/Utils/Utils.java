package com.zendaza.argo.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zendaza.argo.Activity.SplashActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: preferences, toasts, JSON, the prohibited-word filter, dates, bitmaps and files.
 */
public class Utils {

    public interface ActionCallback<T> {
        void onSuccess(T data);

        void onFailure(Error error);
    }

    private static final int THUMBNAIL_SIZE = 200;
    private static volatile SharedPreferences mPref;
    private static String mWordsList;
    private static Pattern mWordsPattern;

    /* Preferences: absent keys read as -1, null or false. */
    public static void initSharedPref(Context ctx) {
        mPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    private static SharedPreferences pref() {
        if (mPref == null) initSharedPref(GlobalApplication.getAppContext());
        return mPref;
    }

    public static boolean getSharedPrefBoolean(String key) {
        return pref().getBoolean(key, false);
    }

    public static int getSharedPrefInt(String key) {
        return getSharedPrefInt(key, -1);
    }

    public static int getSharedPrefInt(String key, int defValue) {
        return pref().getInt(key, defValue);
    }

    public static void putSharedPrefInt(String key, int value) {
        pref().edit().putInt(key, value).apply();
    }

    public static String getSharedPrefString(String key) {
        return getSharedPrefString(key, null);
    }

    public static String getSharedPrefString(String key, String defValue) {
        return pref().getString(key, defValue);
    }

    /** A null value removes the key. */
    public static void putSharedPrefString(String key, String value) {
        pref().edit().putString(key, value).apply();
    }

    /* Toasts: shown on the main thread; a null context shows nothing. */
    public static void showSimpleToast(Context ctx, int resId) {
        showSimpleToast(ctx, resId, Toast.LENGTH_SHORT);
    }

    public static void showSimpleToast(Context ctx, int resId, int duration) {
        if (ctx != null) showSimpleToast(ctx, ctx.getString(resId), duration);
    }

    public static void showSimpleToast(Context ctx, String msg) {
        showSimpleToast(ctx, msg, Toast.LENGTH_SHORT);
    }

    private static void showSimpleToast(Context ctx, String msg, int duration) {
        if (ctx == null) return;
        Runnable show = () -> Toast.makeText(ctx, msg, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    /** Starts the app over from the splash screen in a fresh task, so login runs again. */
    public static void RestartApp(Context ctx) {
        if (ctx == null) ctx = GlobalApplication.getAppContext();
        Intent intent = new Intent(ctx, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    /** Launcher badge through the common badge broadcast; launchers without badges ignore it. */
    public static void updateIconBadge(Context ctx, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", ctx.getPackageName());
        intent.putExtra("badge_count_class_name", SplashActivity.class.getName());
        ctx.sendBroadcast(intent);
    }

    /** type is a Class or a TypeToken's Type. */
    public static <T> T parseJsonData(String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * Masks, case-insensitively, each word of ArgoConstants.PROHIBITED_WORDS_LIST (comma-separated)
     * with '*'. Text with no match comes back equal; null stays null.
     */
    public static String parseProhibitedWords(String text) {
        if (text == null) return null;
        Pattern pattern = wordsPattern();
        if (pattern == null) return text;
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, m.group().replaceAll("(?s).", "*"));
        return m.appendTail(sb).toString();
    }

    private static synchronized Pattern wordsPattern() {
        String list = ArgoConstants.PROHIBITED_WORDS_LIST;
        if (list != mWordsList) {
            StringBuilder sb = new StringBuilder();
            if (list != null) for (String w : list.split(",")) {
                if (w.trim().isEmpty()) continue;
                if (sb.length() > 0) sb.append('|');
                sb.append(Pattern.quote(w.trim()));
            }
            mWordsPattern = sb.length() == 0 ? null : Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            mWordsList = list;
        }
        return mWordsPattern;
    }

    /* Dates: stored times are "yyyy-MM-dd HH:mm:ss" with an optional ".SSS". */
    public static boolean isDiffMin(String time1, String time2) {
        if (time1 == null || time2 == null || time1.length() < 16 || time2.length() < 16) return true;
        return !time1.regionMatches(0, time2, 0, 16);
    }

    /** Calendar days from time to today, in local time. */
    public static long calcDiffDay(String pattern, String time) throws ParseException {
        TimeZone tz = TimeZone.getDefault();
        return dayNumber(new Date(), tz) - dayNumber(new SimpleDateFormat(pattern, Locale.US).parse(time), tz);
    }

    /** Calendar days from time1 to time2, both read and compared in GMT; 1 when either can't be read. */
    public static long calcDiffDayGMT(String pattern, String time1, String time2) {
        try {
            TimeZone gmt = TimeZone.getTimeZone("GMT");
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(gmt);
            return dayNumber(format.parse(time2), gmt) - dayNumber(format.parse(time1), gmt);
        } catch (Exception e) {
            return 1;
        }
    }

    private static long dayNumber(Date date, TimeZone tz) {
        long t = date.getTime();
        return Math.floorDiv(t + tz.getOffset(t), 86400000L);
    }

    /* Bitmaps */
    /** Decodes subsampled to about width x height; null for null or undecodable data. */
    public static Bitmap byteArrayToBitmap(byte[] data, int width, int height) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Scales the image down to fit THUMBNAIL_SIZE; null for null, empty or undecodable input. */
    public static Bitmap createThumbnail(byte[] image) {
        Bitmap bmp = byteArrayToBitmap(image, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        if (bmp == null) return null;
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (scale >= 1f) return bmp;
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
    }

    public static byte[] bitmapToByteArray(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Blurs by scaling down to an eighth and back up with filtering. */
    public static Bitmap getBlurBitmap(Context ctx, Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / 8), Math.max(1, h / 8), true);
        return Bitmap.createScaledBitmap(small, w, h, true);
    }

    /** {width, height} of an image file; {0, 0} when it can't be read. */
    public static int[] getBitmapSize(String path) {
        if (path == null) return new int[]{0, 0};
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(0, options.outWidth), Math.max(0, options.outHeight)};
    }

    /* Files, resources and formatting */
    public static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        f.delete();
    }

    /** Resources in another locale; the app's own locale is left as it is. */
    public static Resources getLocalizedResources(Context ctx, Locale locale) {
        Configuration conf = new Configuration(ctx.getResources().getConfiguration());
        conf.setLocale(locale);
        return ctx.createConfigurationContext(conf).getResources();
    }

    /** 1200 gives "1,200". */
    public static String numberToDecimalFormat(int n) {
        return new DecimalFormat("#,##0").format(n);
    }
}
