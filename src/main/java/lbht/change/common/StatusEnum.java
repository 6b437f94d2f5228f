package lbht.change.common;

/**
 * 单据状态（billstatus）
 */
public enum StatusEnum {
    /** 暂存 */
    SAVE(new MultiLangEnumBridge("暂存", "StatusEnum_0", "lbht-htbg-changemodel"), "A"),
    /** 已审核 */
    AUDIT(new MultiLangEnumBridge("已审核", "StatusEnum_2", "lbht-htbg-changemodel"), "C");

    private final MultiLangEnumBridge bridge;
    private final String value;

    StatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
