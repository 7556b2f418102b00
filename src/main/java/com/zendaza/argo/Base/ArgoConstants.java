/*
 * Holds app-wide settings as static fields: fixed codes and names, plus mutable state such as the
 * endpoints, the signed-in user's call number, user info and access token, and storage paths.
 * Constructing an instance runs initFlavor, which sets the app type, log tag, database name and
 * policy pages from the first true flavor flag. It then runs initServer, which writes the chat,
 * file, OAuth and API endpoints for SERVER_TYPE. The static setters keep null or empty values from
 * overwriting the current call number or user info, and pass the call number to Crashlytics once
 * that instance has been set. initFilePath must run with a Context before the storage-path fields
 * are read, and ArgoStateMgr reads and refills several of these fields during its login-state
 * check.
 */
package com.zendaza.argo.Base;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.CustomLog;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

/**
 * app 별로 가변적으로 정의할 수 있는 상수
 */

public class ArgoConstants {

    /**
     * flavor
     */
    public static final String FLAVOR_ARGO = "argo";
    public static final String FLAVOR_Yaja = "yaja";
    public static final String FLAVOR_Onion = "onion";
    public static final String FLAVOR_Peach = "peach";
    public static final String FLAVOR_AZAview = "azaview";
    public static final String FLAVOR_Guroja = "guroja";
    /**
     * initFlavor tests these flags in declaration order and applies only the first true one. With
     * the defaults only isOnion is true, so a plain construction applies that branch unless a flag
     * is changed beforehand.
     */
    public static boolean isARGO;
    public static boolean isYaja;
    public static boolean isOnion = true;
    public static boolean isPeach;
    public static boolean isAZAview;
    public static boolean isGuroja;

    /**
     * 서버 정책
     */
    public enum ServerType {
        /**
         * initServer has a case for each of these five constants, so every value selects a full
         * set of endpoints.
         */
        상용,
        QC,
        메가미트,
        개발,
        이중화테스트
    }

    /**
     * Chooses the endpoint set that initServer writes. Assigning it changes no URL field until
     * initServer runs again, for example through the constructor.
     */
    public static ServerType SERVER_TYPE = ServerType.상용;

    /**
     * These initial values match what the 상용 case of initServer writes. The endpoint fields are
     * therefore usable before any instance is constructed, and re-running that case leaves them
     * unchanged.
     */
    public static String OPENFIRE_URL = "chat.app-one.example";
    public static String OPENFIRE_PORT = "5222";
    public static String OAUTH_API_URL = "https://api.app-one.example:443/oauth/token";
    public static String API_SERVER_URL = "https://api.app-one.example:443/api/";
    public static String FILESERVER_URL_OLD = "http://203.0.113.13";
    public static String FILESERVER_PORT_OLD = "9090";
    public static String FILESERVER_PORT = "8443";
    /**
     * Neither initServer nor initFlavor assigns this field.
     */
    public static String VF_SERVER_URL = "";
    public static String FILESERVER_URL = "https://chat.app-one.example";
    public static String CHAT_PASSWORD;
    /** The translation service, followed by its key. */
    public static String TRANSLATE_BASE_URL = "https://www.googleapis.com/language/translate/v2?key=";
    public static final String DEFAULT_TEAM_CALL_NUMBER = "YYYYYYYY";

    public static final String APP_VERSION = "2.5.7aO";
    public static final String OS_TYPE = "ANDROID";
    /**
     * Both are read once from android.os.Build when the class initializes, and being final they
     * never change afterwards.
     */
    public static final String DEVICE_MODEL = Build.PRODUCT;
    public static final int OS_VERSION = Build.VERSION.SDK_INT;
    /**
     * initFlavor overwrites this with the flavor name. The constructor logs with it before
     * initFlavor runs, so that first line still uses the previous tag, "ARGO" on a first
     * construction.
     */
    public static String TAG = "ARGO";
    public static String USER_DB_NAME = "UserList.db";

    /**
     * Both start null. ArgoStateMgr's login-state check fills each one from the locale or the
     * telephony service when it is null or empty.
     */
    public static String LANGUAGE_CODE;
    public static String NETWORK_COUNTRY_CODE;

    /**
     * Set per flavor by initFlavor. Example with the default flags: constructing an instance
     * changes this from "ARGO" to "Orange", and USER_DB_NAME from "UserList.db" to
     * "OrangeUserList.db".
     */
    public static String APP_TYPE = "ARGO";

    /**
     * 사생활 보호정책 정보
     */
    public static String PRIVACY_POLICY_URL = "https://www.app-one.example/home/privacyPolicy";
    public static String TERMS_SERVICE_URL = "https://www.app-one.example/home/termsOfService";

    // 월드프렌즈 - 성별 프로필 표시 여부에 대한 플래그
    public static boolean SHOW_MYPROFILE_GENDER = true;

    // 월드프렌즈 - 응답/최근 호출 상태에서 추천영상 표시 여부에 대한 플래그
    public static boolean USE_RECOMMENDED_VIDEO = true;

    // 내 호출번호
    public static String MY_CALL_NUMBER;
    // 내 팀호출번호
    public static String MY_TEAM_CALL_NUMBER;
    // 내 유저정보
    public static UserInfo MY_USER_INFO;

    /**
     * In the logged-in state, ArgoStateMgr treats a null or empty token as unrecoverable: it calls
     * Utils.RestartApp and returns false.
     */
    public static String ACCESS_TOKEN;
    // 외부 파일 저장 위치
    public static String CONTENT_DOWNLOAD_PATH;
    /**
     * All five storage paths stay null until initFilePath runs. CONTENT_DOWNLOAD_PATH and
     * CONTENT_VIDEO_PATH end with a separator; the other three do not.
     */
    public static String CONTENT_VIDEO_PATH;
    public static String CONTENT_SHARE_PATH;
    public static String DOWNLOAD_IMAGE_STORAGE_PATH;
    public static String DOWNLOAD_ITEM_STORAGE_PATH;

    // 테스트를 위한 자동 매칭 여부 디폴트 false
    public static boolean TEST_AUTO_MATCH = false;
    // 테스트를 위한 최초 시작하는 카메라 방향 디폴트 Front
    public static int CURRENT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Returns false while MY_CALL_NUMBER is still null or empty, because isHost rejects those
     * values.
     */
    public static boolean amIHost() {
        return isHost(MY_CALL_NUMBER);
    }

    /**
     * Check if the property status of the call number is host and return true/false
     *
     * @param phone 호출번호(일반 호출번호, 팀 호출번호 전부 다)
     * @return boolean true: host  false: not host
     */
    public static boolean isHost(String phone) {
        // Only the first character decides. "Z12" or "z12" gives true and "12Z" gives false, while
        // null or "" give false without startsWith being called.
        return phone != null && !phone.isEmpty() && (phone.startsWith("Z") || phone.startsWith("z"));
    }

    /**
     * 아고팀 호출번호 체크
     *
     * @param phone 호출번호(일반 호출번호, 팀 호출번호 전부 다)
     * @return boolean true: 아고팀번호 false: 아고팀번호 아님
     */
    public static boolean isArgoTeam(String phone) {
        // Same rule as isHost with the letter Y. For example, DEFAULT_TEAM_CALL_NUMBER starts with
        // "Y", so passing it returns true.
        return phone != null && !phone.isEmpty() && (phone.startsWith("Y") || phone.startsWith("y"));
    }

    /**
     * 로컬앱 이미지 처리 시 이미지 정사이즈
     */
    public static final int INPUT_SIZE = 320;
    /**
     * 로컬앱 이미지 처리 시 이미지  최소 확률
     */
    public static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;

    /**
     * 지역/성별/나이 코드
     */
    public static final String REGION_KOREA = "A4";
    public static final String REGION_GLOBAL = "AG";
    public static final String REGION_ALL = "AA";
    public static final String REGION_UNKNOWN = "A0";
    public static final String GENDER_UNKNOWN = "U";
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";
    public static final String GENDER_ALL = "A";
    public static final String GENDER_NONE = "N";
    public static final String AGE_ALL = "00";

    /**
     * 로그인 종류 구분자
     */
    public static final String KAKAOTALK = "KAKAOTALK";
    public static final String FACEBOOK = "FACEBOOK";
    public static final String GOOGLE = "GOOGLE";
    public static String LOGIN_TYPE;
    public static final String LOGIN_TYPE_KAKAOTALK = "TYPE_KAKAOTALK";
    public static final String LOGIN_TYPE_FACEBOOK = "TYPE_FACEBOOK";
    public static final String LOGIN_TYPE_NORMAL = "TYPE_NORMAL";
    public static final String LOGIN_TYPE_GOOGLE = "TYPE_GOOGLE";

    /**
     * 로컬 TF-lite 파일명
     */
    public static final String TF_API_MODEL_FILE = "argo_yolov4-tiny-320_v4.tflite";

    /**
     * TF-lite 라벨 파일명
     */
    public static final String TF_API_LABELS_FILE = "labelmap.txt";

    /**
     * 앱과 프로바이더 매칭 문자열
     */
    public static final String FILE_PROVIDER_NAME = "com.colive.orange.fileprovider";

    /**
     * 회원 프로필용 이미지 받을 때, 큰 이미지 사이즈 기준
     */
    public static final int PROFILE_MAX_WIDTH = 960;

    /**
     * 회원 프로필용 이미지 받을 때, 큰 이미지 사이즈 기준
     */
    public static final int PROFILE_MAX_HEIGHT = 960;

    public static final String FRIEND_STATUS_FAVORITES = "FAVORITES";
    public static final String FRIEND_STATUS_CUTOUT = "CUTOUT";
    public static final String FRIEND_STATUS_HIDE = "HIDE";
    public static final String FRIEND_STATUS_NORMAL = "NORMAL";
    public static final String FRIEND_STATUS_NONE = "NONE";
    public static final String CASH_KEY_USER_STATE_NORMAL = "CASH_KEY_USER_STATE_NORMAL";
    public static final String CASH_KEY_USER_STATE_HIDE = "CASH_KEY_USER_STATE_HIDE";
    public static final String CASH_KEY_USER_STATE_CUTOUT = "CASH_KEY_USER_STATE_CUTOUT";
    public static final String APP_USE_STATUS_USE = "USE";
    public static final String APP_USE_STATUS_UPDATE = "UPDATE";
    public static final String USE_TOKEN_TYPE_GENDER = "P001";
    public static final String USE_TOKEN_TYPE_AGE = "P002";
    public static final String USE_TOKEN_TYPE_COUNTRY = "P003";
    public static final String USE_TOKEN_TYPE_CHATTING = "P004";
    public static final String USE_TOKEN_TYPE_DIRECT_CALL = "P005";
    public static final String USE_TOKEN_TYPE_CAMERA_CHANGE = "P006";
    public static final String WHEREUSECODE_1 = "C0000200"; // 성별토큰사용
    public static final String WHEREUSECODE_2 = "C0000500"; // 나이토큰사용
    public static final String WHEREUSECODE_3 = "C0001200"; // 국가별 필터링토큰사용
    public static final String WHEREUSECODE_4 = "C0002500"; // 채팅 시작 토큰사용
    public static final String WHEREUSECODE_5 = "C0006000"; // 팀호출 내부전화
    public static final String WHEREUSECODE_6 = "C0010000"; // 카메라 전후면 돌려가며 전화하기
    public static final String USER_STATUS_USE = "USE";
    public static final String USER_STATUS_SUSPEND = "SUSPEND";
    public static final String USER_STATUS_LEAVE = "LEAVE";
    // FirebaseCrashlytics
    public static FirebaseCrashlytics mFirebaseCrashlytics;
    // FirebaseAnalytics
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static int DEVICE_SCREEN_HEIGHT;
    public static int DEVICE_SCREEN_WIDTH;

    public static int PRIVATE_CHAT_STATUS = -1;
    public static String PROHIBITED_WORDS_LIST = "";

    public enum MessageType {
        MESSAGE_TYPE_SYSTEM,
        MESSAGE_TYPE_CHAT,
        MESSAGE_TYPE_FILE,
        MESSAGE_TYPE_DIRECT,
        MESSAGE_TYPE_ADD_FRIEND,
        MESSAGE_TYPE_LIKE_IT,
        MESSAGE_TYPE_MARKETING,
        MESSAGE_TYPE_PRIVATE_CHAT
    }

    public enum SystemMessageType {
        SYSTEM_TYPE_NOTICE,
        SYSTEM_TYPE_SUSPEND,
        SYSTEM_TYPE_ACCOUNT_REFRESH,
        SYSTEM_TYPE_TOKEN_REFRESH

    }

    public enum DirectCallSubType {
        MESSAGE_TYPE_DIRECT_REQUEST,
        MESSAGE_TYPE_DIRECT_REJECT,
        MESSAGE_TYPE_DIRECT_CANCEL
    }

    public enum TransFileSubType {
        TRANS_TYPE_IMAGE,
        TRANS_TYPE_VIDEO,
        TRANS_TYPE_AUDIO,
        TRANS_TYPE_FILE
    }


    public enum FriendRequestSubType {
        REQ,
        RES_ACCEPT,
        RES_IGNORE,
        RECV,
        ACCEPT,
        IGNORE
    }

    public enum LikeItSubType {
        ADDED
    }

    /**
     * Has the same six constants in the same order as FriendRequestSubType, but it is a separate
     * type, so its values never equal those of FriendRequestSubType.
     */
    public enum PrivateChatRequestSubType {
        REQ,
        RES_ACCEPT,
        RES_IGNORE,
        RECV,
        ACCEPT,
        IGNORE

    }

    public enum AppEventType {
        RECOMMEND_VIDEO_LIST,
        RECOMMEND_VIDEO_PAY_DIRECT_CALL,
        FRIEND_PAY_DIRECT_CALL
    }


    /**
     * Construction only writes static fields, and the instance keeps no state of its own. Each new
     * instance therefore reapplies the flavor and server settings, overwriting any of those fields
     * changed since.
     */
    public ArgoConstants() {
        CustomLog.d(TAG, "ARLAUNCH ArgoConstants onCreate ======================================");

        // initFlavor and initServer assign disjoint sets of fields, so their order does not change
        // the outcome.
        initFlavor();
        initServer();
    }

    /**
     * 로컬설정중에 선택적으로 변경하고 싶은 부분을 설정하는 곳
     */
    private void initFlavor() {
        // A chain of else-if tests: when several flags are true, the earliest one listed wins.
        // When none is true, every field keeps its current value.
        if (isARGO) {
            APP_TYPE = "ARGO";
            TAG = "ARGO";
            USER_DB_NAME = "UserList.db";
            PRIVACY_POLICY_URL = "https://www.app-one.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "https://www.app-one.example/home/termsOfService";
        } else if (isYaja) {
            APP_TYPE = "Yaja";
            TAG = "Yaja";
            USER_DB_NAME = "YajaUserList.db";
            PRIVACY_POLICY_URL = "http://www.app-two.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.app-two.example/home/termsOfService";
        } else if (isOnion) {
            APP_TYPE = "Orange";
            TAG = "Orange";
            USER_DB_NAME = "OrangeUserList.db";
            PRIVACY_POLICY_URL = "http://www.app-two.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.app-two.example/home/termsOfService";
        } else if (isPeach) {
            APP_TYPE = "Peach";
            TAG = "Peach";
            USER_DB_NAME = "PeachUserList.db";
            PRIVACY_POLICY_URL = "http://www.app-two.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.app-two.example/home/termsOfService";
        } else if (isAZAview) {
            APP_TYPE = "AZAview";
            TAG = "AZAview";
            USER_DB_NAME = "AZAviewUserList.db";
            PRIVACY_POLICY_URL = "http://www.app-three.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.app-three.example/home/termsOfService";
        } else if (isGuroja) {
            APP_TYPE = "Guroja";
            TAG = "Guroja";
            USER_DB_NAME = "GurojaUserList.db";
            PRIVACY_POLICY_URL = "http://www.app-four.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.app-four.example/home/termsOfService";
        }
    }

    /**
     * 서버 종류별 접속 정보를 설정하는 곳
     */
    public void initServer() {
        // There is no default branch, but every ServerType constant has a case. A null SERVER_TYPE
        // makes this switch throw NullPointerException.
        switch (SERVER_TYPE) {
            case 상용:
                /***
                 // 상용서버 설정
                 ***/
                OPENFIRE_URL = "chat.app-one.example";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://203.0.113.13";
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "https://chat.app-one.example";
                FILESERVER_PORT = "8443";

                OAUTH_API_URL = "https://api.app-one.example:443/oauth/token";
                API_SERVER_URL = "https://api.app-one.example:443/api/";
                break;
            // Differs from the 상용 case only in the chat host and in FILESERVER_URL, which uses
            // plain http here. The OAuth and API endpoints and all ports are the same.
            case 이중화테스트:
                /***
                 // 이중화 Test 서버 설정
                 ***/
                OPENFIRE_URL = "chat33.app-one.example";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://203.0.113.13";
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://chat33.app-one.example";
                FILESERVER_PORT = "8443";

                OAUTH_API_URL = "https://api.app-one.example:443/oauth/token";
                API_SERVER_URL = "https://api.app-one.example:443/api/";
                break;

            case 메가미트:
                /***
                 // 메가미트 서버 설정
                 ***/
                OPENFIRE_URL = "203.0.113.138";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://" + OPENFIRE_URL;
                FILESERVER_PORT = "8082";
                OAUTH_API_URL = "https://api.partner-one.example/oauth/token";
                API_SERVER_URL = "https://api.partner-one.example/api/";
                break;
            // As in the case above, the file-server URLs derive from the chat host. Here the OAuth
            // and API calls also go over plain http to that same host.
            case QC:
                /***
                 // QC용 개발서버 설정
                 ***/
                OPENFIRE_URL = "172.16.31.109";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://" + OPENFIRE_URL;
                FILESERVER_PORT = "8081";
                OAUTH_API_URL = "http://172.16.31.109:80/oauth/token";
                API_SERVER_URL = "http://172.16.31.109:80/api/";
                break;
            // Same layout as the QC case, with a different host and API port.
            case 개발:
                /***
                 // 개발서버 설정
                 ***/
                OPENFIRE_URL = "172.16.31.173";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://" + OPENFIRE_URL;
                FILESERVER_PORT = "8081";
                OAUTH_API_URL = "http://172.16.31.173:18080/oauth/token";
                API_SERVER_URL = "http://172.16.31.173:18080/api/";
                break;
        }
    }

    /**
     * userId 설정하기.
     * 사용자 별 에러 보고를 더 쉽게 이해하고 액세스할 수 있도록 사용자에게 고유한 식별자를 할당합니다.
     */
    public static void setMyCallNumber(String callNumber) {
        // Null or empty input is ignored, so the previous call number stays in place rather than
        // being cleared.
        if (StringUtils.isNotEmpty(callNumber)) {
            MY_CALL_NUMBER = callNumber;
            // The Crashlytics user ID is set only if mFirebaseCrashlytics was assigned before this
            // call. An earlier call updates MY_CALL_NUMBER alone.
            if (null != mFirebaseCrashlytics) mFirebaseCrashlytics.setUserId(MY_CALL_NUMBER);
        }
    }

    /**
     * 내 정보 설정하기.
     *
     * @param userinfo 유저 정보
     */
    public static void setMyUserInfo(UserInfo userinfo) {
        // A null argument is ignored, so this setter cannot clear MY_USER_INFO.
        if (null != userinfo) MY_USER_INFO = userinfo;
    }

    /**
     * Shortcut to the ArgoStateMgr singleton, which is created on the first call.
     */
    public static ArgoStateMgr getArgoStateMgr() {
        return ArgoStateMgr.getInstance();
    }

    /**
     * Fills the five storage-path fields from the given Context. ArgoStateMgr calls it when any of
     * them is null or empty, and each call rebuilds all five.
     */
    public static void initFilePath(Context context) {
        CustomLog.d(TAG, ">>>>>>> [initFilePath] Build.VERSION_CODES : " + Build.VERSION.SDK_INT);
        // From API 19 on, the app-specific external Downloads directory is used. Older releases
        // get a path built by hand under the external storage root, with a fixed package name.
        if (Build.VERSION.SDK_INT >= 19) {
            CONTENT_DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;
        } else {
            CONTENT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.colive.orange" + File.separator + "files" + File.separator + "Download" + File.separator;
        }
        // CONTENT_DOWNLOAD_PATH already ends with a separator, so a download path of
        // "/d/Download/" gives "/d/Download/.share", with no trailing separator.
        CONTENT_SHARE_PATH = CONTENT_DOWNLOAD_PATH + ".share";
        // Lives under the app's internal cache directory, which the system may clear when storage
        // runs low.
        CONTENT_VIDEO_PATH = context.getCacheDir().getAbsolutePath() + File.separator + "onion" + File.separator + "vcache" + File.separator;
        // Both of these paths sit in internal app storage and, unlike CONTENT_DOWNLOAD_PATH and
        // CONTENT_VIDEO_PATH, have no trailing separator.
        DOWNLOAD_IMAGE_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "content";
        DOWNLOAD_ITEM_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "ArgoItem";
    }
}
