package com.zendaza.argo.Others;

/**
 * Messages the main screen hands to its pages through FragmentLifeCycle.onMessage. Most carry
 * "userCallNumber" in the extras; UPDATE_RECOMMEND_VIDEO_MENU carries "visible" (a View visibility).
 */
public enum FragmentMessage {
    ADD_USER,
    REMOVE_USER,
    CHANGE_MY_PROFILE,
    REFRESH_STATUS,
    REFRESH,
    REFRESH_PROFILE,
    CUTOUT,
    UPDATE_RECOMMEND_VIDEO_MENU,
    START_CHAT,
    CLOSE_CHAT,
    REMOVE_CHAT,
    OPEN_CHAT,
    CHANGE_CALL
}
