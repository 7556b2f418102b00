/*
 * Row data for a user list. It holds an image byte array, the FriendItem the row came from, a
 * display name and country code copied from that item's friend user when the row is built, a clock
 * text and an image hash key. The name is filtered again on read.
 */
package com.zendaza.argo.Model;

import com.zendaza.argo.Utils.Utils;

public class UserListItem {
    private static final int NO_HASH_KEY = -1;

    private String userName = "";
    private String countryCode = "KR";
    private byte[] userImage;
    private FriendItem friendItem;
    private String clockText;
    private int imageHashKey;

    /**
     * friendItem must be non-null because it is dereferenced at once. The image hash key starts at
     * -1 until a caller sets one.
     */
    public UserListItem(byte[] image, FriendItem friendItem) {
        this.userImage = image;
        this.friendItem = friendItem;
        // The name and country are copied only here, so later changes to the friend user, or a new
        // item set through setFriendItem, do not update them. When there is no friend user, the
        // defaults "" and "KR" remain.
        if (this.friendItem.getFriendUser() != null) {
            this.userName = friendItem.getFriendUser().getUserNameWithAppType();
            this.countryCode = friendItem.getFriendUser().getCountryCode();
        }
        imageHashKey = NO_HASH_KEY;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public void setUserImage(byte[] image) {
        this.userImage = image;
    }

    public String getUserName() {
        return Utils.parseProhibitedWords(userName);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public FriendItem getFriendItem() {
        return friendItem;
    }

    public void setFriendItem(FriendItem friendItem) {
        this.friendItem = friendItem;
    }

    public String getClockText() {
        return clockText;
    }

    public void setClockText(String clockText) {
        this.clockText = clockText;
    }

    public int getImageHashKey() {
        return imageHashKey;
    }

    public void setImageHashKey(int imageHashKey) {
        this.imageHashKey = imageHashKey;
    }
}
