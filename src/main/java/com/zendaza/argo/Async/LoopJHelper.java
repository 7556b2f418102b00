/*
 * Sends the app's HTTP requests through the loopj async client and builds a new AsyncHttpClient
 * for each call. Each request method picks a target URL (API base, VF base, file server, OAuth or
 * translation endpoint) and records it on the callback. It then adds headers through addHeaders,
 * sets timeouts and retries, and for the 메가미트 server type swaps in MySSLSocketFactory before
 * firing the request. Every method returns void, so results come back only through the
 * CallbackHandler passed in as loopj's response handler. Values from ArgoConstants are read when
 * each request is built.
 */
package com.zendaza.argo.Async;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Package-private with only static methods, so code outside this package reaches it through
 * wrappers such as FileTransferHelper.
 */
class LoopJHelper {

    /***
     * Attributes
     ***/
    private static final int RESPONSE_TIMEOUT = 30 * 1000;
    /**
     * Times are in milliseconds: 10 s to connect and 30 s for the response. CONNECTION_TIMEOUT is
     * also passed as the pause between retries for normal requests.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    /**
     * Purchase calls allow 60 s to connect and 60 s to respond, with up to 6 retries 10 s apart,
     * so a purchase can run far longer than a normal call before failure reaches the callback.
     */
    private static final int PURCHASE_TIMEOUT = 60 * 1000;
    private static final int PURCHASE_RETRY_TIMEOUT = 10 * 1000;
    /**
     * A value of 2 allows up to three attempts per normal request.
     */
    private static final int RETRY_COUNT = 2;
    private static final int PURCHASE_RETRY_COUNT = 6;

    /**
     * Read from app resources when the class is first loaded, so the GlobalApplication context has
     * to exist before any use of LoopJHelper.
     */
    private static final String TRANSLATE_KEY = GlobalApplication.getAppContext().getString(R.string.google_translate_key);
    /**
     * The device's default agent string from the http.agent system property, sent by addHeaders on
     * every request that calls it.
     */
    private static final String  USER_AGENT = System.getProperty("http.agent");

    /****
     * Public Method
     ***/
    static public void get(String tail, RequestParams params, CallbackHandler callback) {
        get(tail, params, callback , false);
    }

    /**
     * Picks the VF or API base by the flag and then sends a GET. The three-argument form always
     * passes false and so targets the API base.
     */
    static public void get(String tail, RequestParams params, CallbackHandler callback, boolean useVfRootUrl) {

        AsyncHttpClient client = new AsyncHttpClient();
        addHeaders(client, true);

        String requestUrl = useVfRootUrl ? getVfUrl(tail) : getApiUrl(tail);
        // The handler gets the final URL before the request starts.
        callback.setUrl(requestUrl);
        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT );
        // Up to 2 retries with a 10 s pause between them.
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            // Runs only for the 메가미트 server type. An empty key store (loaded with nulls) is handed
            // to MySSLSocketFactory. If any step throws, the trace is printed and the request
            // still goes out with the client's default socket factory.
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                // MySSLSocketFactory.createSocket checks layered sockets with this verifier, so it
                // sets the host-name rule for those connections.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns at once; loopj delivers the outcome to callback later.
        client.get(requestUrl, params, callback);
    }

    static public void post(String tail, RequestParams params, CallbackHandler callback) {
        post(tail, params, callback, false);
    }

    /**
     * Same URL choice, headers and timeouts as get, but params are sent as the POST body.
     */
    static public void post(String tail, RequestParams params, CallbackHandler callback, boolean useVfRootUrl) {
        AsyncHttpClient client = new AsyncHttpClient();
        addHeaders(client , true );
        String requestUrl = useVfRootUrl ? getVfUrl(tail) : getApiUrl(tail);
        callback.setUrl(requestUrl);
        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT );
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT );

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            // Same SSL setup as in get. Each request method repeats this block, so a change here
            // has to be made in every copy.
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.post(requestUrl, params, callback);
    }

    /**
     * Always targets the API base and uses the purchase timeouts and retry count; otherwise built
     * like post.
     */
    static public void postPurchase(String tail, RequestParams params, CallbackHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        addHeaders(client , true );
        String requestUrl =  getApiUrl(tail);
        callback.setUrl(requestUrl);
        client.setConnectTimeout(PURCHASE_TIMEOUT );
        client.setResponseTimeout(PURCHASE_TIMEOUT );
        // 6 retries, 10 s apart, with each attempt allowed 60 s to connect and 60 s to respond.
        client.setMaxRetriesAndTimeout(PURCHASE_RETRY_COUNT, PURCHASE_RETRY_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.post(requestUrl, params, callback);
    }

    /**
     * POST to the API base with the body forced to multipart form.
     */
    static void postReport(String tail, RequestParams params, CallbackHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        addHeaders(client, true);
        // Makes loopj encode params as multipart/form-data even when they hold no files or
        // streams.
        params.setForceMultipartEntityContentType(true);

        String requestUrl = getApiUrl(tail);
        callback.setUrl(requestUrl);
        params.setForceMultipartEntityContentType(true);
        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.post(requestUrl, params, callback);
    }

    static void delete(String tail, RequestParams params, CallbackHandler callback) {
        delete(tail, params, callback, false);
    }

    /**
     * DELETE with the same URL choice, headers and timeouts as get.
     */
    static void delete(String tail, RequestParams params, CallbackHandler callback, boolean useVfRootUrl) {
        AsyncHttpClient client = new AsyncHttpClient();
        addHeaders(client, true);

        String requestUrl = useVfRootUrl ? getVfUrl(tail) : getApiUrl(tail);
        callback.setUrl(requestUrl);
        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.delete(requestUrl, params, callback);
    }

    /**
     * PUT that always targets the API base.
     */
    static void put(String tail, RequestParams params, CallbackHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        addHeaders(client , true );
        String requestUrl =  getApiUrl(tail);
        callback.setUrl(requestUrl);
        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT );
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.put(requestUrl, params, callback);
    }

    /**
     * 토큰 발급하기
     */
    static void getOAuth(CallbackHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Basic auth from Base64 of the client id, a colon and the client secret. addHeaders is
        // then called with useAuth false so no bearer value is added under the same Authorization
        // header.
        client.addHeader("Authorization", "Basic " + new String(Base64.encodeBase64(("YOUR_CLIENT_ID" + ":" + "YOUR_CLIENT_SECRET").getBytes())));
        addHeaders(client, false);

        RequestParams params = new RequestParams();
        // Sent as the form body of the POST: grant_type=client_credentials.
        params.put("grant_type", "client_credentials");

        String requestUrl = ArgoConstants.OAUTH_API_URL;
        callback.setUrl(requestUrl);
        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT );
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT );

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.post(requestUrl, params, callback);
    }

    static void fileUpload(RequestParams params, CallbackHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        // A fixed file-server token is the Authorization value. useAuth is false, so the bearer
        // token is not added as well.
        client.addHeader("Authorization", "YOUR_FILE_SERVER_TOKEN");
        addHeaders(client, false);

        // Built as FILESERVER_URL, a colon, FILESERVER_PORT and "/file", so a port of 8080 gives a
        // URL ending ":8080/file".
        String fileServerUrl = ArgoConstants.FILESERVER_URL + ":" + ArgoConstants.FILESERVER_PORT + "/file";
        callback.setUrl(fileServerUrl);

        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.post(fileServerUrl, params, callback);
    }

    static void fileDownload(HashMap<String, String> options, CallbackHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();

        String serverUrl;
        String fileUUID;

        // With a "downloadUrl" entry, that URL is used as given, with the file-server token.
        // Otherwise the file is fetched from the old server by its "fileUUID", using Basic auth of
        // call number and chat password. If neither key is present, fileUUID is null and the URL
        // ends in "/null".
        if (options.containsKey("downloadUrl")) {
            client.addHeader("Authorization", "YOUR_FILE_SERVER_TOKEN");
            addHeaders(client, false);
            serverUrl = options.get("downloadUrl");
        } else {
            client.addHeader("Authorization", "Basic " + new String(Base64.encodeBase64((ArgoConstants.MY_CALL_NUMBER + ":" + ArgoConstants.CHAT_PASSWORD).getBytes())));
            addHeaders(client, false);
            fileUUID = options.get("fileUUID");
            // For example, fileUUID "abc" gives
            // FILESERVER_URL_OLD:FILESERVER_PORT_OLD/plugins/filetransfer/argo/abc.
            serverUrl = ArgoConstants.FILESERVER_URL_OLD + ":" + ArgoConstants.FILESERVER_PORT_OLD + "/plugins/filetransfer/argo" + "/" + fileUUID;
        }
        callback.setUrl(serverUrl);
        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No params are sent, since everything the server needs is in the URL.
        client.get(serverUrl, null, callback);
    }

    /**
     * Builds the URL on the _OLD server pair, as the fallback branch of fileDownload does, with the
     * same path.
     */
    static void fileDownloadOldServer(String fileUUID, CallbackHandler callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The Basic credential is Base64 of MY_CALL_NUMBER + ":" + CHAT_PASSWORD, turned into
        // bytes with the platform default charset by getBytes().
        client.addHeader("Authorization", "Basic " + new String(Base64.encodeBase64((ArgoConstants.MY_CALL_NUMBER + ":" + ArgoConstants.CHAT_PASSWORD).getBytes())));
        addHeaders(client, false);
        String serverUrl = ArgoConstants.FILESERVER_URL_OLD + ":" + ArgoConstants.FILESERVER_PORT_OLD + "/plugins/filetransfer/argo" + "/" + fileUUID;
        callback.setUrl(serverUrl);

        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setResponseTimeout(RESPONSE_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

        //SSL처리.
        if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트){
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        client.get(serverUrl, null, callback);
    }

    /**
     *
     * @param msg - 채팅 메시지 내용
     * @param targetLanguage - 번역할 타겟 언어
     */
    static void translateMessage(String msg, String targetLanguage, CallbackHandler callback) {
        // The whole body is inside one try. Any failure, including one in the SSL setup below,
        // prints a trace and returns without sending the request or calling back.
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // URL-encoded as UTF-8 so spaces and symbols survive in the query; "hi there" becomes
            // "hi+there". targetLanguage is appended without encoding.
            msg = URLEncoder.encode(msg, "UTF-8");
            String targetLang = "&target=" + targetLanguage;
            String queryMessage = "&q=" + msg;

            // The key is appended right after TRANSLATE_BASE_URL, so that constant has to end
            // where the key value belongs. For example, target "ko" and message "hi there" then
            // add "&target=ko&q=hi+there".
            String requestUrl = ArgoConstants.TRANSLATE_BASE_URL + TRANSLATE_KEY + targetLang + queryMessage;
            callback.setUrl(requestUrl);
            client.setConnectTimeout(CONNECTION_TIMEOUT);
            client.setResponseTimeout(RESPONSE_TIMEOUT);
            client.setMaxRetriesAndTimeout(RETRY_COUNT, CONNECTION_TIMEOUT);

            //SSL처리.
            if(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.메가미트){
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                client.setSSLSocketFactory(sf);
            }
            // addHeaders is not called here, so this class sets no bearer, X-UCN or User-Agent
            // header on the translation request.
            client.get(requestUrl, null, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     *
     * PRIVATE
     *
     ***/
    private static String getApiUrl(String tail) {
        // Plain concatenation with no separator, so tail must carry any needed slash. The full URL
        // is logged on every call.
        CustomLog.d("ARGO", "LoopJ API Call : " + ArgoConstants.API_SERVER_URL + tail);
        return ArgoConstants.API_SERVER_URL + tail;
    }

    /**
     * Same as getApiUrl, but on the VF base.
     */
    private static String getVfUrl(String tail) {
        CustomLog.d("ARGO", "LoopJ VF Call : " + ArgoConstants.VF_SERVER_URL + tail);
        return ArgoConstants.VF_SERVER_URL + tail;
    }

    /**
     * Callers that set their own Authorization header pass useAuth false, so no bearer value is
     * added under the same header name.
     */
    private static void addHeaders(AsyncHttpClient client , boolean useAuth) {

        // The bearer header is added only when useAuth is true and ACCESS_TOKEN is non-empty.
        // Before a token exists, requests go out without it.
        if(useAuth && StringUtils.isNotEmpty(ArgoConstants.ACCESS_TOKEN))
            client.addHeader("Authorization", "bearer " + ArgoConstants.ACCESS_TOKEN);

        // The call number is sent as X-UCN whenever one is set, whatever the value of useAuth.
        if (StringUtils.isNotEmpty(ArgoConstants.MY_CALL_NUMBER)) {
            client.addHeader("X-UCN", ArgoConstants.MY_CALL_NUMBER);
        }

        client.addHeader("User-Agent",USER_AGENT );
    }

    /**
     *
     *MySSLSocketFactory
     *
     ***/
    static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * Created in the field initializer, which runs before the constructor body. Its
         * NoSuchAlgorithmException is one reason the constructor declares that exception.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Null arguments make JSSE use its default key managers, trust managers and random
            // source. Sockets from the two overrides below come from this context, not from the
            // store given to super.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket  createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, then checks host against the peer with
            // the verifier the caller set. A mismatch throws IOException, so the socket is not
            // returned.
            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            if (sslSocket instanceof SSLSocket) {
                getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            }
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected socket from the same context, which the client connects later.
            return sslContext.getSocketFactory().createSocket();
        }


    }
}
