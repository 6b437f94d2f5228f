package lbht.change.common;

/**
 * 变更状态（源单与变更单的 fxyz_changestatus）
 */
public enum BizChangeStatusEnum {
    /** 变更中：源单已生成变更单，变更单尚未生效 */
    CHANGING(new MultiLangEnumBridge("变更中", "BizChangeStatusEnum_1", "lbht-htbg-changemodel"), "B"),
    /** 已变更：变更单已生效 */
    CHANGED(new MultiLangEnumBridge("已变更", "BizChangeStatusEnum_2", "lbht-htbg-changemodel"), "C");

    private final MultiLangEnumBridge bridge;
    private final String value;

    BizChangeStatusEnum(MultiLangEnumBridge bridge, String value) {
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
