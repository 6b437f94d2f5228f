/*
 * Saves two vouchers in one call and checks that each invoice record gets its own voucher's id,
 * number and booked date as account date, while its business date stays as the scenario set it.
 */
package lbht.contract.kqysh.draft.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Operations;
import standin.Scenarios;
import standin.Store;

class VoucherOperationsTest {
    @Test
    void voucherSavePostsEachVouchersOwnInvoicesWithBookedDateAsAccountDate() {
        Scenarios.load("scenarios/payment/voucher.json");
        // Both vouchers go through a single save, so the invoices must not pick up the wrong
        // voucher of the batch.
        Operations.run("gl_voucher", "save", new Object[] {1401L, 1402L}, OperateOption.create());
        DynamicObject first = Store.load("standin_invoice", 1480L);
        assertEquals("1401", first.getString("vouchid"));
        assertEquals("2026-12-15 00:00:00", first.getString("accountdate"));
        assertEquals("2026-12-01 00:00:00", first.getString("businessdate"));
        // The second invoice must carry the second voucher's number, not the first's.
        assertEquals("PZ-002", Store.load("standin_invoice", 1481L).getString("vouchno"));
    }
}
