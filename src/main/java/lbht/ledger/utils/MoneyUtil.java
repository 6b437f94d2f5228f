/*
 * Delegates the conversion unchanged, with no parsing or checks of its own.
 */
package lbht.ledger.utils;

/**
 * 金额转中文大写（台账模块入口，转换逻辑见 {@link lbht.basic.common.MoneyUtil}）
 */
public class MoneyUtil {

    public static String toChinese(String amount) {
        return lbht.basic.common.MoneyUtil.toChinese(amount);
    }
}
