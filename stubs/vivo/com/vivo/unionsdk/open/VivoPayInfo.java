/*
 * Stand-in for the vivo union SDK (sign-in and billing), which no registry serves: only the members
 * that the app calls, so that it builds and runs without the SDK. Not the SDK itself.
 */
package com.vivo.unionsdk.open;

/**
 * build() returns the builder's single instance, not a copy, so a setter called after build()
 * still changes that object; toString leaves out vivoSignature.
 */
public class VivoPayInfo {
    public String appId;
    public String cpOrderNo;
    public String notifyUrl;
    public String orderAmount;
    public String productDesc;
    public String productName;
    public String vivoSignature;
    public String extUid;

    @Override
    public String toString() {
        return "VivoPayInfo{appId=" + appId + ", cpOrderNo=" + cpOrderNo + ", notifyUrl=" + notifyUrl
                + ", orderAmount=" + orderAmount + ", productName=" + productName + ", productDesc=" + productDesc
                + ", extUid=" + extUid + "}";
    }

    public static class Builder {
        private final VivoPayInfo info = new VivoPayInfo();

        public Builder setAppId(String appId) {
            info.appId = appId;
            return this;
        }

        public Builder setCpOrderNo(String cpOrderNo) {
            info.cpOrderNo = cpOrderNo;
            return this;
        }

        public Builder setNotifyUrl(String notifyUrl) {
            info.notifyUrl = notifyUrl;
            return this;
        }

        public Builder setOrderAmount(String orderAmount) {
            info.orderAmount = orderAmount;
            return this;
        }

        public Builder setProductDesc(String productDesc) {
            info.productDesc = productDesc;
            return this;
        }

        public Builder setProductName(String productName) {
            info.productName = productName;
            return this;
        }

        public Builder setVivoSignature(String vivoSignature) {
            info.vivoSignature = vivoSignature;
            return this;
        }

        public Builder setExtUid(String extUid) {
            info.extUid = extUid;
            return this;
        }

        public VivoPayInfo build() {
            return info;
        }
    }
}
