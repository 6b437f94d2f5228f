/*
 * Runs ledger, bank bill and payee registration operations and reads the stored records back to
 * check posted amounts and statuses. Most tests call Operations.run with given ids and then
 * compare row amounts as plain strings through row. One test instead searches the printed trace of
 * a scenario run.
 */
package lbht.contract.kqysh.draft.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Operations;
import standin.Scenarios;
import standin.Store;

class CashPaymentOperationsTest {
    private static String row(String entity, long id, String entry, int row, String field) {
        // stripTrailingZeros turns 200.00 into 2E+2, and toPlainString gives back "200", so
        // expected values need neither scale nor exponent.
        return Store.load(entity, id).getDynamicObjectCollection(entry).get(row).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void ledgerUnauditRemovesTheRowAuditAppended() {
        Scenarios.load("scenarios/payment/colpay-ledger.json");
        Operations.run("fxyz_colpayledger", "audit", new Object[] {1210L}, OperateOption.create());
        // The audit appends row 1 with 200 receivable. After unaudit, fxyz_pick has one row left
        // and row 0 is at 80.
        assertEquals("200", row("fxyz_conventionalcontract", 1201L, "fxyz_qualitystaentry", 1, "fxyz_amountreceivable"));
        Operations.run("fxyz_colpayledger", "unaudit", new Object[] {1210L}, OperateOption.create());
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1201L);
        assertEquals(1, contract.getDynamicObjectCollection("fxyz_pick").size());
        assertEquals("80", row("fxyz_conventionalcontract", 1201L, "fxyz_qualitystaentry", 0, "fxyz_amountreceivable"));
    }

    @Test
    void payRefundAndDepositPostToRequestsContractAndLedger() {
        String out = Scenarios.run("scenarios/payment/cas-paybill.json");
        // The trace must show a second bond refund refused as already returned.
        assertTrue(out.contains("failed 保证金已退回，无需再次操作"));
        assertEquals("2", Store.load("fxyz_paymentreq", 1320L).getString("fxyz_paymentstatus"));
        assertEquals("100", row("fxyz_conventionalcontract", 1301L, "fxyz_qualitystaentry", 0, "fxyz_refundamount"));
        // Bill 1340's margin status is "1" and the other bill 1380 stays "D".
        assertEquals("1", Store.load("cas_paybill", 1340L).getString("kq_marginstatus"));
        assertEquals("40", row("fxyz_contractparameter", 1302L, "fxyz_depositentry", 0, "fxyz_paymentamount"));
        assertEquals("30", row("fxyz_payeereg", 1370L, "fxyz_entryentity", 0, "fxyz_refundamount"));
        assertEquals("D", Store.load("cas_paybill", 1380L).getString("billstatus"));
    }

    @Test
    void payOfARequestMovesPaidAmountsAndPeriod() {
        Scenarios.load("scenarios/payment/cas-paybill.json");
        Operations.run("cas_paybill", "pay", new Object[] {1330L}, OperateOption.create());
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1301L);
        // A paid share of 0.4 and 400 paid on the first plan row, with the request's status at
        // "2".
        assertEquals(0, new BigDecimal("0.4").compareTo(contract.getBigDecimal("fxyz_paidproportion")));
        assertEquals("B", contract.getString("fxyz_status"));
        assertEquals("2026-04-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(contract.getDate("fxyz_fksqdaterangestart")));
        assertEquals("400", row("fxyz_contractparameter", 1302L, "fxyz_paymentinfor", 0, "fxyz_paidamount"));
        assertEquals("2", Store.load("fxyz_paymentreq", 1310L).getString("fxyz_paymentstatus"));
    }

    @Test
    void registrationReturnsAddUpAndATransferWithoutItsSourceSaves() {
        Scenarios.load("scenarios/payeereg/transfer-and-return.json");
        // Audit posts 60 returned onto the contract's pick row, and unaudit leaves 10 returned on
        // the parameter's deposit row.
        Operations.run("fxyz_payeereg", "audit", new Object[] {1920L}, null);
        assertEquals("60", row("fxyz_conventionalcontract", 1901L, "fxyz_pick", 0, "fxyz_returnedamount"));
        Operations.run("fxyz_payeereg", "unaudit", new Object[] {1920L}, null);
        assertEquals("10", row("fxyz_contractparameter", 1902L, "fxyz_depositentry", 0, "fxyz_returnedamount"));
        // Saving registration 1930 must succeed.
        assertTrue(Operations.run("fxyz_payeereg", "save", new Object[] {1930L}, null).isSuccess());
    }

    @Test
    void refundAndDepositWithoutAnAuditedParameterPostEachRowToItsRequestRow() {
        Scenarios.load("scenarios/payment/refund-bond.json");
        assertTrue(Operations.run("cas_paybill", "refundbond", new Object[] {1630L}, null).isSuccess());
        // The refund posts 30 paid to request row 0 and 50 refunded on the contract.
        assertEquals("30", row("fxyz_paymentreq", 1610L, "fxyz_entryentity", 0, "fxyz_amountpaida"));
        assertEquals("50", row("fxyz_conventionalcontract", 1601L, "fxyz_qualitystaentry", 0, "fxyz_refundamount"));
        assertTrue(Operations.run("cas_paybill", "deposit", new Object[] {1640L}, null).isSuccess());
    }
}
