/*
 * Holds one payment request as sent by the page, exposed read-only through getters.
 */
package com.jallafen.vivoh5.entity;

/**
 * 页面传来的支付参数，money 以分为单位。
 */
public class PayEntity {
    private String serverName;
    /**
     * In the test, money 600 reaches the order server as Amount 6.0 and vivo billing as
     * orderAmount 600.
     */
    private int money;
    private String gorder;
    private String roleName;
    private String productDesc;
    private String notifyUrl;
    private String productName;
    private String extension;

    public String getServerName() {
        return serverName;
    }

    public int getMoney() {
        return money;
    }

    public String getGorder() {
        return gorder;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getProductName() {
        return productName;
    }

    public String getExtension() {
        return extension;
    }
}
