/*
 * Mutable holder for seven values: a code and a result as strings, three int counts (token use
 * value, token balance, heart balance) and two date-time strings. Each has a plain getter and
 * setter, and nothing validates, converts or relates the values to each other. Until a setter
 * runs, the ints read 0 and the strings read null, so callers that build one field by field must
 * set every value they later read.
 */
package com.zendaza.argo.Model;

public class TokenHeartContent {
    private String whereUseCode;
    private int tokenUseValue;
    private int tokenBalances;
    private int heartBalances;
    private String result;
    private String useDateGMT;

    private String expiryDateGMT;

    public String getWhereUseCode() {
        return whereUseCode;
    }

    public void setWhereUseCode(String whereUseCode) {
        this.whereUseCode = whereUseCode;
    }

    public int getTokenUseValue() {
        return tokenUseValue;
    }

    public void setTokenUseValue(int tokenUseValue) {
        this.tokenUseValue = tokenUseValue;
    }

    public int getTokenBalances() {
        return tokenBalances;
    }

    public void setTokenBalances(int tokenBalances) {
        this.tokenBalances = tokenBalances;
    }

    public int getHeartBalances() {
        return heartBalances;
    }

    public void setHeartBalances(int heartBalances) {
        this.heartBalances = heartBalances;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getUseDateGMT() {
        return useDateGMT;
    }

    public void setUseDateGMT(String useDateGMT) {
        this.useDateGMT = useDateGMT;
    }

    public String getExpiryDateGMT() {
        return expiryDateGMT;
    }

    public void setExpiryDateGMT(String expiryDateGMT) {
        this.expiryDateGMT = expiryDateGMT;
    }

    @Override
    public String toString() {
        // The output begins with the label TokenContent, not the class name, so searches in logs
        // need that label. Null strings print as the word null.
        return "TokenContent{" +
                "whereUseCode=" + whereUseCode +
                ", tokenUseValue=" + tokenUseValue +
                ", tokenBalances=" + tokenBalances +
                ", heartBalances=" + heartBalances +
                ", result=" + result +
                ", useDateGMT='" + useDateGMT +
                ", expiryDateGMT=" + expiryDateGMT +
                '}';
    }
}
