/*
 * Builds REST paths for the recommended-video API and hands each request, with the caller's params
 * and handler, to LoopJHelper, always passing true as the last argument.
 */
package com.zendaza.argo.Async;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;

public class VFHelper {

    private static volatile VFHelper mInstance;

    /**
     * Double-checked locking on a volatile field builds one instance; if construction throws, null
     * is returned.
     */
    public static VFHelper getInstance() {
        if (mInstance == null) {
            synchronized (VFHelper.class) {
                if (mInstance == null) {
                    try {
                        mInstance = new VFHelper();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;
    }

    public void postRecommendVideo(RequestParams param, CallbackHandler handler){
        // Posts under the current user's number from ArgoConstants.MY_CALL_NUMBER.
        LoopJHelper.post("/api/recommendVideo/"+ArgoConstants.MY_CALL_NUMBER, param, handler, true);
    }

    public void getRecommendVideoInfos(RequestParams param, CallbackHandler handler){
        LoopJHelper.get("/api/recommendVideo/infos", param, handler, true);
    }

    public void getRecommendVideoDownload(String ownernumber, int index, CallbackHandler handler){
        // Owner and index are concatenated unescaped, e.g. "1234" and 2 give
        // "/api/recommendVideo/1234/2/download".
        LoopJHelper.get("/api/recommendVideo/"+ownernumber+"/"+index+"/download", null, handler, true);
    }

    public void deleteRecommendVideo(String ownernumber, int index, CallbackHandler handler){
        // Same path as the download request but without the "/download" suffix.
        LoopJHelper.delete("/api/recommendVideo/"+ownernumber+"/"+index, null, handler, true);
    }

    public void getRecommendVideoHostInfo(String hostNumber, CallbackHandler handler){
        LoopJHelper.get("/api/recommendVideo/"+hostNumber+"/myInfo", null, handler, true);
    }
}
