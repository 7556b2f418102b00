package com.zendaza.argo.Model;

/**
 * One row of a single-choice radio list: the label, the value handed back on confirm, and
 * whether the row is locked.
 */
public class CustomRadioItem {
    private String desc;
    private String value;
    private boolean lock;

    public CustomRadioItem(String desc, String value, boolean lock) {
        this.desc = desc;
        this.value = value;
        this.lock = lock;
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
