// Stand-in for the host platform's voucher check hook: bill id -> refusal message.
package kd.bos.ext.fi.ai;

import java.util.Map;

public interface IDapValidator {
    Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
