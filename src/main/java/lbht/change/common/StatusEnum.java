/*
 * Maps bill statuses to the one-letter codes stored in billstatus, read through getValue.
 */
package lbht.change.common;

/**
 * 单据状态（billstatus）
 */
public enum StatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
