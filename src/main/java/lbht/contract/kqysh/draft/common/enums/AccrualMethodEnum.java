/*
 * Lists the accrual frequencies month, quarter and year, each pairing a localized label with a
 * lowercase code; getName() reads the label through the bridge, while the static getName(value)
 * scans the constants for a matching code.
 */
package lbht.contract.kqysh.draft.common.enums;

import lbht.change.common.MultiLangEnumBridge;

/**
 * 预提方法
 * 
 */
public enum AccrualMethodEnum {
	MONTH(new MultiLangEnumBridge("月", "FrequencyEnum_0", "lbht-kqysh-common"), "month"),
	SEASON(new MultiLangEnumBridge("季", "FrequencyEnum_1", "lbht-kqysh-common"), "quarter"),
	YEAR(new MultiLangEnumBridge("年", "FrequencyEnum_2", "lbht-kqysh-common"), "year");

	private MultiLangEnumBridge bridge;
	private String value;
	// 定义状态枚举构造函数

	private AccrualMethodEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return this.bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}

	// 定义一个根据value获取name的方法
	public static String getName(String value) {
		for (AccrualMethodEnum status : AccrualMethodEnum.values()) {
			if (status.getValue().equals(value)) {
				return status.bridge.loadKDString();
			}
		}
		// No match, including a null value, returns null; e.g. "quarter" yields the SEASON label.
		return null;
	}
}
