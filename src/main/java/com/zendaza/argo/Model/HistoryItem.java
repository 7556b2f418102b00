/*
 * Pairs a user profile with the time of the match, as a plain mutable holder with no checks on
 * either value.
 */
package com.zendaza.argo.Model;

public class HistoryItem {

    private UserInfo userInfo;
    private String matchingTime;

    public HistoryItem(UserInfo userInfo, String matchingTime) {
        this.userInfo = userInfo;
        this.matchingTime = matchingTime;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getMatchingTime() {
        return matchingTime;
    }

    public void setMatchingTime(String matchingTime) {
        this.matchingTime = matchingTime;
    }
}
