// Stand-in for the host platform's voucher write-back hook (bill id -> voucher).
package kd.bos.ext.fi.ai;

import java.util.Map;

public interface IDapWriteBackBatch {
    void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
