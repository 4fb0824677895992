// Stand-in for Xiaomi's game center SDK (billing is not rebuilt): the order that miUniPay takes.
package com.xiaomi.gamecenter.sdk.entry;

/**
 * A plain holder for one order: each setter stores feeValue, purchaseName, cpOrderId, productCode,
 * quantity or cpUserInfo, and the matching getter returns it unchanged, with no checks.
 */
public class MiBuyInfo {

    private int feeValue;
    private String purchaseName;
    private String cpOrderId;
    private String productCode;
    private int quantity;
    private String cpUserInfo;

    public int getFeeValue() {
        return feeValue;
    }

    public void setFeeValue(int feeValue) {
        this.feeValue = feeValue;
    }

    public String getPurchaseName() {
        return purchaseName;
    }

    public void setPurchaseName(String purchaseName) {
        this.purchaseName = purchaseName;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getCpUserInfo() {
        return cpUserInfo;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }
}
