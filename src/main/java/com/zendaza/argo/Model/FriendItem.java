/*
 * Friend entry that links a call number to a relation status, a status code, the date of the last
 * relation change, an optional user profile and an alarm flag. The getters for the status code,
 * the date and the alarm replace null with a default and store it, so callers never get null for
 * those three.
 */
package com.zendaza.argo.Model;

public class FriendItem {

    private String friendUserCallNumber;
    private String friendStatusCode;
    private int relationStatus;
    private String modDateGMT; // Relation 상태가 바뀐 날짜
    private UserInfo user;
    /**
     * The alarm is a string flag that defaults to "true", and getAlarm restores "true" after a
     * null is set.
     */
    private String alarm = "true";

    public FriendItem(){
    }

    public UserInfo getFriendUser() {
        return user;
    }

    public void setFriendUser(UserInfo user) {
        this.user = user;
    }

    public String getFriendUserCallNumber() {
        return friendUserCallNumber;
    }

    public void setFriendUserCallNumber(String friendUserCallNumber) {
        this.friendUserCallNumber = friendUserCallNumber;
    }

    public String getFriendStatusCode() {
        // The empty string is written back into the field, so every later read, toString included,
        // sees "" rather than null.
        if ( friendStatusCode == null ) friendStatusCode = "";
        return friendStatusCode;
    }

    public void setFriendStatusCode(String friendStatusCode) {
        this.friendStatusCode = friendStatusCode;
    }

    public String getAlarm() {
        if ( alarm == null ) alarm = "true";
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public int getRelationStatus() {
        return relationStatus;
    }

    public void setRelationStatus(int relationStatus) {
        this.relationStatus = relationStatus;
    }

    public String getModDateGMT() {
        if ( modDateGMT == null ) modDateGMT = "";
        return modDateGMT;
    }

    public void setModDateGMT(String modDateGMT) {
        this.modDateGMT = modDateGMT;
    }

    @Override
    public String toString() {
        // toString reads the fields directly, so a null status code or date prints as "null" until
        // its getter has been called once.
        return "FriendItem{" +
                " friendUserCallNumber=" + friendUserCallNumber +
                " friendStatusCode=" + friendStatusCode +
                " relationStatus=" + relationStatus +
                ", modDateGMT=" + modDateGMT +
                ", user=" + user +
                '}';
    }
}
