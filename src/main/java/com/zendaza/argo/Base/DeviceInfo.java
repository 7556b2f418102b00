/*
 * A lazily created, synchronized singleton that keeps one IMEI string in memory; it stays null
 * until setImei is called.
 */
package com.zendaza.argo.Base;

public class DeviceInfo {
    private static DeviceInfo instance;

    public String getImei() {
        return myImei;
    }

    public void setImei(String imei) {
        this.myImei = imei;
    }

    private String myImei;

    public static synchronized DeviceInfo getInstance() {
        if (null == instance) {
          instance = new DeviceInfo();
        }
        return instance;
      }
  }
