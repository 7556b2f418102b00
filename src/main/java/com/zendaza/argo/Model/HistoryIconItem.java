/*
 * Entry for a history icon: a call number, a matching time, a gender code, and an image hash key.
 * The key starts at NO_HASH_KEY (-1) and keeps that value until setImageHashKey assigns a real
 * one.
 */
package com.zendaza.argo.Model;

public class HistoryIconItem {

    private String userCallNumber;
    private int imageHashKey;
    private String matchingTime;
    private String genderCode;
    /**
     * The marker is private, so outside code sees only the raw -1 from getImageHashKey and has to
     * compare against that number.
     */
    private final static int NO_HASH_KEY = -1;


    public HistoryIconItem(String userCallNumber, String matchingTime, String genderCode) {
        this.userCallNumber = userCallNumber;
        // Every new item starts without an image key, whatever the other arguments are.
        this.imageHashKey = NO_HASH_KEY;
        this.matchingTime = matchingTime;
        this.genderCode = genderCode;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    public int getImageHashKey() {
        return imageHashKey;
    }

    public void setImageHashKey(int imageHashKey) {
        this.imageHashKey = imageHashKey;
    }

    public String getMatchingTime() {
        return matchingTime;
    }

    public void setMatchingTime(String matchingTime) {
        this.matchingTime = matchingTime;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }
}
