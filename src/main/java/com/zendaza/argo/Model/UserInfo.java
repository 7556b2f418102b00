/*
 * Holds a user's profile as strings and booleans filled through setters, with no validation on the
 * way in. A few getters transform on the way out: the country code is upper-cased, and the name
 * getters pass the stored name through Utils.parseProhibitedWords, then may shorten it or add an
 * app-type tag for team members. The static getDisplayCountryCode works without an instance and
 * turns a country code into an English country name.
 */
package com.zendaza.argo.Model;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Utils.Utils;

import java.util.Locale;

public class UserInfo {
    private String accountPauseStopDateGMT;
    private String userCallNumber;
    private String userName;
    private String birthYear;
    private String genderCode;
    private String countryCode;
    /**
     * Starts as an empty string rather than null, so getLanguageCode returns "" until a value is
     * set.
     */
    private String languageCode = "";
    private String likeItCount;
    private String timezone;
    private String userStatus;
    private String userType;
    private String userStatusModDateGMT;
    private String modDateGMT;
    private String email;
    private boolean phoneCertified = false;
    private boolean accountPause;
    private String reportCode;
    /**
     * Defaults: phoneCertified false, needThumbImg true and needProfileImg false, so a fresh
     * instance asks for a thumbnail but not a profile image.
     */
    private boolean needThumbImg = true;
    private boolean needProfileImg = false;
    private String appType;

    public String getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(String birthYear) {
        this.birthYear = birthYear;
    }

    public String getCountryCode() {
        // Case is changed only on read, so the stored value keeps its original case: "kr" is
        // returned as "KR", and null stays null.
        return (countryCode != null) ? countryCode.toUpperCase() : null;
    }


    /**
     * Builds a Locale with an empty language and the given region and returns that country's name
     * in US English, so "KR" gives "South Korea". The code "A0" is answered with an empty string
     * before any Locale is built.
     */
    public static String getDisplayCountryCode(String countryCode) {
        if("A0".equals(countryCode)) {
            return "";
        }
        final Locale locale = new Locale("", countryCode);

        return locale.getDisplayCountry(Locale.US);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLikeItCount() {
        return likeItCount;
    }

    public void setLikeItCount(String likeItCount) {
        this.likeItCount = likeItCount;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }

    public String getModDateGMT() {
        return modDateGMT;
    }

    public void setModDateGMT(String modDateGMT) {
        this.modDateGMT = modDateGMT;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    public String getUserName() {
        return Utils.parseProhibitedWords(userName);
    }

    /**
     * Keeps the first three characters of the filtered name and appends "*" when the name is
     * longer than three, so "abcdef" becomes "abc*". Names of three characters or fewer come back
     * whole. This relies on getUserName not returning null.
     */
    public String getLimitedLengthUserName() {
        String tUserName = getUserName();

        if(tUserName.length() > 3) {
            tUserName = tUserName.substring(0, 3) + "*";
        }

        return tUserName;
    }

    /**
     * Starts from the filtered name and adds a bracketed tag only when ArgoConstants.isArgoTeam
     * accepts ArgoConstants.MY_CALL_NUMBER; for everyone else it returns the same text as
     * getUserName.
     */
    public String getUserNameWithAppType() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(Utils.parseProhibitedWords(userName));

        if(ArgoConstants.isArgoTeam(ArgoConstants.MY_CALL_NUMBER)) {
            stringBuilder.append(" [");
            // The tag holds the first two characters of appType only when appType is longer than
            // two characters, so "android" gives "name [an]". A null, empty or two-character
            // appType leaves empty brackets, as in "name []".
            if (appType != null && !appType.isEmpty() && appType.length() > 2) {
                stringBuilder.append(appType, 0, 2);
            }
            stringBuilder.append("]");
        }

        return stringBuilder.toString();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public boolean isPhoneCertified() {
        return phoneCertified;
    }

    public void setPhoneCertified(boolean phoneCertified) {
        this.phoneCertified = phoneCertified;
    }

    public boolean getAccountPause() {
        return accountPause;
    }

    public void setAccountPause(boolean accountPause) {
        this.accountPause = accountPause;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getUserStatusModDateGMT() {
        return userStatusModDateGMT;
    }

    public void setUserStatusModDateGMT(String userStatusModDateGMT) {
        this.userStatusModDateGMT = userStatusModDateGMT;
    }

    public String getAccountPauseStopDateGMT() {
        return accountPauseStopDateGMT;
    }

    public void setAccountPauseStopDateGMT(String accountPauseStopDateGMT) {
        this.accountPauseStopDateGMT = accountPauseStopDateGMT;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean getNeedThumbImg() {
        return needThumbImg;
    }

    public void setNeedThumbImg(boolean needThumbImg) {
        this.needThumbImg = needThumbImg;
    }

    public boolean getNeedProfileImg() { return needProfileImg; }

    public void setNeedProfileImg(boolean needProfileImg) { this.needProfileImg = needProfileImg; }

    @Override
    public String toString() {
        // Only some fields are printed: email, phoneCertified, accountPause, reportCode and
        // appType are left out, and userName appears raw rather than filtered.
        return "UserInfo{" +
                "accountPauseStopDateGMT='" + accountPauseStopDateGMT + '\'' +
                ", userCallNumber='" + userCallNumber + '\'' +
                ", userName='" + userName + '\'' +
                ", birthYear='" + birthYear + '\'' +
                ", genderCode='" + genderCode + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", languageCode='" + languageCode + '\'' +
                ", likeItCount='" + likeItCount + '\'' +
                ", timezone='" + timezone + '\'' +
                ", userStatus='" + userStatus + '\'' +
                ", userType='" + userType + '\'' +
                ", userStatusModDateGMT='" + userStatusModDateGMT + '\'' +
                ", modDateGMT='" + modDateGMT + '\'' +
                ", needThumbImg='" + needThumbImg + '\'' +
                ", needProfileImg='" + needProfileImg + '\'' +
                '}';
    }
}
