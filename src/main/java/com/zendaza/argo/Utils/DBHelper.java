/*
 * Stores the app's local data in one SQLite file. That data covers users and their images,
 * friends, match history, chat and call logs, sync dates, like counts and filter items. A single
 * process-wide helper is built once by setInstance and then reached through getInstance; onCreate
 * builds the current schema and onUpgrade migrates older files step by step. Tables are keyed only
 * by _id, so callers pick insert or update through the isInserted-style checks (checkInsertUser,
 * updateUserProfileImg). Each write runs in its own transaction through beginTransactionSafety and
 * endTransactionSafety, committing only when setTransactionSuccessful is reached. The static
 * SYNC_* strings are shared state filled elsewhere that insertSyncDate copies into SyncDate, and
 * getUserInfoByCursor turns both plain and joined user rows into UserInfo objects.
 */
package com.zendaza.argo.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Singleton helper: the constructor is private, so the only instance is the one setInstance
 * creates.
 */
public class DBHelper extends SQLiteOpenHelper{
    private static final String TAG = "ARGO_DB";

    /**
     * Volatile so the double-checked locking in setInstance hands other threads a fully built
     * helper; it stays null until setInstance succeeds.
     */
    private static volatile DBHelper mInstance;
    /**
     * Schema version given to SQLiteOpenHelper; a stored file with a lower version triggers
     * onUpgrade, whose switch handles old versions 2 through 7.
     */
    private static final int DB_VERSION = 8;

    public static final String TABLE_PROFILE_IMG  = "UserImgTable";
    public static final String TABLE_USER    	= "UserTable";
    public static final String TABLE_FRIEND_USER     = "FriendTable";
    public static final String TABLE_HISTORY_USER = "HistoryTable";
    /**
     * onCreate never creates this table; only the version-6 migration reads it, copying its images
     * into UserImgTable before dropping it.
     */
    public static final String TABLE_HISTORY_PROFILE_IMG = "HistoryImgTable";
    /**
     * Holds sync dates keyed by tableName, which carries a SYNC_CATEGORY name rather than the name
     * of a real table.
     */
    public static final String TABLE_SYNC = "SyncDate";
    public static final String TABLE_CHAT_HISTORY = "ChatHistory";
    public static final String TABLE_LAST_CHAT_HISTORY = "LastChatHistory";
    public static final String TABLE_DIRECT_CALL_HISTORY = "DirectCallHistory";
    public static final String TABLE_BE_CUTOUT = "BeCutoutTable";
    public static final String TABLE_USER_LIKE_IT = "UserLikeItTable";
    public static final String TABLE_FILTER_ITEM = "FilterItemTable";

    /**
     * The four isInserted methods return only NO_DATA or DATA_INSERTED, and getFriendRelation also
     * returns NO_DATA when no friend row exists.
     */
    public static final int NO_DATA = -25535;
    public static final int DATA_INSERTED = 25535;
    public static final int DATA_CHANGED = 2;
    public static final int DATA_NO_CHANGED = 0;

    /**
     * Process-wide sync values assigned outside this file; insertSyncDate copies the one matching
     * its category into SyncDate, so the field must be set before that call or a null date is
     * stored.
     */
    public static String SYNC_FRIEND_DATE;
    public static String SYNC_FRIEND_INFO_DATE;
    public static String SYNC_BE_CUTOUT_DATE;
    public static String SYNC_SERVER_DATE;
    public static String SYNC_COUNTRY_FILTER_DATE;
    public static String SYNC_COUNTRY_FILTER_CHARGE_DATE;
    public static String SYNC_TOKEN_INFO;
    public static String SYNC_TOKEN_HEART_INFO;
    public static String SYNC_MY_INFO_DATE;
    public static String SYNC_FRIEND_LIKE_IT_DATE;
    public static String SYNC_DEVICE_TOKEN_DATE;
    public static String SYNC_ITEM_OVERLAY_DATE;
    public static String SYNC_ITEM_STICKER_DATE;
    public static String SYNC_ITEM_TIME_STICKER_DATE;
    public static String SYNC_ITEM_EMOTICON_DATE;
    public static String SYNC_PROHIBITED_WORDS_DATE;
    public static String SYNC_RECOMMEND_VIDEO_SETTING_DATE;

    /**
     * The name() of each constant is the tableName key in SyncDate. CUSTOM_OPTION, REMAIN_TOKEN
     * and SYNC_DATE have no branch in insertSyncDate, so saving one of them writes a row without
     * an updateDate.
     */
    public enum SYNC_CATEGORY {
        FRIEND,
        FRIEND_INFO,
        BE_CUTOUT,
        SERVER,
        COUNTRY_FILTER,
        COUNTRY_FILTER_CHARGE,
        TOKEN_INFO,
        TOKEN_HEART_INFO,
        MY_INFO,
        FRIEND_LIKE_IT,
        DEVICE_TOKEN,
        CUSTOM_OPTION,
        PROHIBITED_WORDS,
        RECOMMEND_VIDEO_SETTING,
        REMAIN_TOKEN,
        SYNC_DATE,
        ITEM_OVERLAY,
        ITEM_STICKER,
        ITEM_TIME_STICKER,
        ITEM_EMOTICON,
    }

    /**
     * Creates the helper at most once. The outer null check skips the lock after setup, and the
     * inner check stops two threads that both passed the first test from building two helpers.
     */
    public static void setInstance(Context context) {
        if (mInstance == null) {
            synchronized (DBHelper.class) {
                if (mInstance == null) {
                    try {
                        // The database file lives in the app's private files directory under the
                        // name from ArgoConstants, not in the default databases folder.
                        String dbPath = context.getFilesDir().getAbsolutePath()+ File.separator+ArgoConstants.USER_DB_NAME;
                        CustomLog.d(TAG, "저장 위치 : "+dbPath);
                        // If construction throws, the exception is only printed and mInstance
                        // stays null, so a later setInstance call tries again.
                        mInstance = new DBHelper(context, dbPath, null, DB_VERSION);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null until setInstance has succeeded, so callers have to handle a missing helper.
     */
    public static DBHelper getInstance(){
        if (mInstance == null)
            return null;
        return mInstance;
    }

    /**
     * Because name is an absolute path, SQLiteOpenHelper opens the file at that path. onCreate or
     * onUpgrade runs only when a database is first requested through getReadableDatabase or
     * getWritableDatabase.
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CustomLog.d(TAG, "db onCreate");

        // needThumbImg and needProfileImg hold 0 or 1; getValuesByUserInfo writes them and
        // getUserInfoByCursor reads them back as booleans.
        db.execSQL("CREATE TABLE "+ TABLE_USER+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userCallNumber TEXT," +
                "userName TEXT," +
                "birthYear TEXT," +
                "genderCode TEXT," +
                "likeItCount TEXT," +
                "countryCode TEXT," +
                "languageCode TEXT," +
                "timezone TEXT," +
                "appType TEXT," +
                "userStatus TEXT," +
                "userStatusModDateGMT TEXT," +
                "accountPauseStopDateGMT TEXT," +
                "modDateGMT TEXT," +
                "needThumbImg INTEGER,"+
                "needProfileImg INTEGER"+
                ");");

        // One image row per number holds a thumbnail and a full image as BLOBs; the insert and
        // update methods below keep the user's need flags in step with what is stored.
        db.execSQL("CREATE TABLE "+ TABLE_PROFILE_IMG+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userCallNumber TEXT," +
                "thumbImg BLOB," +
                "profileImg BLOB);");

        // alarm is text; insertFriend stores the string "true" when the item has no value.
        db.execSQL("CREATE TABLE "+ TABLE_FRIEND_USER+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userCallNumber TEXT," +
                "friendStatusCode TEXT," +
                "alarm TEXT," +
                "relationStatus INTEGER," +
                "modDateGMT TEXT);");

        // One row per match, so a user matched several times has several rows that differ in
        // matchingTime.
        db.execSQL("CREATE TABLE "+ TABLE_HISTORY_USER+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userCallNumber TEXT," +
                "matchingTime TEXT);");

        db.execSQL("CREATE TABLE "+ TABLE_SYNC+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tableName TEXT," +
                "updateDate TEXT);");

        // Every chat message is appended here, and loadChatArchiveLimited reads it together with
        // the call log.
        db.execSQL("CREATE TABLE "+ TABLE_CHAT_HISTORY+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "stanzaId TEXT," +
                "userCallNumber TEXT," +
                "isRecved INTEGER," +
                "message TEXT," +
                "type INTEGER," +
                "time TEXT);");

        // Same columns as ChatHistory; getLastChatList keys its rows by number, so one entry per
        // number is returned.
        db.execSQL("CREATE TABLE "+ TABLE_LAST_CHAT_HISTORY+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "stanzaId TEXT," +
                "userCallNumber TEXT," +
                "isRecved INTEGER," +
                "message TEXT," +
                "type INTEGER," +
                "time TEXT);");

        // isReciever holds 0 or 1. When loadChatArchiveLimited merges these rows with ChatHistory,
        // command is read as the type and connectTime as the message.
        db.execSQL("CREATE TABLE "+ TABLE_DIRECT_CALL_HISTORY+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "stanzaId TEXT," +
                "userCallNumber TEXT," +
                "roomId TEXT," +
                "command TEXT," +
                "time TEXT," +
                "connectTime TEXT," +
                "isReciever INTEGER);");

        // Holds only numbers; insertBeCutout fills it one row per number.
        db.execSQL("CREATE TABLE "+ TABLE_BE_CUTOUT+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userCallNumber TEXT);");

        // Each row is a directed pair: the count from one sender toward one receiver.
        db.execSQL("CREATE TABLE "+ TABLE_USER_LIKE_IT+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "senderCallNumber TEXT," +
                "receiverCallNumber TEXT," +
                "likeItCount INTEGER);");

        // insertFilterItemElement writes only itemId, title and type; the other three columns stay
        // null through the code here.
        db.execSQL("CREATE TABLE "+ TABLE_FILTER_ITEM+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "itemId TEXT," +
                "title TEXT," +
                "type TEXT," +
                "jsonData TEXT," +
                "regDate TEXT," +
                "expireDate TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CustomLog.d(TAG, "db onUpgrade : "+oldVersion+" , "+newVersion);
        try {
            // SQLiteOpenHelper already calls onUpgrade inside its own transaction, so this one is
            // nested. Ending the inner transaction without success makes the outer one roll back
            // as well.
            beginTransactionSafety(db);

            switch (oldVersion) {
                case 2:
                    // The added columns start as null for all existing rows.
                    db.execSQL("ALTER TABLE "+ TABLE_CHAT_HISTORY+" ADD COLUMN stanzaId TEXT DEFAULT null");
                    db.execSQL("ALTER TABLE "+ TABLE_DIRECT_CALL_HISTORY+" ADD COLUMN stanzaId TEXT DEFAULT null");
                    db.execSQL("ALTER TABLE "+ TABLE_LAST_CHAT_HISTORY+" ADD COLUMN stanzaId TEXT DEFAULT null");
                case 3:
                    db.execSQL("ALTER TABLE "+ TABLE_DIRECT_CALL_HISTORY+" ADD COLUMN roomId TEXT DEFAULT null");
                case 4:
                    db.execSQL("ALTER TABLE "+ TABLE_USER+" ADD COLUMN likeItCount TEXT DEFAULT 0");
                    db.execSQL("ALTER TABLE "+ TABLE_HISTORY_USER+" ADD COLUMN likeItCount TEXT DEFAULT 0");
                case 5:
                    // Rebuilds UserTable and HistoryTable and creates UserLikeItTable and
                    // FilterItemTable; the cases after it add the UserTable columns the rebuilt
                    // table lacks.
                    patchDatabase6(db);
                case 6:
                    // The default gives every existing user row the appType value 'ARGO'.
                    db.execSQL("ALTER TABLE "+ TABLE_USER+" ADD COLUMN appType TEXT DEFAULT 'ARGO'");
                case 7:
                    // Existing users start with needThumbImg 1 and needProfileImg 0, and existing
                    // image rows get an empty thumbImg column.
                    db.execSQL("ALTER TABLE "+ TABLE_USER+" ADD COLUMN needThumbImg INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE "+ TABLE_USER+" ADD COLUMN needProfileImg INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE "+ TABLE_PROFILE_IMG+" ADD COLUMN thumbImg BLOB");
            }

            db.setTransactionSuccessful();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Empties every table that onCreate builds but keeps the tables themselves. All deletes share
     * one transaction, so an exception in any of them rolls all of them back.
     */
    public void dropAllTable() {
        CustomLog.d(TAG, "dropAllTable");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);

            db.delete(TABLE_USER, null, null);
            db.delete(TABLE_PROFILE_IMG, null, null);
            db.delete(TABLE_FRIEND_USER, null, null);
            db.delete(TABLE_HISTORY_USER, null, null);
            db.delete(TABLE_SYNC, null, null);
            db.delete(TABLE_CHAT_HISTORY, null, null);
            db.delete(TABLE_LAST_CHAT_HISTORY, null, null);
            db.delete(TABLE_DIRECT_CALL_HISTORY, null, null);
            db.delete(TABLE_BE_CUTOUT, null, null);
            db.delete(TABLE_USER_LIKE_IT, null, null);
            db.delete(TABLE_FILTER_ITEM, null, null);


            db.setTransactionSuccessful();
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            endTransactionSafety(db);
        }
    }

    /**
     * A null or empty number returns NO_DATA without touching the database. table is joined into
     * the SQL text, so it must be one of this class's table names and have a userCallNumber
     * column; the number is bound as a parameter. The loop returns on the first row, so one or
     * many matches both give DATA_INSERTED.
     */
    public int isInserted(String table, String userCallNumber) {
        if (StringUtils.isNullOrEmpty(userCallNumber))
            return NO_DATA;

        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM "+table+" WHERE userCallNumber = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{userCallNumber});
        try {
            while(cursor.moveToNext()) {
                return DATA_INSERTED;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return NO_DATA;
    }

    /**
     * Matches on both type and itemId, so the same itemId under a different type counts as absent.
     */
    public int isInsertedFilterItem(String itemId, String type) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_FILTER_ITEM + " WHERE type = ? AND itemId = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{type, itemId});
        try {
            while (cursor.moveToNext()) {
                return DATA_INSERTED;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return NO_DATA;
    }

    /**
     * A chat row counts as present only when both its time string and its number match exactly.
     */
    public int isInsertedChat(String time, String userCallNumber) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM "+ TABLE_CHAT_HISTORY +" WHERE time = ? AND userCallNumber = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{time, userCallNumber});
        try {
            while(cursor.moveToNext()) {
                return DATA_INSERTED;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return NO_DATA;
    }

    /**
     * Checks the call log by roomId alone, whatever the number.
     */
    public int isInsertedDirectCall(String roomId) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM "+ TABLE_DIRECT_CALL_HISTORY +" WHERE roomId = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{roomId});
        try {
            while(cursor.moveToNext()) {
                return DATA_INSERTED;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return NO_DATA;
    }

    /**
     * Upsert for a user: when isInserted finds no row it inserts, otherwise updateUser overwrites
     * every column except userCallNumber. A null userInfo is ignored.
     */
    public void checkInsertUser(UserInfo userInfo) {
        if (userInfo == null)
            return;

        CustomLog.d(TAG, "checkInsertUser "+userInfo.getUserCallNumber()+" "+userInfo.getUserName());
        if (isInserted(TABLE_USER, userInfo.getUserCallNumber())==NO_DATA)
            insertUser(userInfo);
        else
            updateUser(userInfo.getUserCallNumber(), userInfo);
    }

    /**
     * Writes all fifteen user columns from getValuesByUserInfo without checking for an existing
     * row; checkInsertUser is the path that avoids duplicate rows.
     */
    public void insertUser(UserInfo userInfo) {
        CustomLog.d(TAG, "insertUser "+userInfo.getUserCallNumber()+" "+userInfo.getUserName());
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues contentValues=getValuesByUserInfo(userInfo);
            beginTransactionSafety(db);
            db.insert(TABLE_USER, null, contentValues);

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * All users go in one transaction and commit together. db.insert reports a failed row by
     * returning -1 rather than throwing, so one bad row does not stop the rest.
     */
    public void insertUser(List<UserInfo> userInfoList) {
        CustomLog.d(TAG, "insertUser list");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            for ( UserInfo userInfo : userInfoList ) {
                ContentValues contentValues=getValuesByUserInfo(userInfo);
                db.insert(TABLE_USER, null, contentValues);
            }

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Sets the default alarm on the passed item itself before storing it, so the caller's object
     * also changes.
     */
    public void insertFriend(FriendItem friendItem) {
        CustomLog.d(TAG, "insertFriend");
        SQLiteDatabase db = getWritableDatabase();
        if (friendItem.getAlarm() == null)
            friendItem.setAlarm("true");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", friendItem.getFriendUserCallNumber());
            contentValues.put("friendStatusCode", friendItem.getFriendStatusCode());
            contentValues.put("alarm", friendItem.getAlarm());
            contentValues.put("relationStatus", friendItem.getRelationStatus());
            contentValues.put("modDateGMT", friendItem.getModDateGMT());
            beginTransactionSafety(db);
            db.insert(TABLE_FRIEND_USER, null, contentValues);

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Batch form of insertFriend in one transaction, with the same default alarm applied to each
     * item.
     */
    public void insertFriend(List<FriendItem> friendItemList) {
        CustomLog.d(TAG, "insertFriend list");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            for ( FriendItem friendItem : friendItemList ) {
                if (friendItem.getAlarm()==null)
                    friendItem.setAlarm("true");
                ContentValues contentValues = new ContentValues();
                contentValues.put("userCallNumber", friendItem.getFriendUserCallNumber());
                contentValues.put("friendStatusCode", friendItem.getFriendStatusCode());
                contentValues.put("alarm", friendItem.getAlarm());
                contentValues.put("relationStatus", friendItem.getRelationStatus());
                contentValues.put("modDateGMT", friendItem.getModDateGMT());
                db.insert(TABLE_FRIEND_USER, null, contentValues);
            }

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Wraps the single model in a list so both forms share one transaction routine.
     */
    public void insertUserLikeIt(LikeItModel likeItModel) {
        List<LikeItModel> likeItModelList = new ArrayList<>();
        likeItModelList.add(likeItModel);

        insertUserLikeIt(likeItModelList);
    }

    /**
     * CONFLICT_REPLACE only acts on a key clash. In this schema _id is the only key and it is
     * never supplied, so each model is added as a new row.
     */
    public void insertUserLikeIt(List<LikeItModel> likeItModelList) {
        CustomLog.d(TAG, "insertUserLikeIt");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            for ( int i=0; i<likeItModelList.size(); i++ ) {
                LikeItModel likeItModel = likeItModelList.get(i);
                ContentValues contentValues = new ContentValues();
                contentValues.put("senderCallNumber", likeItModel.getSender());
                contentValues.put("receiverCallNumber", likeItModel.getReceiver());
                contentValues.put("likeItCount", likeItModel.getLikeItCount());
                db.insertWithOnConflict(TABLE_USER_LIKE_IT, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Derives thumbnail bytes from the full image through Utils, then stores both. If making the
     * thumbnail throws, nothing is stored and the exception is only printed.
     */
    public void insertProfileImg(String userCallNumber, byte[] profileImg) {
        CustomLog.d(TAG, "insertProfileImg(profile)");
        try {
            Bitmap thumbImg = Utils.createThumbnail(profileImg);
            byte[] thumbImgBytes = Utils.bitmapToByteArray(thumbImg);

            insertProfileImg(userCallNumber, thumbImgBytes, profileImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts without checking for an existing image row; updateUserProfileImg calls this only
     * after isInserted finds none.
     */
    public void insertProfileImg(String userCallNumber, byte[] thumbImg, byte[] profileImg) {
        CustomLog.d(TAG, "insertProfileImg(thumb,profile)");
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", userCallNumber);
            contentValues.put("thumbImg", thumbImg);
            contentValues.put("profileImg", profileImg);

            beginTransactionSafety(db);
            db.insert(TABLE_PROFILE_IMG, null, contentValues);

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }

        // After saving, the user's need flags follow what was stored. A thumbnail with a null or
        // empty full image sets needThumbImg false and needProfileImg true, while a thumbnail with
        // a full image clears both flags. A null thumbnail leaves them as they were. The flags are
        // written through getUser and updateUser, so a UserTable row for the number is expected.
        if (thumbImg!=null) {
            if (profileImg==null || profileImg.length==0) {
                UserInfo dbInfo = getUser(userCallNumber);
                dbInfo.setNeedThumbImg(false);
                dbInfo.setNeedProfileImg(true);
                updateUser(userCallNumber, dbInfo);
            } else {
                UserInfo dbInfo = getUser(userCallNumber);
                dbInfo.setNeedThumbImg(false);
                dbInfo.setNeedProfileImg(false);
                updateUser(userCallNumber, dbInfo);
            }
        }
    }

    /**
     * Adds one match entry per call, so repeated matches give several rows; getAllHistoryUserList
     * orders them by matchingTime.
     */
    public void insertHistoryUser(UserInfo userInfo, String matchingTime) {
        CustomLog.d(TAG, "insertHistoryUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", userInfo.getUserCallNumber());
            contentValues.put("matchingTime", matchingTime);

            beginTransactionSafety(db);
            db.insert(TABLE_HISTORY_USER, null, contentValues);

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
            CustomLog.d(TAG, "DB : "+e.toString());
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Call-log entry without a connect time. isReceiver is stored as 1 or 0 in the isReciever
     * column, and stanzaId is left null.
     */
    public void insertDirectCallHistory(String userCallNumber, String roomId, int command, String time, boolean isReceiver) {
        CustomLog.d(TAG, "insertDirectCallHistory, "+userCallNumber+" , "+command+" , "+time+" , "+isReceiver);
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", userCallNumber);
            contentValues.put("command", command);
            contentValues.put("time", time);
            contentValues.put("isReciever", isReceiver ? 1 : 0);
            contentValues.put("roomId", roomId);

            beginTransactionSafety(db);
            db.insert(TABLE_DIRECT_CALL_HISTORY, null, contentValues);

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Same as the other overload but also stores connectTime, which loadChatArchiveLimited returns
     * as the message of the merged entry.
     */
    public void insertDirectCallHistory(String userCallNumber, String roomId, int command, String time, String connectTime, boolean isReceiver) {
        CustomLog.d(TAG, "insertDirectCallHistory, "+userCallNumber+" , "+command+" , "+time+" , "+connectTime+" , "+isReceiver);
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", userCallNumber);
            contentValues.put("command", command);
            contentValues.put("time", time);
            contentValues.put("connectTime", connectTime);
            contentValues.put("isReciever", isReceiver ? 1 : 0);
            contentValues.put("roomId", roomId);

            beginTransactionSafety(db);
            db.insert(TABLE_DIRECT_CALL_HISTORY, null, contentValues);

            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Finds the SYNC_* field named after the category and saves it with tableName set to that
     * category's name. For example, SYNC_CATEGORY.FRIEND.name() stores the current value of
     * SYNC_FRIEND_DATE.
     */
    public void insertSyncDate(String tableName) {
        CustomLog.d(TAG, "insertSyncDate");
        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("tableName", tableName);
        // The branch is chosen by exact string equality with each category's name; a name with no
        // branch leaves updateDate out of the values.
        if (tableName.equals(SYNC_CATEGORY.FRIEND.name()))
            contentValues.put("updateDate", SYNC_FRIEND_DATE);
        else if (tableName.equals(SYNC_CATEGORY.BE_CUTOUT.name()))
            contentValues.put("updateDate", SYNC_BE_CUTOUT_DATE);
        else if (tableName.equals(SYNC_CATEGORY.SERVER.name()))
            contentValues.put("updateDate", SYNC_SERVER_DATE);
        else if (tableName.equals(SYNC_CATEGORY.COUNTRY_FILTER.name()))
            contentValues.put("updateDate", SYNC_COUNTRY_FILTER_DATE);
        else if (tableName.equals(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name()))
            contentValues.put("updateDate", SYNC_COUNTRY_FILTER_CHARGE_DATE);
        else if (tableName.equals(SYNC_CATEGORY.TOKEN_INFO.name()))
            contentValues.put("updateDate", SYNC_TOKEN_INFO);
        else if (tableName.equals(SYNC_CATEGORY.TOKEN_HEART_INFO.name()))
            contentValues.put("updateDate", SYNC_TOKEN_HEART_INFO);
        else if (tableName.equals(SYNC_CATEGORY.FRIEND_INFO.name()))
            contentValues.put("updateDate", SYNC_FRIEND_INFO_DATE);
        else if (tableName.equals(SYNC_CATEGORY.MY_INFO.name()))
            contentValues.put("updateDate", SYNC_MY_INFO_DATE);
        else if (tableName.equals(SYNC_CATEGORY.DEVICE_TOKEN.name()))
            contentValues.put("updateDate", SYNC_DEVICE_TOKEN_DATE);
        else if(tableName.equals(SYNC_CATEGORY.FRIEND_LIKE_IT.name()))
            contentValues.put("updateDate", SYNC_FRIEND_LIKE_IT_DATE);
        else if(tableName.equals(SYNC_CATEGORY.ITEM_OVERLAY.name()))
            contentValues.put("updateDate", SYNC_ITEM_OVERLAY_DATE);
        else if(tableName.equals(SYNC_CATEGORY.ITEM_STICKER.name()))
            contentValues.put("updateDate", SYNC_ITEM_STICKER_DATE);
        else if(tableName.equals(SYNC_CATEGORY.ITEM_TIME_STICKER.name()))
            contentValues.put("updateDate", SYNC_ITEM_TIME_STICKER_DATE);
        else if(tableName.equals(SYNC_CATEGORY.ITEM_EMOTICON.name()))
            contentValues.put("updateDate", SYNC_ITEM_EMOTICON_DATE);
        else if(tableName.equals(SYNC_CATEGORY.PROHIBITED_WORDS.name()))
            contentValues.put("updateDate", SYNC_PROHIBITED_WORDS_DATE);
        else if(tableName.equals(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name()))
            contentValues.put("updateDate", SYNC_RECOMMEND_VIDEO_SETTING_DATE);

        // If insertOrThrow throws an SQLException, the same values are written over the rows with
        // that tableName instead, and the transaction still commits.
        try {
            beginTransactionSafety(db);
            db.insertOrThrow(TABLE_SYNC, null, contentValues);

            db.setTransactionSuccessful();
        }catch (SQLException es) {
            db.update(TABLE_SYNC, contentValues, "tableName=?", new String[]{tableName});
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Adds a last-chat row for the number, with stanzaId not stored. An SQLException is swallowed
     * and the transaction is still marked successful.
     */
    public void insertLastChat(String userCallNumber, ChatContent chatContent) {
        CustomLog.d(TAG, "updateLastChat");
        SQLiteDatabase db = getWritableDatabase();

        try {

            beginTransactionSafety(db);
            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", userCallNumber);
            contentValues.put("isRecved", chatContent.isRecved()?1:0);
            contentValues.put("message", chatContent.getMsg());
            contentValues.put("type", chatContent.getType());
            contentValues.put("time", chatContent.getTime());

            db.insert(TABLE_LAST_CHAT_HISTORY, null, contentValues);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Stores each number as its own row in one transaction, without checking for duplicates. If an
     * SQLException is raised partway, the catch still marks the transaction successful, so rows
     * written before it are kept.
     */
    public void insertBeCutout(ArrayList<String> beCutoutList) {
        CustomLog.d(TAG, "insertBeCutout");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);

            for (int i=0; i<beCutoutList.size(); i++) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("userCallNumber", beCutoutList.get(i));

                db.insert(TABLE_BE_CUTOUT, null, contentValues);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Saves only itemId, title and type. Calling isInsertedFilterItem first keeps a second row for
     * the same itemId and type from being added.
     */
    public void insertFilterItemElement(FilterItemElement element, String type) {
        CustomLog.d(TAG, "insertFilterItem");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);

            ContentValues contentValues = new ContentValues();
            contentValues.put("itemId", element.getItemId());
            contentValues.put("title", element.getTitle());
            contentValues.put("type", type);

            db.insert(TABLE_FILTER_ITEM, null, contentValues);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Returns null for a null number or when no row matches; with several matching rows the loop
     * keeps the last one read.
     */
    public UserInfo getUser(String userCallNumber) {
        if (userCallNumber==null)
            return null;

        UserInfo userInfo = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLE_USER+" WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            while(cursor.moveToNext()) {
                userInfo = getUserInfoByCursor(cursor);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return userInfo;
    }

    /**
     * Returns the relationStatus of the last matching friend row, or NO_DATA when there is no row
     * or reading fails.
     */
    public int getFriendRelation(String userCallNumber) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT relationStatus FROM "+ TABLE_FRIEND_USER+" WHERE userCallNumber = ?;", new String[]{userCallNumber});
        int relation=NO_DATA;
        try {
            while(cursor.moveToNext()) {
                int indexRelation = cursor.getColumnIndex("relationStatus");
                relation = cursor.getInt(indexRelation);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return relation;
    }

    /**
     * Returns the thumbnail BLOB, or null when the number is null, no row exists or the column
     * holds NULL.
     */
    public byte[] getUserThumbImg(String userCallNumber) throws IllegalStateException {
        if (userCallNumber==null)
            return null;

        byte[] profile=null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT thumbImg FROM "+ TABLE_PROFILE_IMG+" WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            while(cursor.moveToNext()) {
                int indexProfile = cursor.getColumnIndex("thumbImg");
                profile = cursor.getBlob(indexProfile);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return profile;
    }

    /**
     * Same lookup as getUserThumbImg but for the full image column.
     */
    public byte[] getUserProfileImg(String userCallNumber) throws IllegalStateException {
        if (userCallNumber==null)
            return null;

        byte[] profile=null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT profileImg FROM "+ TABLE_PROFILE_IMG+" WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            while(cursor.moveToNext()) {
                int indexProfile = cursor.getColumnIndex("profileImg");
                profile = cursor.getBlob(indexProfile);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return profile;
    }

    /**
     * Builds a FriendItem from FriendTable alone, without user details. The number is taken from
     * the argument, and null is returned when no row matches.
     */
    public FriendItem getFriendUser(String userCallNumber) {
        FriendItem friendItem = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLE_FRIEND_USER+ " WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            while (cursor.moveToNext()) {
                int indexFriendStatusCode = cursor.getColumnIndex("friendStatusCode");
                int indexAlarm = cursor.getColumnIndex("alarm");
                int indexRelationStatus = cursor.getColumnIndex("relationStatus");
                int indexModDate = cursor.getColumnIndex("modDateGMT");

                String friendStatusCode = cursor.getString(indexFriendStatusCode);
                String alarm = cursor.getString(indexAlarm);
                int relationStatus = cursor.getInt(indexRelationStatus);
                String modDateGMT = cursor.getString(indexModDate);

                friendItem = new FriendItem();
                friendItem.setFriendUserCallNumber(userCallNumber);
                friendItem.setFriendStatusCode(friendStatusCode);
                friendItem.setRelationStatus(relationStatus);
                friendItem.setAlarm(alarm);
                friendItem.setModDateGMT(modDateGMT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return friendItem;
    }

    /**
     * Looks up the count from sender to receiver; the bind array lists receiver first to match the
     * order in the WHERE clause. Returns the last matching row, or null when there is none.
     */
    public LikeItModel getUserLikeCount(String sender, String receiver) {

        LikeItModel likeItModel=null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLE_USER_LIKE_IT+" WHERE receiverCallNumber = ? AND senderCallNumber = ?;", new String[]{receiver, sender});
        try {
            while(cursor.moveToNext()) {
                int columnCount=cursor.getColumnCount();
                int indexSender = cursor.getColumnIndex("senderCallNumber");
                int indexReceiver = cursor.getColumnIndex("receiverCallNumber");
                int indexLikeCount = cursor.getColumnIndex("likeItCount");

                String sender_=cursor.getString(indexSender);
                String receiver_=cursor.getString(indexReceiver);
                Integer likeItCount=cursor.getInt(indexLikeCount);

                likeItModel=new LikeItModel();
                likeItModel.setSender(sender_);
                likeItModel.setReceiver(receiver_);
                likeItModel.setLikeItCount(likeItCount);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return likeItModel;
    }

    /**
     * The inner join returns nothing unless the number has both a UserTable and a FriendTable row,
     * and then the method returns null. User columns are aliased to the names getUserInfoByCursor
     * looks for. userCallNumber is not selected, so the FriendItem's number comes from the
     * argument.
     */
    public FriendItem getJoinedFriendUser(String userCallNumber) {
        FriendItem friendItem = null;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT " +
                TABLE_USER + ".userName AS userName, " +
                TABLE_USER + ".birthYear AS birthYear, " +
                TABLE_USER + ".genderCode AS genderCode, " +
                TABLE_USER + ".countryCode countryCode, " +
                TABLE_USER + ".languageCode languageCode, " +
                TABLE_USER + ".likeItCount AS likeItCount, " +
                TABLE_USER + ".timezone AS timezone, " +
                TABLE_USER + ".appType AS appType, " +
                TABLE_USER + ".userStatus AS userStatus, " +
                TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                TABLE_USER + ".modDateGMT AS userModDateGMT, " +
                TABLE_USER + ".needThumbImg AS needThumbImg, " +
                TABLE_USER + ".needProfileImg AS needProfileImg, " +
                TABLE_FRIEND_USER + ".friendStatusCode AS friendStatusCode, " +
                TABLE_FRIEND_USER + ".alarm AS alarm, " +
                TABLE_FRIEND_USER + ".relationStatus AS relationStatus, " +
                TABLE_FRIEND_USER + ".modDateGMT AS friendModDateGMT " +
                "FROM " + TABLE_USER +
                " JOIN " + TABLE_FRIEND_USER +
                " ON " + TABLE_USER + ".userCallNumber = " + TABLE_FRIEND_USER+"."+"userCallNumber"+
                " WHERE " + TABLE_USER+"."+"userCallNumber" + " = ?;";
        Cursor c = db.rawQuery(query, new String[]{userCallNumber});
        try {
            CustomLog.d(TAG, "c : "+c.toString());
            while (c.moveToNext()) {
                UserInfo userInfo=getUserInfoByCursor(c);

                int indexFriendStatusCode = c.getColumnIndex("friendStatusCode");
                int indexAlarm = c.getColumnIndex("alarm");
                int indexRelationStatus = c.getColumnIndex("relationStatus");
                // The friend's date is read from its own alias, because the two tables both have a
                // modDateGMT column and the query renames them apart.
                int indexModDate = c.getColumnIndex("friendModDateGMT");

                String friendStatusCode = c.getString(indexFriendStatusCode);
                String alarm = c.getString(indexAlarm);
                int relationStatus = c.getInt(indexRelationStatus);
                String modDateGMT = c.getString(indexModDate);

                friendItem = new FriendItem();
                friendItem.setFriendUserCallNumber(userCallNumber);
                friendItem.setFriendStatusCode(friendStatusCode);
                friendItem.setRelationStatus(relationStatus);
                friendItem.setAlarm(alarm);
                friendItem.setModDateGMT(modDateGMT);
                friendItem.setFriendUser(userInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return friendItem;
    }

    /**
     * Maps every FriendTable row by its number, without user details; when a number has several
     * rows, the one read last wins.
     */
    public HashMap<String, FriendItem> getAllFriendUser() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLE_FRIEND_USER+";", null);
        HashMap<String, FriendItem> friendItemHashMap = new HashMap<>();
        try {
            while(cursor.moveToNext()) {
                int indexUserCallNumber = cursor.getColumnIndex("userCallNumber");
                int indexFriendStatusCode = cursor.getColumnIndex("friendStatusCode");
                int indexAlarm = cursor.getColumnIndex("alarm");
                int indexRelationStatus = cursor.getColumnIndex("relationStatus");
                int indexModDate = cursor.getColumnIndex("modDateGMT");

                String userCallNumber = cursor.getString(indexUserCallNumber);
                String friendStatusCode = cursor.getString(indexFriendStatusCode);
                String alarm = cursor.getString(indexAlarm);
                int relationStatus = cursor.getInt(indexRelationStatus);
                String modDateGMT = cursor.getString(indexModDate);

                FriendItem friendItem = new FriendItem();
                friendItem.setFriendUserCallNumber(userCallNumber);
                friendItem.setFriendStatusCode(friendStatusCode);
                friendItem.setRelationStatus(relationStatus);
                friendItem.setAlarm(alarm);
                friendItem.setModDateGMT(modDateGMT);

                friendItemHashMap.put(userCallNumber, friendItem);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return friendItemHashMap;
    }

    /**
     * Same join as getJoinedFriendUser across all friends, but userCallNumber is selected, so each
     * FriendItem and its map key take the number from the user row. Friends with no UserTable row
     * are left out by the inner join.
     */
    public HashMap<String, FriendItem> getAllJoinedFriendUser() {
        SQLiteDatabase db = getReadableDatabase();
        FriendItem friendItem;
        HashMap<String, FriendItem> friendMap = new HashMap<>();
        String query = "SELECT " +
                TABLE_USER + ".userCallNumber AS userCallNumber, " +
                TABLE_USER + ".userName AS userName, " +
                TABLE_USER + ".birthYear AS birthYear, " +
                TABLE_USER + ".genderCode AS genderCode, " +
                TABLE_USER + ".countryCode countryCode, " +
                TABLE_USER + ".languageCode languageCode, " +
                TABLE_USER + ".likeItCount AS likeItCount, " +
                TABLE_USER + ".timezone AS timezone, " +
                TABLE_USER + ".appType AS appType, " +
                TABLE_USER + ".userStatus AS userStatus, " +
                TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                TABLE_USER + ".modDateGMT AS userModDateGMT, " +
                TABLE_USER + ".needThumbImg AS needThumbImg, " +
                TABLE_USER + ".needProfileImg AS needProfileImg, " +
                TABLE_FRIEND_USER + ".friendStatusCode AS friendStatusCode, " +
                TABLE_FRIEND_USER + ".alarm AS alarm, " +
                TABLE_FRIEND_USER + ".relationStatus AS relationStatus, " +
                TABLE_FRIEND_USER + ".modDateGMT AS friendModDateGMT " +
                "FROM " + TABLE_USER +
                " JOIN " + TABLE_FRIEND_USER +
                " ON " + TABLE_USER + ".userCallNumber = " + TABLE_FRIEND_USER+"."+"userCallNumber";
        Cursor c = db.rawQuery(query, null);
        CustomLog.d(TAG, "c : "+c.toString());
        try {
            while (c.moveToNext()) {
                UserInfo userInfo=getUserInfoByCursor(c);

                int indexFriendStatusCode = c.getColumnIndex("friendStatusCode");
                int indexAlarm = c.getColumnIndex("alarm");
                int indexRelationStatus = c.getColumnIndex("relationStatus");
                int indexModDate = c.getColumnIndex("friendModDateGMT");

                String friendStatusCode = c.getString(indexFriendStatusCode);
                String alarm = c.getString(indexAlarm);
                int relationStatus = c.getInt(indexRelationStatus);
                String modDateGMT = c.getString(indexModDate);

                friendItem = new FriendItem();
                friendItem.setFriendUserCallNumber(userInfo.getUserCallNumber());
                friendItem.setFriendStatusCode(friendStatusCode);
                friendItem.setRelationStatus(relationStatus);
                friendItem.setAlarm(alarm);
                friendItem.setModDateGMT(modDateGMT);
                friendItem.setFriendUser(userInfo);

                friendMap.put(userInfo.getUserCallNumber(), friendItem);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return friendMap;
    }

    /**
     * Maps each number to its thumbnail bytes, which are null where no thumbnail was stored. A
     * failure reading one blob is printed and that row skipped, while the remaining rows are still
     * read.
     */
    public HashMap<String, byte[]> getAllUserThumbImg() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userCallNumber, thumbImg FROM "+ TABLE_PROFILE_IMG+";", null);
        HashMap<String, byte[]> profileImgHashMap = new HashMap<>();
        try {
            while(cursor.moveToNext()) {
                int indexCallNumber = cursor.getColumnIndex("userCallNumber");
                int indexProfileImg = cursor.getColumnIndex("thumbImg");

                // getColumnIndex returns -1 for an absent column, so a row is read only when both
                // columns exist.
                if (indexCallNumber != -1 && indexProfileImg != -1) {
                    String callNumber = cursor.getString(indexCallNumber);
                    byte[] profileImg;
                    try {
                        profileImg = cursor.getBlob(indexProfileImg);
                        profileImgHashMap.put(callNumber, profileImg);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return profileImgHashMap;
    }

    /**
     * Joins UserTable with HistoryTable for one number. When the user was matched several times,
     * the HistoryItem carries the matchingTime of the last row read, and no order is set. The need
     * flags are not selected, so getUserInfoByCursor returns them as false.
     */
    public HistoryItem getJoinedHistoryUser(String userCallNumber) {
        HistoryItem historyItem = null;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT " +
                TABLE_USER + ".userName AS userName, " +
                TABLE_USER + ".birthYear AS birthYear, " +
                TABLE_USER + ".genderCode AS genderCode, " +
                TABLE_USER + ".countryCode countryCode, " +
                TABLE_USER + ".languageCode languageCode, " +
                TABLE_USER + ".likeItCount AS likeItCount, " +
                TABLE_USER + ".timezone AS timezone, " +
                TABLE_USER + ".appType AS appType, " +
                TABLE_USER + ".userStatus AS userStatus, " +
                TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                TABLE_USER + ".modDateGMT AS modDateGMT, " +
                TABLE_HISTORY_USER + ".matchingTime AS matchingTime " +
                " FROM " + TABLE_USER +
                " JOIN " + TABLE_HISTORY_USER +
                " ON " + TABLE_USER + ".userCallNumber = " + TABLE_HISTORY_USER+"."+"userCallNumber"+
                " WHERE " + TABLE_USER+"."+"userCallNumber" + " = ?;";
        Cursor c = db.rawQuery(query, new String[]{userCallNumber});
        try {
            while (c.moveToNext()) {
                UserInfo userInfo=getUserInfoByCursor(c);

                int indexMatchingTime = c.getColumnIndex("matchingTime");
                String matchingtime = c.getString(indexMatchingTime);

                historyItem = new HistoryItem(userInfo, matchingtime);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return historyItem;
    }

    /**
     * Lists every match entry with its user details, newest matchingTime first by text order; a
     * user matched three times gives three items. Entries whose user has no UserTable row are
     * dropped by the join.
     */
    public ArrayList<HistoryItem> getAllHistoryUserList() {
        ArrayList<HistoryItem> historyList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        HistoryItem historyItem = null;
        String query = "SELECT " +
                TABLE_USER + ".userCallNumber AS userCallNumber, " +
                TABLE_USER + ".userName AS userName, " +
                TABLE_USER + ".birthYear AS birthYear, " +
                TABLE_USER + ".genderCode AS genderCode, " +
                TABLE_USER + ".countryCode countryCode, " +
                TABLE_USER + ".languageCode languageCode, " +
                TABLE_USER + ".likeItCount AS likeItCount, " +
                TABLE_USER + ".timezone AS timezone, " +
                TABLE_USER + ".appType AS appType, " +
                TABLE_USER + ".userStatus AS userStatus, " +
                TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                TABLE_USER + ".modDateGMT AS modDateGMT, " +
                TABLE_HISTORY_USER + ".matchingTime AS matchingTime " +
                " FROM " + TABLE_USER +
                " JOIN " + TABLE_HISTORY_USER +
                " ON " + TABLE_USER + ".userCallNumber = " + TABLE_HISTORY_USER+"."+"userCallNumber"+" order by matchingTime desc;";
        Cursor c = db.rawQuery(query, null);
        try {
            while (c.moveToNext()) {
                UserInfo userInfo=getUserInfoByCursor(c);

                int indexMatchingTime = c.getColumnIndex("matchingTime");
                String matchingtime = c.getString(indexMatchingTime);

                historyItem = new HistoryItem(userInfo, matchingtime);
                historyList.add(historyItem);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return historyList;
    }

    /**
     * Maps each history user's number to the full profile image; several history rows for one user
     * collapse into a single entry.
     */
    public HashMap<String, byte[]> getAllHistoryProfileImg() {
        SQLiteDatabase db = getReadableDatabase();
        HashMap<String, byte[]> profileImgHashMap = new HashMap<>();
        String query = "SELECT " +
                TABLE_HISTORY_USER + ".userCallNumber AS userCallNumber, " +
                TABLE_PROFILE_IMG + ".profileImg AS profileImg " +
                " FROM " + TABLE_HISTORY_USER +
                " JOIN " + TABLE_PROFILE_IMG +
                " ON " + TABLE_HISTORY_USER + ".userCallNumber = " + TABLE_PROFILE_IMG+"."+"userCallNumber";
        Cursor cursor = db.rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                int indexCallNumber = cursor.getColumnIndex("userCallNumber");
                int indexProfileImg = cursor.getColumnIndex("profileImg");

                if (indexCallNumber != -1 && indexProfileImg != -1) {
                    String callNumber = cursor.getString(indexCallNumber);
                    byte[] profileImg = cursor.getBlob(indexProfileImg);
                    profileImgHashMap.put(callNumber, profileImg);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return profileImgHashMap;
    }

    /**
     * Returns the updateDate saved for one category name, or null if none was saved; with several
     * rows for the name, the last read wins.
     */
    public String getSyncDate(String tableName) {
        String syncDate=null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT updateDate FROM "+ TABLE_SYNC+" WHERE tableName = ?;", new String[]{tableName});
        try {
            while(cursor.moveToNext()) {
                int indexSyncDate = cursor.getColumnIndex("updateDate");
                syncDate = cursor.getString(indexSyncDate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return syncDate;
    }

    /**
     * Returns each saved category name mapped to its date, with later rows overwriting earlier
     * ones for the same name.
     */
    public HashMap<String, String> getAllSyncDate() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLE_SYNC+";", null);
        HashMap<String, String> syncDateList = new HashMap<>();
        try {
            while(cursor.moveToNext()) {
                int indexTableName = cursor.getColumnIndex("tableName");
                int indexSyncDate = cursor.getColumnIndex("updateDate");

                String tableName = cursor.getString(indexTableName);
                String syncDate = cursor.getString(indexSyncDate);

                syncDateList.put(tableName, syncDate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return syncDateList;
    }

    /**
     * Maps each number to its last chat; rows for the same number overwrite each other in read
     * order, and stanzaId is not read.
     */
    public HashMap<String, ChatContent> getLastChatList() {
        CustomLog.d(TAG, "getLastChatList");
        HashMap<String, ChatContent> lastChats = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM "+ TABLE_LAST_CHAT_HISTORY;
        Cursor cursor = db.rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                int indexUserCallNumber = cursor.getColumnIndex("userCallNumber");
                int indexIsRecved = cursor.getColumnIndex("isRecved");
                int indexMessage = cursor.getColumnIndex("message");
                int indexType = cursor.getColumnIndex("type");
                int indexTime = cursor.getColumnIndex("time");

                String userCallNumber = cursor.getString(indexUserCallNumber);
                boolean isRecved = cursor.getInt(indexIsRecved) == 1;
                String message = cursor.getString(indexMessage);
                int type = cursor.getInt(indexType);
                String time = cursor.getString(indexTime);

                ChatContent payload = new ChatContent();
                payload.setRecved(isRecved);
                payload.setMsg(message);
                payload.setType(type);
                payload.setTime(time);

                lastChats.put(userCallNumber, payload);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return lastChats;
    }

    /**
     * Returns the itemId and title of each filter item of the given type, in whatever order SQLite
     * gives since there is no ORDER BY.
     */
    public ArrayList<FilterItemElement> getFilterItemElementList(String type) {
        CustomLog.d(TAG, "getFilterItem");
        ArrayList<FilterItemElement> itemList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT itemId,title FROM "+TABLE_FILTER_ITEM+" WHERE type = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{type});
        try {
            while (cursor.moveToNext()) {
                int indexItemId = cursor.getColumnIndex("itemId");
                int indexTitle = cursor.getColumnIndex("title");

                String itemId = cursor.getString(indexItemId);
                String title = cursor.getString(indexTitle);

                FilterItemElement element = new FilterItemElement(itemId, title);
                itemList.add(element);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return itemList;
    }

    /**
     * Overwrites every stored column of the matching rows with the object's values, including the
     * two image flags. userCallNumber is removed so the key column itself never changes, and the
     * argument, not the object's number, selects the rows.
     */
    public void updateUser(String userCallNumber, UserInfo userInfo) {
        CustomLog.d(TAG, "updateUser "+userCallNumber+" "+userInfo.getUserName());
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);

            ContentValues contentValues=getValuesByUserInfo(userInfo);
            contentValues.remove("userCallNumber");
            int result=db.update(TABLE_USER, contentValues, "userCallNumber=?", new String[]{userCallNumber});

            Log.i(TAG, "updateUser : "+userInfo.toString()+", "+result);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Applies updateUser's rule to each map entry inside one transaction; a number with no row is
     * skipped without error because the update affects zero rows.
     */
    public void updateUsers(HashMap<String, UserInfo> userInfoMap) {
        CustomLog.d(TAG, "updateUsers");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);

            for (Object o : userInfoMap.keySet()) {
                String userCallNumber = o.toString();
                UserInfo userInfo = userInfoMap.get(userCallNumber);
                ContentValues contentValues=getValuesByUserInfo(userInfo);
                contentValues.remove("userCallNumber");
                db.update(TABLE_USER, contentValues, "userCallNumber=?", new String[]{userCallNumber});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Rewrites status, relation, alarm and date for the item's number. Unlike insertFriend, a null
     * alarm is stored as NULL.
     */
    public void updateFriendUser(FriendItem friendItem) {
        CustomLog.d(TAG, "updateFriendUser");
        SQLiteDatabase db = getWritableDatabase();

        String userCallNumber=friendItem.getFriendUserCallNumber();
        try {
            beginTransactionSafety(db);

            ContentValues contentValues = new ContentValues();
            contentValues.put("friendStatusCode", friendItem.getFriendStatusCode());
            contentValues.put("relationStatus", friendItem.getRelationStatus());
            contentValues.put("alarm", friendItem.getAlarm());
            contentValues.put("modDateGMT", friendItem.getModDateGMT());
            db.update(TABLE_FRIEND_USER, contentValues, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Batch form of updateFriendUser, sharing one transaction.
     */
    public void updateFriendUser(List<FriendItem> friendItemList) {
        CustomLog.d(TAG, "updateFriendUser list");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);

            for ( FriendItem friendItem : friendItemList ) {
                String userCallNumber=friendItem.getFriendUserCallNumber();
                ContentValues contentValues = new ContentValues();
                contentValues.put("friendStatusCode", friendItem.getFriendStatusCode());
                contentValues.put("relationStatus", friendItem.getRelationStatus());
                contentValues.put("alarm", friendItem.getAlarm());
                contentValues.put("modDateGMT", friendItem.getModDateGMT());
                db.update(TABLE_FRIEND_USER, contentValues, "userCallNumber=?", new String[]{userCallNumber});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Changes only relationStatus and leaves the other friend columns as they were.
     */
    public void updateFriendRelation(String userCallNumber, int relation) {
        CustomLog.d(TAG, "updateFriendUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);

            ContentValues contentValues = new ContentValues();
            contentValues.put("relationStatus", relation);
            db.update(TABLE_FRIEND_USER, contentValues, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Sets likeItCount on rows that match both sender and receiver. Nothing is written when no
     * such row exists, so the pair must first be added by insertUserLikeIt.
     */
    public void updateUserLikeCount(LikeItModel likeModel) {
        CustomLog.d(TAG, "updateHistoryUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            ContentValues contentValues = new ContentValues();
            contentValues.put("likeItCount", likeModel.getLikeItCount());
            db.updateWithOnConflict(TABLE_USER_LIKE_IT, contentValues, "senderCallNumber = ? AND receiverCallNumber = ?", new String[]{likeModel.getSender(), likeModel.getReceiver()}, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Derives the thumbnail the same way as the one-argument insertProfileImg, then stores both
     * images through the three-argument update.
     */
    public void updateUserProfileImg(String userCallNumber, byte[] profileImg) {
        try {
            Bitmap thumbImg = Utils.createThumbnail(profileImg);
            byte[] thumbImgBytes = Utils.bitmapToByteArray(thumbImg);

            updateUserProfileImg(userCallNumber, thumbImgBytes, profileImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upsert for images: isInserted chooses between adding a row and rewriting the existing one.
     * insertProfileImg already updates the need flags, so the flag step below runs only on the
     * update path.
     */
    public void updateUserProfileImg(String userCallNumber, byte[] thumbImg, byte[] profileImg) {
        int isInserted=isInserted(TABLE_PROFILE_IMG, userCallNumber);
        CustomLog.d(TAG, "updateUserProfileImg : "+isInserted);
        if (isInserted==NO_DATA)
            insertProfileImg(userCallNumber, thumbImg, profileImg);
        else {
            SQLiteDatabase db = getWritableDatabase();

            try {
                beginTransactionSafety(db);

                ContentValues contentValues = new ContentValues();
                contentValues.put("thumbImg", thumbImg);
                contentValues.put("profileImg", profileImg);
                int result=db.update(TABLE_PROFILE_IMG, contentValues, "userCallNumber=?", new String[]{userCallNumber});
                CustomLog.d(TAG, "updateUserProfileImg result : "+result);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransactionSafety(db);
            }

            // Same flag rule as insertProfileImg: a thumbnail without a full image asks for the
            // full image, a thumbnail with one clears both flags, and a null thumbnail changes
            // nothing.
            if (thumbImg!=null) {
                if (profileImg==null || profileImg.length==0) {
                    UserInfo dbInfo = getUser(userCallNumber);
                    dbInfo.setNeedThumbImg(false);
                    dbInfo.setNeedProfileImg(true);
                    updateUser(userCallNumber, dbInfo);
                } else {
                    UserInfo dbInfo = getUser(userCallNumber);
                    dbInfo.setNeedThumbImg(false);
                    dbInfo.setNeedProfileImg(false);
                    updateUser(userCallNumber, dbInfo);
                }
            }
        }
    }

    /**
     * Rewrites the last-chat rows for the number. It only changes existing rows, so if no row
     * exists yet nothing is stored and insertLastChat has to create it. An SQLException still
     * commits.
     */
    public void updateLastChat(String userCallNumber, ChatContent chatContent) {
        CustomLog.d(TAG, "updateLastChat");
        SQLiteDatabase db = getWritableDatabase();

        try {

            beginTransactionSafety(db);

            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", userCallNumber);
            contentValues.put("isRecved", chatContent.isRecved()?1:0);
            contentValues.put("message", chatContent.getMsg());
            contentValues.put("type", chatContent.getType());
            contentValues.put("time", chatContent.getTime());

            db.updateWithOnConflict(TABLE_LAST_CHAT_HISTORY, contentValues, "userCallNumber=?", new String[]{userCallNumber}, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Rewrites the filter item with the same itemId and type. With no such row nothing is written,
     * so insertFilterItemElement has to create it.
     */
    public void updateFilterItemElement(FilterItemElement element, String type) {
        CustomLog.d(TAG, "updateFilterItem");
        SQLiteDatabase db = getWritableDatabase();

        try {

            beginTransactionSafety(db);

            ContentValues contentValues = new ContentValues();
            contentValues.put("itemId", element.getItemId());
            contentValues.put("title", element.getTitle());
            contentValues.put("type", type);

            db.updateWithOnConflict(TABLE_FILTER_ITEM, contentValues, "itemId = ? AND type = ?", new String[]{element.getItemId(), type}, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            db.setTransactionSuccessful();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Removes a user's chat and call logs, friend entry, match history, last chat, user row and
     * images. Each step runs its own transaction, so a failure in one does not undo the steps
     * already done.
     */
    public void deleteAll(String userCallNumber) {
        deleteChatArchive(userCallNumber);
        deleteFriendUser(userCallNumber);
        deleteHistoryUser(userCallNumber);
        deleteLastChat(userCallNumber);
        deleteUser(userCallNumber);
        deleteUserProfileImg(userCallNumber);
    }

    /**
     * Deletes every UserTable row for the number; rows in other tables are left alone.
     */
    public void deleteUser(String userCallNumber) {
        CustomLog.d(TAG, "deleteUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_USER, "userCallNumber=?", new String[]{userCallNumber});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Deletes both images of the number together, since they share one row.
     */
    public void deleteUserProfileImg(String userCallNumber) {
        CustomLog.d(TAG, "deleteUserProfileImg");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_PROFILE_IMG, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Removes all match entries for the number.
     */
    public void deleteHistoryUser(String userCallNumber) {
        CustomLog.d(TAG, "deleteHistoryUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_HISTORY_USER, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Removes one match entry, found by the exact matchingTime string, and keeps the user's other
     * entries.
     */
    public void deleteHistoryUser(String userCallNumber, String matchingTime) {
        CustomLog.d(TAG, "deleteHistoryUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_HISTORY_USER, "userCallNumber=? and matchingTime=?", new String[]{userCallNumber, matchingTime});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    public void deleteFriendUser(String userCallNumber) {
        CustomLog.d(TAG, "deleteFriendUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_FRIEND_USER, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Clears the whole match history but keeps user rows and images.
     */
    public void deleteAllHistoryUser() {
        CustomLog.d(TAG, "deleteAllHistoryUser");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_HISTORY_USER, null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Deletes the number's last-chat rows; the full chat log is untouched.
     */
    public void deleteLastChat(String userCallNumber) {
        CustomLog.d(TAG, "deleteLastChat");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_LAST_CHAT_HISTORY, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Appends one chat entry per call without checking for duplicates; isInsertedChat can test by
     * time first. stanzaId is left null.
     */
    public void saveChatArchive(String userCallNumber, ChatContent chatContent) {
        CustomLog.d(TAG, "saveChatArchive");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            ContentValues contentValues = new ContentValues();
            contentValues.put("userCallNumber", userCallNumber);
            contentValues.put("isRecved", chatContent.isRecved()?1:0);
            contentValues.put("message", chatContent.getMsg());
            contentValues.put("type", chatContent.getType());
            contentValues.put("time", chatContent.getTime());

            db.insert(TABLE_CHAT_HISTORY, null, contentValues);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Returns one page of the merged chat and call log for a number. Pages are counted back from
     * the newest entry, and each page is returned in ascending time order.
     */
    public ArrayList<ChatContent> loadChatArchiveLimited(int offset, int limit, String userCallNumber) {
        CustomLog.d(TAG, "loadAllChatArchive");
        SQLiteDatabase db = getReadableDatabase();
        // UNION matches columns by position, so isReciever becomes isRecved, connectTime becomes
        // message and command becomes type. Rows identical in all five columns appear only once.
        // Sorting newest first before LIMIT and OFFSET picks the page: with limit 20, offset 0
        // gives the 20 newest entries and offset 20 the 20 before them.
        String query = "SELECT userCallNumber, isRecved, message, type, time " +
                " FROM (SELECT userCallNumber, isRecved, message, type, time FROM "+TABLE_CHAT_HISTORY +" UNION SELECT userCallNumber, isReciever, connectTime, command, time FROM "+
                TABLE_DIRECT_CALL_HISTORY +") WHERE userCallNumber=? ORDER BY time desc limit " + limit + " OFFSET " + offset ;

        Cursor cursor = db.rawQuery(query, new String[]{userCallNumber});
        ArrayList<ChatContent> payloadArrayList = new ArrayList<>();

        try {

            while (cursor.moveToNext()) {
                int indexUserCallNumber = cursor.getColumnIndex("userCallNumber");
                int indexIsRecved = cursor.getColumnIndex("isRecved");
                int indexMessage = cursor.getColumnIndex("message");
                int indexType = cursor.getColumnIndex("type");
                int indexTime = cursor.getColumnIndex("time");

                if (userCallNumber.equals(cursor.getString(indexUserCallNumber))) {
                    // For a call-log row this reads isReciever, and the type read below is the
                    // call's command.
                    boolean isRecved = cursor.getInt(indexIsRecved) == 1;
                    String message = cursor.getString(indexMessage);
                    int type = cursor.getInt(indexType);
                    String time = cursor.getString(indexTime);

                    ChatContent payload = new ChatContent();
                    payload.setRecved(isRecved);
                    payload.setMsg(message);
                    payload.setType(type);
                    payload.setTime(time);

                    payloadArrayList.add(payload);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        //sort
        Collections.sort(payloadArrayList, (payload1, payload2) -> Collator.getInstance().compare(payload1.getTime(), payload2.getTime()));

        // The page was read newest first and has then been sorted ascending by time through a
        // Collator string comparison, so it is returned oldest first.
        return payloadArrayList;
    }

    /**
     * Clears the number's chat log and call log in one transaction, so both deletes commit or roll
     * back together.
     */
    public void deleteChatArchive(String userCallNumber) {
        CustomLog.d(TAG, "deleteChatArchive");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_CHAT_HISTORY, "userCallNumber=?", new String[]{userCallNumber});
            db.delete(TABLE_DIRECT_CALL_HISTORY, "userCallNumber=?", new String[]{userCallNumber});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Deletes every chat row whose time string matches exactly, so two messages stamped with the
     * same time are removed together; call-log rows are untouched.
     */
    public void deleteChatItem(String userCallNumber, String time) {
        CustomLog.d(TAG, "deleteChatArchive");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_CHAT_HISTORY,
                    "userCallNumber=? AND time=?",
                    new String[]{userCallNumber, time}
            );

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    /**
     * Call-log counterpart of deleteChatItem, matching the number and the exact time string.
     */
    public void deleteDirectCallItem(String userCallNumber, String time) {
        CustomLog.d(TAG, "deleteChatArchive");
        SQLiteDatabase db = getWritableDatabase();

        try {
            beginTransactionSafety(db);
            db.delete(TABLE_DIRECT_CALL_HISTORY,
                    "userCallNumber=? AND time=?",
                    new String[]{userCallNumber, time}
            );

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(db);
        }
    }

    // Migrates user, history and history image data to the schema of version 6.
    // Any failure while reading or migrating stops the migration and is passed on, so onUpgrade
    // rolls the whole upgrade back.
    private void patchDatabase6(SQLiteDatabase db) {
        // Collects users by number from both old tables before writing, so each number ends up
        // with exactly one rebuilt user row.
        HashMap<String, UserInfo> userInfoHashMap=new HashMap<>();
        // The rebuilt tables are created under a _new suffix and swapped in at the end. This
        // UserTable has no appType or image flags; the later onUpgrade cases add them.
        db.execSQL("CREATE TABLE "+ TABLE_USER +"_new"+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userCallNumber TEXT," +
                "userName TEXT," +
                "birthYear TEXT," +
                "genderCode TEXT," +
                "likeItCount TEXT," +
                "countryCode TEXT," +
                "languageCode TEXT," +
                "timezone TEXT," +
                "userStatus TEXT," +
                "userStatusModDateGMT TEXT," +
                "accountPauseStopDateGMT TEXT," +
                "modDateGMT TEXT);");

        db.execSQL("CREATE TABLE "+ TABLE_HISTORY_USER +"_new"+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userCallNumber TEXT," +
                "matchingTime TEXT);");

        // First pass: every existing UserTable row goes into the map.
        String query1 = "SELECT * FROM " + TABLE_USER+";";
        Cursor c = db.rawQuery(query1, null);

        try {
            while (c.moveToNext()) {
                int indexCallNumber = c.getColumnIndex("userCallNumber");
                int indexName = c.getColumnIndex("userName");
                int indexBirth = c.getColumnIndex("birthYear");
                int indexGender = c.getColumnIndex("genderCode");
                int indexCountry = c.getColumnIndex("countryCode");
                int indexLanguage = c.getColumnIndex("languageCode");
                int indexTimezone = c.getColumnIndex("timezone");
                int indexStatus = c.getColumnIndex("userStatus");
                int indexStatusModDate = c.getColumnIndex("userStatusModDateGMT");
                int indexPauseStopDate = c.getColumnIndex("accountPauseStopDateGMT");
                int indexModDate = c.getColumnIndex("modDateGMT");

                String userCallNumber = c.getString(indexCallNumber);
                String userName = c.getString(indexName);
                String birthYear = c.getString(indexBirth);
                String genderCode = c.getString(indexGender);
                String countryCode = c.getString(indexCountry);
                String languageCode = c.getString(indexLanguage);
                String timezone = c.getString(indexTimezone);
                String userStatus = c.getString(indexStatus);
                String userStatusModDateGMT = c.getString(indexStatusModDate);
                String accountPauseStopDateGMT = c.getString(indexPauseStopDate);
                String modDateGMT = c.getString(indexModDate);

                UserInfo userInfo=new UserInfo();
                userInfo.setUserCallNumber(userCallNumber);
                userInfo.setUserName(userName);
                userInfo.setBirthYear(birthYear);
                userInfo.setGenderCode(genderCode);
                userInfo.setCountryCode(countryCode);
                userInfo.setLanguageCode(languageCode);
                userInfo.setTimezone(timezone);
                userInfo.setUserStatus(userStatus);
                userInfo.setUserStatusModDateGMT(userStatusModDateGMT);
                userInfo.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
                userInfo.setModDateGMT(modDateGMT);
                userInfoHashMap.put(userCallNumber, userInfo);
            }

            // Second pass reads HistoryTable newest matchingTime first, and also reads user
            // columns from it by name.
            String query2 = "SELECT * FROM " + TABLE_HISTORY_USER+" order by matchingTime desc;";
            c.close();
            c = db.rawQuery(query2, null);

            while (c.moveToNext()) {
                int indexCallNumber = c.getColumnIndex("userCallNumber");
                int indexName = c.getColumnIndex("userName");
                int indexBirth = c.getColumnIndex("birthYear");
                int indexGender = c.getColumnIndex("genderCode");
                int indexCountry = c.getColumnIndex("countryCode");
                int indexLanguage = c.getColumnIndex("languageCode");
                int indexTimezone = c.getColumnIndex("timezone");
                int indexStatus = c.getColumnIndex("userStatus");
                int indexStatusModDate = c.getColumnIndex("userStatusModDateGMT");
                int indexPauseStopDate = c.getColumnIndex("accountPauseStopDateGMT");
                int indexMatchingTime = c.getColumnIndex("matchingTime");
                int indexModDate = c.getColumnIndex("modDateGMT");

                String userCallNumber = c.getString(indexCallNumber);
                String userName = c.getString(indexName);
                String birthYear = c.getString(indexBirth);
                String genderCode = c.getString(indexGender);
                String countryCode = c.getString(indexCountry);
                String languageCode = c.getString(indexLanguage);
                String timezone = c.getString(indexTimezone);
                String userStatus = c.getString(indexStatus);
                String userStatusModDateGMT = c.getString(indexStatusModDate);
                String accountPauseStopDateGMT = c.getString(indexPauseStopDate);
                String matchingTime = c.getString(indexMatchingTime);
                String modDateGMT = c.getString(indexModDate);

                UserInfo userInfo=new UserInfo();
                userInfo.setUserCallNumber(userCallNumber);
                userInfo.setUserName(userName);
                userInfo.setBirthYear(birthYear);
                userInfo.setGenderCode(genderCode);
                userInfo.setCountryCode(countryCode);
                userInfo.setLanguageCode(languageCode);
                userInfo.setTimezone(timezone);
                userInfo.setUserStatus(userStatus);
                userInfo.setUserStatusModDateGMT(userStatusModDateGMT);
                userInfo.setAccountPauseStopDateGMT(accountPauseStopDateGMT);
                userInfo.setModDateGMT(modDateGMT);

                ContentValues contentValues = new ContentValues();
                contentValues.put("userCallNumber", userCallNumber);
                contentValues.put("matchingTime", matchingTime);

                // The rebuilt history table keeps only the number and matchingTime of each entry.
                db.insert(TABLE_HISTORY_USER +"_new", null, contentValues);

                // A UserTable row wins over history data for the same number; otherwise the newest
                // history row, read first, supplies the details. Example: a number missing from
                // UserTable with history rows at two times gets its details from the later one.
                if (!userInfoHashMap.containsKey(userCallNumber)) {
                    userInfoHashMap.put(userCallNumber, userInfo);
                }
            }

            // Writes each collected user once; a failing insert is printed and the loop continues.
            for (Object key : userInfoHashMap.keySet()) {
                UserInfo userInfo=userInfoHashMap.get(key.toString());
                try {
                    ContentValues contentValues=new ContentValues();
                    contentValues.put("userCallNumber", userInfo.getUserCallNumber());
                    contentValues.put("userName", userInfo.getUserName());
                    contentValues.put("birthYear", userInfo.getBirthYear());
                    contentValues.put("genderCode", userInfo.getGenderCode());
                    contentValues.put("countryCode", userInfo.getCountryCode());
                    contentValues.put("languageCode", userInfo.getLanguageCode());
                    contentValues.put("timezone", userInfo.getTimezone());
                    contentValues.put("userStatus", userInfo.getUserStatus());
                    contentValues.put("userStatusModDateGMT", userInfo.getUserStatusModDateGMT());
                    contentValues.put("accountPauseStopDateGMT", userInfo.getAccountPauseStopDateGMT());
                    contentValues.put("modDateGMT", userInfo.getModDateGMT());

                    db.insert(TABLE_USER+"_new", null, contentValues);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Third pass copies full images from HistoryImgTable into UserImgTable, skipping
            // numbers that already have an image row; the copied rows get no thumbnail.
            String query3 = "SELECT userCallNumber, profileImg FROM " + TABLE_HISTORY_PROFILE_IMG + ";";
            c.close();
            c = db.rawQuery(query3, null);
            while (c.moveToNext()) {
                int indexUserCallNumber=c.getColumnIndex("userCallNumber");
                int indexProfileImg=c.getColumnIndex("profileImg");
                // Rows are skipped when either column is missing from the old table.
                if (indexUserCallNumber == -1 || indexProfileImg == -1)
                    continue;

                String userCallNumber=c.getString(indexUserCallNumber);

                String query = "SELECT * FROM " + TABLE_PROFILE_IMG+" WHERE userCallNumber = ?;";
                Cursor tempCursor = db.rawQuery(query, new String[]{userCallNumber});
                try {
                    // An existing image row for the number is kept and the history image is
                    // skipped.
                    if (tempCursor.moveToNext())
                        continue;

                    byte[] profileImg=c.getBlob(indexProfileImg);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("userCallNumber", c.getString(indexUserCallNumber));
                    contentValues.put("profileImg", profileImg);

                    db.insert(TABLE_PROFILE_IMG, null, contentValues);

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (tempCursor != null)
                        tempCursor.close();
                }
            }


            // The swap runs only after all copying succeeded: the old tables are dropped, the _new
            // tables take their names, and the history image table is removed.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
            db.execSQL("ALTER TABLE " + TABLE_USER+"_new" + " RENAME TO " + TABLE_USER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY_USER);
            db.execSQL("ALTER TABLE " + TABLE_HISTORY_USER+"_new" + " RENAME TO " + TABLE_HISTORY_USER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY_PROFILE_IMG);
            // These two tables are created with the same columns that onCreate gives them.
            db.execSQL("CREATE TABLE "+ TABLE_USER_LIKE_IT+" (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "senderCallNumber TEXT," +
                    "receiverCallNumber TEXT," +
                    "likeItCount INTEGER);");
            db.execSQL("CREATE TABLE "+ TABLE_FILTER_ITEM+" (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "itemId TEXT," +
                    "title TEXT," +
                    "type TEXT," +
                    "jsonData TEXT," +
                    "regDate TEXT," +
                    "expireDate TEXT);");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            c.close();
        }
    }

    /**
     * Maps all fifteen UserTable columns except _id from a UserInfo, storing the two boolean flags
     * as 1 or 0. Update callers remove userCallNumber afterwards so the key is not rewritten.
     */
    private ContentValues getValuesByUserInfo(UserInfo userInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userCallNumber", userInfo.getUserCallNumber());
        contentValues.put("userName", userInfo.getUserName());
        contentValues.put("birthYear", userInfo.getBirthYear());
        contentValues.put("genderCode", userInfo.getGenderCode());
        contentValues.put("countryCode", userInfo.getCountryCode());
        contentValues.put("languageCode", userInfo.getLanguageCode());
        contentValues.put("likeItCount", userInfo.getLikeItCount());
        contentValues.put("timezone", userInfo.getTimezone());
        contentValues.put("appType", userInfo.getAppType());
        contentValues.put("userStatus", userInfo.getUserStatus());
        contentValues.put("userStatusModDateGMT", userInfo.getUserStatusModDateGMT());
        contentValues.put("accountPauseStopDateGMT", userInfo.getAccountPauseStopDateGMT());
        contentValues.put("modDateGMT", userInfo.getModDateGMT());
        contentValues.put("needThumbImg", userInfo.getNeedThumbImg()?1:0);
        contentValues.put("needProfileImg", userInfo.getNeedProfileImg()?1:0);

        return contentValues;
    }

    /**
     * Reads whichever user columns the cursor has, by name, so it serves plain UserTable queries
     * and the aliased joins alike. A missing text column becomes an empty string. A missing flag
     * column, or any value other than 1, becomes false; the history joins select no flags, so both
     * come back false.
     */
    private UserInfo getUserInfoByCursor(Cursor cursor) {
        UserInfo userInfo = new UserInfo();

        int indexUserCallNumber = cursor.getColumnIndex("userCallNumber");
        String userCallNumber = indexUserCallNumber==-1?"":cursor.getString(cursor.getColumnIndex("userCallNumber"));
        userInfo.setUserCallNumber(userCallNumber);

        int indexUserName = cursor.getColumnIndex("userName");
        String userName = indexUserName==-1?"":cursor.getString(cursor.getColumnIndex("userName"));
        userInfo.setUserName(userName);

        int indexBirthYear = cursor.getColumnIndex("birthYear");
        String birthYear = indexBirthYear==-1?"":cursor.getString(cursor.getColumnIndex("birthYear"));
        userInfo.setBirthYear(birthYear);

        int indexGenderCode = cursor.getColumnIndex("genderCode");
        String genderCode = indexGenderCode==-1?"":cursor.getString(cursor.getColumnIndex("genderCode"));
        userInfo.setGenderCode(genderCode);

        int indexCountryCode = cursor.getColumnIndex("countryCode");
        String countryCode = indexCountryCode==-1?"":cursor.getString(cursor.getColumnIndex("countryCode"));
        userInfo.setCountryCode(countryCode);

        int indexLanguageCode = cursor.getColumnIndex("languageCode");
        String languageCode = indexLanguageCode==-1?"":cursor.getString(cursor.getColumnIndex("languageCode"));
        userInfo.setLanguageCode((languageCode));

        int indexTimezone = cursor.getColumnIndex("timezone");
        String timezone = indexTimezone==-1?"":cursor.getString(cursor.getColumnIndex("timezone"));
        userInfo.setTimezone(timezone);

        int indexAppType = cursor.getColumnIndex("appType");
        String appType = indexAppType==-1?"":cursor.getString(cursor.getColumnIndex("appType"));
        userInfo.setAppType(appType);

        int indexUserStatus = cursor.getColumnIndex("userStatus");
        String userStatus = indexUserStatus==-1?"":cursor.getString(cursor.getColumnIndex("userStatus"));
        userInfo.setUserStatus(userStatus);

        int indexUserStatusModDateGMT = cursor.getColumnIndex("userStatusModDateGMT");
        String userStatusModDateGMT = indexUserStatusModDateGMT==-1?"":cursor.getString(cursor.getColumnIndex("userStatusModDateGMT"));
        userInfo.setUserStatusModDateGMT(userStatusModDateGMT);

        int indexAccountPauseStopDateGMT = cursor.getColumnIndex("accountPauseStopDateGMT");
        String accountPauseStopDateGMT = indexAccountPauseStopDateGMT==-1?"":cursor.getString(cursor.getColumnIndex("accountPauseStopDateGMT"));
        userInfo.setAccountPauseStopDateGMT(accountPauseStopDateGMT);

        int indexModDateGMT = cursor.getColumnIndex("modDateGMT");
        String modDateGMT = indexModDateGMT==-1?"":cursor.getString(cursor.getColumnIndex("modDateGMT"));
        userInfo.setModDateGMT(modDateGMT);

        int indexlikeItCount = cursor.getColumnIndex("likeItCount");
        String likeItCount = indexlikeItCount==-1?"":cursor.getString(cursor.getColumnIndex("likeItCount"));
        userInfo.setLikeItCount(likeItCount);

        int indexNeedThumbImg = cursor.getColumnIndex("needThumbImg");
        boolean needThumbImg = indexNeedThumbImg != -1 && cursor.getInt(cursor.getColumnIndex("needThumbImg")) == 1;
        userInfo.setNeedThumbImg(needThumbImg);

        int indexNeedProfileImg = cursor.getColumnIndex("needProfileImg");
        boolean needProfileImg = indexNeedProfileImg != -1 && cursor.getInt(cursor.getColumnIndex("needProfileImg")) == 1;
        userInfo.setNeedProfileImg(needProfileImg);

        CustomLog.d(TAG, userInfo.toString());
        return userInfo;
    }

    /**
     * Starts a transaction in IMMEDIATE mode, which takes the write lock at once but still lets
     * readers work when write-ahead logging is on. If beginning throws IllegalStateException, the
     * current transaction is ended and the begin is tried once more; a second failure is only
     * printed. A null database is ignored.
     */
    private void beginTransactionSafety(SQLiteDatabase db) {
        if (db==null)
            return;

        try {
            db.beginTransactionNonExclusive();
        } catch (IllegalStateException ise) {
            try {
                db.endTransaction();
                db.beginTransactionNonExclusive();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the transaction begun by beginTransactionSafety. It commits if setTransactionSuccessful
     * was called after the begin, and rolls back otherwise. A null or closed database is skipped,
     * and an IllegalStateException, such as when no transaction is open, is only printed.
     */
    private void endTransactionSafety(SQLiteDatabase db) {
        if (db==null || !db.isOpen())
            return;

        try {
            db.endTransaction();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }
}
