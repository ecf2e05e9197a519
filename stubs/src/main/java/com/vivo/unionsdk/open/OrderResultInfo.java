// Stand-in for the vivo Union SDK (not served here): a vivo order and the game's own order number.
package com.vivo.unionsdk.open;

public class OrderResultInfo {
    private final String transNo;
    private final String cpOrderNumber;

    public OrderResultInfo(String transNo, String cpOrderNumber) {
        this.transNo = transNo;
        this.cpOrderNumber = cpOrderNumber;
    }

    public String getTransNo() { return transNo; }

    public String getCpOrderNumber() { return cpOrderNumber; }

    @Override
    public String toString() { return "OrderResultInfo{transNo=" + transNo + ", cpOrderNumber=" + cpOrderNumber + "}"; }
}
