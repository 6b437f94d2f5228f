package lbht.change.common;

/**
 * 变更状态（源单与变更单的 fxyz_changestatus）
 */
public enum BizChangeStatusEnum {
    /** 未变更 */
    UNCHANGED(new MultiLangEnumBridge("未变更", "BizChangeStatusEnum_0", "lbht-htbg-changemodel"), "A"),
    /** 变更中：源单已生成变更单，变更单尚未生效 */
    CHANGING(new MultiLangEnumBridge("变更中", "BizChangeStatusEnum_1", "lbht-htbg-changemodel"), "B"),
    /** 已变更：变更单已生效 */
    CHANGED(new MultiLangEnumBridge("已变更", "BizChangeStatusEnum_2", "lbht-htbg-changemodel"), "C"),
    /** 已作废：变更单不再参与变更，列表与校验都不再计入 */
    DISCARDED(new MultiLangEnumBridge("已作废", "BizChangeStatusEnum_3", "lbht-htbg-changemodel"), "D");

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
