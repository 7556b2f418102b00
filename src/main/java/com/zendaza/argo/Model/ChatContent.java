/*
 * Holds one chat entry: its direction, a type code, text, a timestamp string and optional image
 * bytes. The three-argument constructor stamps the current local time, and the four-argument one
 * takes a time that already exists.
 */
package com.zendaza.argo.Model;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ChatContent {

    /**
     * The type field is meant to hold one of these codes, 10 to 17, but nothing in this class
     * checks the value.
     */
    public final static int TYPE_CHAT_MESSAGE = 10;
    public final static int TYPE_IMAGE_CONTENT = 11;
    public final static int TYPE_VIDEO_CONTENT = 12;
    public final static int TYPE_AUDIO_CONTENT = 13;
    public final static int TYPE_FILE_CONTENT = 14;
    public final static int TYPE_DIRECT_CALL_CANCEL = 15;
    public final static int TYPE_DIRECT_CALL_REJECT = 16;
    public final static int TYPE_DIRECT_CALL_SUCCESS = 17;

    private boolean isRecved;
    private String msg;
    private String time;
    private int type;
    private byte[] image;

    public static final String TRANSLATE_SEPERATOR = "ᆠ";

    public ChatContent(){ }

    public ChatContent(boolean isRecved, int type, String msg){
        this.isRecved = isRecved;
        this.type = type;
        this.msg = msg;

        Calendar mCal = Calendar.getInstance();
        // The pattern gives millisecond precision in the device's default time zone, with fields
        // ordered from largest to smallest, so comparing two strings as text matches their time
        // order.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        this.time = dayTime.format(mCal.getTime());
    }

    public ChatContent(boolean isRecved, int type, String msg, String time){
        this.isRecved = isRecved;
        this.msg = msg;
        this.time = time;
        this.type = type;
    }

    public boolean isRecved() {
        return isRecved;
    }

    public void setRecved(boolean recved) {
        isRecved = recved;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    @Override
    public String toString() {
        // The image bytes are left out, so logs show only the text fields, type and direction.
        return "ChatContent{" +
                "msg='" + msg + '\'' +
                ", time='" + time + '\'' +
                ", type=" + type +
                ", isRecved=" + isRecved +
                '}';
    }
}
