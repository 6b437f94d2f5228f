/*
 * Maps each change status to the one-letter code stored in the bills; getValue returns that code.
 */
package lbht.change.common;

/**
 * 变更状态（源单与变更单的 fxyz_changestatus）
 */
public enum BizChangeStatusEnum {
    /** 变更中：源单已生成变更单，变更单尚未生效 */
    CHANGING("B"),
    /** 已变更：变更单已生效 */
    CHANGED("C");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
