/*
 * Runs bank payment and refund scenarios and reads back the stored payment requests, contracts,
 * contract parameters and bank bills to check how the amounts were posted. Each test runs its
 * scenario itself, so the tests do not share stored state in the test code.
 */
package lbht.contract.kqysh.draft.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Scenarios;
import standin.Store;

class CasPayBillSynContractImplTest {
    @Test
    void bankCancelpayReversesThePayOnRequestContractAndLedger() {
        Scenarios.run("scenarios/payment/cas-paybill.json");
        // After the cancel, the request's payment status is back to "0" and the contract's paid
        // total back to zero.
        assertEquals("0", Store.load("fxyz_paymentreq", 1310L).getString("fxyz_paymentstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.load("fxyz_conventionalcontract", 1301L).getBigDecimal("fxyz_sumamountpaid")));
        // The first payment-plan row of parameter 1302 shows 400 unpaid again.
        assertEquals(0, new BigDecimal("400").compareTo(Store.load("fxyz_contractparameter", 1302L)
                .getDynamicObjectCollection("fxyz_paymentinfor").get(0).getBigDecimal("fxyz_unpaidamount")));
        // the item with issuccess false changes nothing
        assertEquals("D", Store.load("cas_paybill", 1340L).getString("billstatus"));
    }

    @Test
    void bankRefundBillChangesOnlyTheBondFigures() {
        Scenarios.run("scenarios/payment/cas-refund-service.json");
        // Only the bond figures move: paid total 540 and 40 deposit not yet refunded, with the
        // request row's unpaid amount at zero.
        assertEquals(0, new BigDecimal("540").compareTo(Store.load("fxyz_conventionalcontract", 1401L).getBigDecimal("fxyz_sumamountpaid")));
        assertEquals(0, new BigDecimal("40").compareTo(Store.load("fxyz_conventionalcontract", 1401L).getBigDecimal("fxyz_unredeposit")));
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.load("fxyz_paymentreq", 1410L)
                .getDynamicObjectCollection("fxyz_entryentity").get(0).getBigDecimal("fxyz_unpaidamounts")));
    }

    @Test
    void partPaymentsAddUpAndAPlanRowNotYetLinkedIsPassedOver() {
        // The same scenario runs again, so this test reads its own results.
        Scenarios.run("scenarios/payment/cas-refund-service.json");
        // two part payments of one entry add up; another entry is still unpaid
        DynamicObject bond = Store.load("fxyz_paymentreq", 1420L);
        // The 60 is the sum of the two part payments on entry 0, and the status is "1" because
        // another entry is unpaid.
        assertEquals(0, new BigDecimal("60").compareTo(bond.getDynamicObjectCollection("fxyz_entryentity").get(0).getBigDecimal("fxyz_amountpaida")));
        assertEquals("1", bond.getString("fxyz_paymentstatus"));
        // a plan row not yet linked to a request is passed over
        assertEquals(0, new BigDecimal("100").compareTo(Store.load("fxyz_contractparameter", 1502L)
                .getDynamicObjectCollection("fxyz_paymentinfor").get(1).getBigDecimal("fxyz_paidamount")));
    }
}
