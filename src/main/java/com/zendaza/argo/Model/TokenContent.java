/*
 * Record of one token use: where it was used, the amount used, a token balance, and use and expiry
 * dates kept as GMT strings. The constructor sets all five, and each has its own getter and
 * setter.
 */
package com.zendaza.argo.Model;

public class TokenContent {

    /**
     * The dates are stored exactly as given; nothing here parses or checks them.
     */
    private String whereUseCode;
    private int useValue;
    private int tokenBalances;
    private String useDateGMT;
    private String expiryDateGMT;


    /**
     * Two ints and three strings sit in this order, so swapping useValue with tokenBalances, or
     * the two date strings, still compiles and goes unnoticed.
     */
    public TokenContent(String whereUseCode, int useValue, int tokenBalances, String useDateGMT, String expiryDateGMT) {
        this.whereUseCode = whereUseCode;
        this.useValue = useValue;
        this.tokenBalances = tokenBalances;
        this.useDateGMT = useDateGMT;
        this.expiryDateGMT = expiryDateGMT;
    }

    public String getUseDateGMT() {
        return useDateGMT;
    }

    public void setUseDateGMT(String useDateGMT) {
        this.useDateGMT = useDateGMT;
    }

    public int getUseValue() {
        return useValue;
    }

    public void setUseValue(int useValue) {
        this.useValue = useValue;
    }

    public String getWhereUseCode() {
        return whereUseCode;
    }

    public void setWhereUseCode(String whereUseCode) {
        this.whereUseCode = whereUseCode;
    }

    public String getExpiryDateGMT() {
        return expiryDateGMT;
    }

    public void setExpiryDateGMT(String expiryDateGMT) {
        this.expiryDateGMT = expiryDateGMT;
    }

    public int getTokenBalances() {
        return tokenBalances;
    }

    public void setTokenBalances(int tokenBalances) {
        this.tokenBalances = tokenBalances;
    }

    @Override
    public String toString() {
        // The fields are printed in a different order from the constructor arguments, starting
        // with the expiry date.
        return "TokenContent{" +
                "expiryDateGMT='" + expiryDateGMT + '\'' +
                ", whereUseCode='" + whereUseCode + '\'' +
                ", useValue=" + useValue +
                ", tokenBalances=" + tokenBalances +
                ", useDateGMT='" + useDateGMT + '\'' +
                '}';
    }
}
