/*
 * Drives payment requests through submit, audit and unaudit and checks what each step writes to
 * the loan bill, the accrual, the contract ledger and the contract. A further test runs a scenario
 * of failing submits and looks for each refusal in the printed output. Amounts are compared as
 * plain strings after dropping trailing zeros, so a stored 600.00 reads as "600".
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

class PaymentOperationsTest {
    private static void run(String op) {
        // Fails the test at once if the step is refused, so later assertions never run on a
        // half-processed bill.
        assertTrue(Operations.run("fxyz_paymentreq", op, new Object[] {1010L}, OperateOption.create()).isSuccess());
    }

    private static String amount(String entity, long id, String field) {
        // For 600.00, stripTrailingZeros gives 6E+2. toPlainString turns that back into "600",
        // where toString would print "6E+2". A null field throws NullPointerException here.
        return Store.load(entity, id).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void submitAuditAndUnauditMoveLoanAccrualLedgerAndContract() {
        Scenarios.load("scenarios/payment/payment-request-flow.json");
        run("submit");
        DynamicObject bill = Store.load("fxyz_paymentreq", 1010L);
        // BigDecimal.equals is scale-sensitive, so the reversal amount must be stored with exactly
        // two decimals: 265.49.
        assertEquals(new BigDecimal("265.49"), bill.getDynamicObjectCollection("fxyz_writeoff").get(0).getBigDecimal("fxyz_reversalamount"));
        assertTrue(bill.getBoolean("fxyz_doesitexist"));
        // After submit the loan's balance is fully taken by the reversal, leaving 0.
        assertEquals("0", amount("er_dailyloanbill", 1020L, "balanceamount"));
        assertEquals("B", Store.load("fxyz_contractparameter", 1002L).getDynamicObjectCollection("fxyz_paymentinfor").get(0).getString("fxyz_paystatus"));
        run("audit");
        assertEquals("600", amount("fxyz_conventionalcontract", 1001L, "fxyz_sumamountpaid"));
        assertEquals("C", Store.load("fxyz_accrual", 1030L).getString("fxyz_writeoffstatus"));
        assertEquals("I", Store.load("er_dailyloanbill", 1020L).getString("billstatus"));
        assertEquals("1", Store.load("fxyz_paymentreq", 1010L).getString("fxyz_paymentstatus"));
        run("unaudit");
        // requested 200 - paid 350 - deduction 30, then the loan reversal gives back 250
        assertEquals("70", amount("fxyz_conventionalcontract", 1001L, "fxyz_unpaidamount"));
        // The unaudit takes the contract's paid sum back from 600 to 100.
        assertEquals("100", amount("fxyz_conventionalcontract", 1001L, "fxyz_sumamountpaid"));
    }

    @Test
    void auditOnAZeroContractTotalAndUnpaidMovesFromTheContractsOwnFigure() {
        Scenarios.load("scenarios/payment/contract-pay-sync.json");
        assertTrue(Operations.run("fxyz_paymentreq", "audit", new Object[] {1510L}, null).isSuccess());
        assertEquals("100", amount("fxyz_conventionalcontract", 1501L, "fxyz_sumamountpaid"));
        // No success check: only the unpaid figure that audit and unaudit of 1520 leave is tested.
        Operations.run("fxyz_paymentreq", "audit", new Object[] {1520L}, null);
        assertEquals("540", amount("fxyz_conventionalcontract", 1501L, "fxyz_unpaidamount"));
        Operations.run("fxyz_paymentreq", "unaudit", new Object[] {1520L}, null);
        // The unaudit of 1520 moves unpaid from 540 back to 500, a difference of 40, starting from
        // the contract's stored figure.
        assertEquals("500", amount("fxyz_conventionalcontract", 1501L, "fxyz_unpaidamount"));
    }

    @Test
    void submitChecksRefuseWithTheirMessages() {
        String out = Scenarios.run("scenarios/payment/payment-request-checks.json");
        assertTrue(out.contains("failed 预算科目分摊分录中”办公费“的预算科目超预算"));
        assertTrue(out.contains("failed 请填写业务类型"), "an excess of 0.09 passes the allocation cap");
        // An excess of 0.10, one cent more than the one that passed, is refused with its amount
        // shown.
        assertTrue(out.contains("超额：0.10元"));
        // The refusal must come from the second bill of a batch, so every bill is checked, not
        // just the first.
        assertTrue(out.contains("超出发票金额:60.00"), "the second bill of a batch is checked");
        assertTrue(out.contains("failed 冲销权责计提分录中存在重复的冲销单号"));
        assertTrue(out.contains("failed 冲借款分录中“冲销金额”合计值"));
        assertTrue(out.contains("failed 标的物明细分录“变更后申请金额（含税）”小于"));
        assertTrue(out.contains("failed 变更后截止当年预算科目分摊总额不能小于"));
    }
}
