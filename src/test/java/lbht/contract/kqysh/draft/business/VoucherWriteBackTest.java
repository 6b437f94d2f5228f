/*
 * Checks that creating vouchers writes status "A" and the voucher id onto the source bills, and
 * that deleting them sets status "B" and clears the voucher link on the accrual.
 */
package lbht.contract.kqysh.draft.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Scenarios;
import standin.Store;

class VoucherWriteBackTest {
    @Test
    void createWritesStatusAndVoucherIdAndDeleteClearsThem() {
        String out = Scenarios.run("scenarios/payment/voucher.json");
        // The two fragments need only both occur in the output, not next to each other; 1402 and
        // 1403 are the voucher ids expected on the two bills.
        assertEquals(true, out.contains("\"fxyz_voucherstatus\":\"A\",\"fxyz_invoiceentry\"") && out.contains("\"fxyz_gl_voucher\":1402"));
        assertEquals(true, out.contains("\"fxyz_voucherstatus\":\"A\",\"fxyz_gl_voucher\":1403"));
        DynamicObject accrual = Store.load("fxyz_accrual", 1450L);
        assertEquals("B", accrual.getString("fxyz_voucherstatus"));
        assertNull(accrual.get("fxyz_gl_voucher"));
        assertEquals("B", Store.load("fxyz_paymentreq", 1420L).getString("fxyz_voucherstatus"));
    }
}
