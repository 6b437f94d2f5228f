/*
 * Turns a decimal amount string into Chinese capital money text. toChinese rounds the amount and
 * splits it into yuan, jiao and fen, then integerToChinese spells the yuan digits in groups of
 * four, putting 万, 亿 or 万亿 after each non-empty group above the lowest.
 */
package lbht.basic.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * 金额转中文大写
 */
public class MoneyUtil {

    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    /** 组内单位：个、拾、佰、仟 */
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    /** 四位一组的组单位：元、万、亿、万亿 */
    private static final String[] GROUPS = {"", "万", "亿", "万亿"};

    /**
     * An amount string to Chinese capital money text, rounded to the fen (2 decimals, half up).
     * "1234.56" gives "壹仟贰佰叁拾肆元伍角陆分", "1005" gives "壹仟零伍元整", "0.5" gives "伍角整".
     * A negative amount starts with "负". A blank amount gives "".
     */
    public static String toChinese(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return "";
        }
        // Rounding comes first, so "0.005" becomes 0.01 and is written "壹分"; a non-numeric string
        // throws NumberFormatException here.
        BigDecimal money = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        StringBuilder sb = new StringBuilder();
        if (money.signum() < 0) {
            sb.append("负");
            money = money.negate();
        }
        if (money.signum() == 0) {
            return "零元整";
        }
        BigInteger yuan = money.toBigInteger();
        // The fraction left after the whole yuan, times 100: 1234.56 leaves 0.56, so cents is 56,
        // jiao 5 and fen 6.
        int cents = money.subtract(new BigDecimal(yuan)).movePointRight(2).intValue();
        int jiao = cents / 10;
        int fen = cents % 10;

        boolean hasYuan = yuan.signum() > 0;
        if (hasYuan) {
            sb.append(integerToChinese(yuan.toString())).append("元");
        }
        if (jiao == 0 && fen == 0) {
            sb.append("整");
            return sb.toString();
        }
        if (jiao != 0) {
            sb.append(DIGITS[jiao]).append("角");
        } else if (hasYuan) {
            sb.append("零");
        }
        if (fen != 0) {
            sb.append(DIGITS[fen]).append("分");
        } else {
            sb.append("整");
        }
        return sb.toString();
    }

    /**
     * Reads the digits left to right. pos counts from the rightmost digit, so pos % 4 picks 拾/佰/仟
     * and pos / 4 picks the group. A run of zeros becomes a single 零, written only when a nonzero
     * digit follows: "10005" gives "壹万零伍".
     */
    private static String integerToChinese(String digits) {
        StringBuilder sb = new StringBuilder();
        int len = digits.length();
        boolean zeroPending = false;
        boolean groupHasDigit = false;
        for (int i = 0; i < len; i++) {
            int d = digits.charAt(i) - '0';
            int pos = len - 1 - i;
            if (d == 0) {
                zeroPending = sb.length() > 0;
            } else {
                if (zeroPending) {
                    sb.append(DIGITS[0]);
                    zeroPending = false;
                }
                sb.append(DIGITS[d]).append(UNITS[pos % 4]);
                groupHasDigit = true;
            }
            if (pos % 4 == 0) {
                if (groupHasDigit && pos / 4 > 0) {
                    sb.append(GROUPS[Math.min(pos / 4, GROUPS.length - 1)]);
                }
                groupHasDigit = false;
            }
        }
        return sb.toString();
    }
}
