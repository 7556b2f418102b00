package com.zendaza.argo.Model;

public class ProfileSearchItem {

    private byte[] userImage;
    private UserInfo userInfo;

    /**
     * The byte array is stored by reference, so later changes to the caller's array show up
     * through getUserImage.
     */
    public ProfileSearchItem(byte[] userImage, UserInfo userInfo) {
        this.userImage = userImage;
        this.userInfo = userInfo;
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
