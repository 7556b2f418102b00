/*
 * Builds requests for the app's API server and hands them to LoopJHelper. Each public method picks
 * a route tail and fills its %s slots through route(). Those slots take the own
 * ArgoConstants.MY_CALL_NUMBER and/or another user's number. The method then calls get, put, post
 * or one of the special post variants. Callers reach a lazily created singleton through
 * getInstance and pass a CallbackHandler that receives the answer. The OAuth and translation calls
 * are passed on without a route.
 */
package com.zendaza.argo.Async;

import android.graphics.Bitmap;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Utils.Utils;

import java.io.ByteArrayInputStream;

/**
 * Public entry point for the API server. Routes are tails of ArgoConstants.API_SERVER_URL (which
 * ends in "/api/"); each %s is a call number.
 */
public class ApiHelper {

    /**
     * Tails are relative to the API base. In every two-slot route the first slot is the own call
     * number and the second is the other user's: route(ROUTE_FRIEND, "100", "200") gives
     * "users/100/friends/200".
     */
    static final String ROUTE_SIGN_IN = "signIn";
    static final String ROUTE_SERVER_INFO = "serverInfo";
    static final String ROUTE_AUTH_NUM_SEND = "certifyPhone/authNum/send";
    static final String ROUTE_AUTH_NUM_VERIFY = "certifyPhone/authNum/verify";
    static final String ROUTE_USER = "users/%s";
    static final String ROUTE_PROFILE_IMG = "users/%s/profileImg";
    static final String ROUTE_THUMB_IMG = "users/%s/thumbImg";
    static final String ROUTE_PROFILE_CHECK = "users/%s/profileCheck/%s";
    static final String ROUTE_REPORT = "users/%s/report";
    static final String ROUTE_FRIEND = "users/%s/friends/%s";
    static final String ROUTE_GIFT = "users/%s/gift/%s";
    static final String ROUTE_PURCHASE = "users/%s/purchase";
    static final String ROUTE_HOST_MATCHING = "users/%s/hostMatching/%s";

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile ApiHelper mInstance;

    public static ApiHelper getInstance() {
        // The outer check skips locking once the instance exists. The inner check, made under the
        // lock, stops two threads that both saw null from each building one.
        if (mInstance == null) {
            synchronized (ApiHelper.class) {
                if (mInstance == null) {
                    // If construction throws, the trace is printed and mInstance stays null. That
                    // call returns null, and a later call tries again.
                    try {
                        mInstance = new ApiHelper();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Uses String.format with the default locale; a format with more %s slots than args throws
     * MissingFormatArgumentException.
     */
    private static String route(String format, Object... args) {
        return String.format(format, args);
    }

    /** Signs this device in with the app's own server; the device is known by DeviceInfo's id. */
    public void signIn(CallbackHandler handler) {
        RequestParams params = new RequestParams();
        params.put("loginType", ArgoConstants.LOGIN_TYPE_NORMAL);
        params.put("deviceId", DeviceInfo.getInstance().getImei());
        params.put("appType", ArgoConstants.APP_TYPE);
        params.put("osType", ArgoConstants.OS_TYPE);
        params.put("appVersion", ArgoConstants.APP_VERSION);
        LoopJHelper.post(ROUTE_SIGN_IN, params, handler);
    }

    /** The answer is a Model/ServerInfo JSON object. */
    public void getServerInfo(CallbackHandler handler) {
        LoopJHelper.get(ROUTE_SERVER_INFO, null, handler);
    }

    public void getOAuthAccessToken(CallbackHandler handler) {
        // This call has no route here; LoopJHelper.getOAuth builds the request itself.
        LoopJHelper.getOAuth(handler);
    }

    public void postCertifyPhoneAuthNumSend(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post(ROUTE_AUTH_NUM_SEND, params, handler);
    }

    public void postCertifyPhoneAuthNumVerify(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post(ROUTE_AUTH_NUM_VERIFY, params, handler);
    }

    public void lookupUserInfo(String userId, CallbackHandler handler) {
        LoopJHelper.get(route(ROUTE_USER, userId), null, handler);
    }

    public void userProfileImgDownload(String userCallNumber, CallbackHandler handler) {
        LoopJHelper.get(route(ROUTE_PROFILE_IMG, userCallNumber), null, handler);
    }

    /** Multipart, the JPEG part "profileImg"; the server serves it as the own profile and thumbnail image. */
    public void userProfileImgUpload(byte[] image, CallbackHandler handler) {
        RequestParams params = new RequestParams();
        // The bytes are wrapped in a stream named profile.jpg. The route always uses the own call
        // number, so only the own image is sent this way.
        params.put("profileImg", new ByteArrayInputStream(image), "profile.jpg", "image/jpeg");
        LoopJHelper.post(route(ROUTE_PROFILE_IMG, ArgoConstants.MY_CALL_NUMBER), params, handler);
    }

    public void userThumbImgDownload(String userCallNumber, CallbackHandler handler) {
        LoopJHelper.get(route(ROUTE_THUMB_IMG, userCallNumber), null, handler);
    }

    public void notifyProfileCheckDone(String userCallNumber, CallbackHandler handler) {
        // Sent as a PUT with no body, with the own call number first and then the checked user's
        // number.
        LoopJHelper.put(route(ROUTE_PROFILE_CHECK, ArgoConstants.MY_CALL_NUMBER, userCallNumber), null, handler);
    }

    /** Multipart; a non-null reportImage goes along as the JPEG part "reportImg". */
    public void reportUser(String reportCallNumber, RequestParams params, CallbackHandler handler, Bitmap reportImage) {
        if (reportImage != null) {
            // Adds the part to the caller's own params object; the Bitmap is converted to bytes
            // only when it is present.
            params.put("reportImg", new ByteArrayInputStream(Utils.bitmapToByteArray(reportImage)), "report.jpg", "image/jpeg");
        }
        // Uses postReport rather than the plain post used by the other routes.
        LoopJHelper.postReport(route(ROUTE_REPORT, reportCallNumber), params, handler);
    }

    public void updateUserInfo(RequestParams params, CallbackHandler handler) {
        // A PUT on the own user route, the same route that lookupUserInfo reads with GET for any
        // user.
        LoopJHelper.put(route(ROUTE_USER, ArgoConstants.MY_CALL_NUMBER), params, handler);
    }

    public void friendStatusChange(String friendCallNumber, RequestParams params, CallbackHandler handler) {
        // Same route as addFriend, but sent as PUT to change the relation's status, where
        // addFriend POSTs.
        LoopJHelper.put(route(ROUTE_FRIEND, ArgoConstants.MY_CALL_NUMBER, friendCallNumber), params, handler);
    }

    /** Adds the friend, or accepts their request; the answer is the relation as a FriendItem JSON. */
    public void addFriend(String friendCallNumber, CallbackHandler handler) {
        LoopJHelper.post(route(ROUTE_FRIEND, ArgoConstants.MY_CALL_NUMBER, friendCallNumber), null, handler);
    }

    public void giftToken(String targetUserId, RequestParams params, CallbackHandler handler) {
        LoopJHelper.post(route(ROUTE_GIFT, ArgoConstants.MY_CALL_NUMBER, targetUserId), params, handler);
    }

    /** Reports a random match with a host (search and matching times). */
    public void sendHostMatchingResult(String hostCallNumber, RequestParams params, CallbackHandler handler) {
        LoopJHelper.post(route(ROUTE_HOST_MATCHING, ArgoConstants.MY_CALL_NUMBER, hostCallNumber), params, handler);
    }

    /** Server-side check and crediting of a store purchase. */
    public void postPurchase(RequestParams params, CallbackHandler handler) {
        // Uses postPurchase rather than post, with the own call number as the only slot.
        LoopJHelper.postPurchase(route(ROUTE_PURCHASE, ArgoConstants.MY_CALL_NUMBER), params, handler);
    }

    /** Google's answer: {"data":{"translations":[{"translatedText":…,"detectedSourceLanguage":…}]}}. */
    public void translateMessage(String msg, String targetLanguage, CallbackHandler handler) {
        // Bypasses the route table; the message and target language go straight to
        // LoopJHelper.translateMessage.
        LoopJHelper.translateMessage(msg, targetLanguage, handler);
    }
}
