/*
 * Gives callers one shared object for starting file uploads and downloads. Each method passes its
 * arguments straight to the matching LoopJHelper call, which builds and sends the request and
 * reports the result through the given callback.
 */
package com.zendaza.argo.Async;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Others.CallbackHandler;

import java.util.HashMap;

public class FileTransferHelper {

    private static volatile FileTransferHelper mInstance = null;

    public static FileTransferHelper getInstance() {

        // Every call takes the class lock, so the instance is created once on the first call and
        // then reused by all later calls.
        synchronized (FileTransferHelper.class) {

            if (mInstance == null) {
                synchronized (FileTransferHelper.class) {
                    if (mInstance == null) {
                        try {
                            mInstance = new FileTransferHelper();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return mInstance;
        }
    }

    public void fileUpload(RequestParams params, CallbackHandler callback) {
        LoopJHelper.fileUpload(params, callback);
    }

    public void fileDownload(HashMap<String, String> optionMap, CallbackHandler callback) {
        LoopJHelper.fileDownload(optionMap, callback);
    }

    public void fileDownloadOldServer(String uuid, CallbackHandler callback) {
        LoopJHelper.fileDownloadOldServer(uuid, callback);
    }
}
