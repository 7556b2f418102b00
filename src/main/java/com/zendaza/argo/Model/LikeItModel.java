/*
 * Data holder for a sender, a receiver and the count of likes between them.
 */
package com.zendaza.argo.Model;

/**
 * How many "like it"s sender has given receiver.
 */
public class LikeItModel {
    private String sender;
    private String receiver;
    /**
     * Boxed, so it is null until set, and unboxing it then throws NullPointerException.
     */
    private Integer likeItCount;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Integer getLikeItCount() {
        return likeItCount;
    }

    public void setLikeItCount(Integer likeItCount) {
        this.likeItCount = likeItCount;
    }
}
