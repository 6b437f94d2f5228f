/*
 * Checks the loan offsetting on a payment request through the printed trace of one scenario, which
 * @BeforeAll runs once for the whole class. The first six tests only search that shared string for
 * fragments, so they depend on the trace and not on each other's order. The last test reloads the
 * scenario and drives a bill form directly, because it needs two loan rows deleted in one call.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Forms;
import standin.Scenarios;

/** Loans offset on a payment request: the loan dialog, the reversal amounts and their undoing. */
class LoanReversalFormTest {
    static String out;

    @BeforeAll
    static void run() {
        out = Scenarios.run("scenarios/payment/loan-reversal.json");
    }

    /**
     * The missing fragment itself is the assertion message, so a failure names exactly which part
     * of the trace is absent.
     */
    private static void has(String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part);
        }
    }

    @Test
    void theDialogListsOnlyTheCounterpartysLoans() {
        has("params={\"XDF\":3001,\"dept\":11,\"costcompany\":10,\"org\":10}",
                "dialog fxyz_offsettingloan {\"fxyz_entryentity\":[{\"fxyz_billno\":\"JK-001\"");
        // The second loan must appear nowhere in the trace, dialog or rows.
        assertTrue(!out.contains("JK-002"));
    }

    @Test
    void aPickedLoanIsReversedOnceAndOnlyOnce() {
        // The payable follows from the row amounts: 1130 requested − 30 deducted − 500 loan
        // reversed = 600. Amount paid and unpaid move by the same 500.
        has("opener fxyz_entryentity = [{\"seq\":1,\"fxyz_otherside\":3001,\"fxyz_taxrate\":5001,\"fxyz_reqamount\":1130,"
                + "\"fxyz_deductionamount\":30,\"fxyz_taxdeductiontax\":0,\"fxyz_loanreversalamount\":500,\"fxyz_amountpaida\":500,"
                + "\"fxyz_amountpayablea\":600,\"fxyz_unpaidamounts\":600,\"fxyz_amountpayableaunrax\":530.9735",
                "tip: 所选借款单已存在，无需重复添加！");
    }

    @Test
    void thePayableIsSpreadOverTheLoanBalances() {
        // These keys must sit next to each other in this order, because contains matches the exact
        // substring.
        has("\"fxyz_aftercurrloan\":200,\"fxyz_accloanamount\":300,\"fxyz_loanno\":\"JK-001\"");
    }

    @Test
    void changingTheCounterpartyDropsOrRetakesTheLoan() {
        // After the counterparty changes to 3002 the loan no longer applies. The reversal drops to
        // 0 and the payable goes back to 1130 − 30 = 1100.
        has("\"fxyz_otherside\":3002,\"fxyz_taxrate\":5001,\"fxyz_reqamount\":1130,\"fxyz_deductionamount\":30,"
                + "\"fxyz_taxdeductiontax\":0,\"fxyz_loanreversalamount\":0,\"fxyz_amountpaida\":0,\"fxyz_amountpayablea\":1100",
                "\"fxyz_aftercurrloan\":200,\"fxyz_accloanamount\":0,");
    }

    @Test
    void deletingTheLoanRowGivesTheAmountsBack() {
        has("\"fxyz_loanreversalamount\":0,\"fxyz_amountpaida\":0,\"fxyz_amountpayablea\":1100,\"fxyz_unpaidamounts\":1100,"
                + "\"fxyz_amountpayableaunrax\":973.4514", "tip: 请填写明细往来户");
    }

    @Test
    void aLaterLoanOfAnotherPayeeKeepsTheReversalJustTaken() {
        // Only the trace from the step 17 marker onward is searched; if the marker were missing,
        // indexOf would give -1 and substring would throw.
        assertTrue(out.substring(out.indexOf("== step 17")).contains(
                "\"fxyz_loanreversalamount\":500,\"fxyz_amountpaida\":500,\"fxyz_amountpayablea\":600"));
    }

    @Test
    void deletingSeveralLoanRowsGivesEachAmountBack() {
        // The scenario is loaded again rather than reusing out, so this form starts from the
        // stored bill and not from the state the run left.
        Scenarios.load("scenarios/payment/loan-reversal.json");
        FormView form = Forms.openBill("fxyz_paymentreq", 1405L, new HashMap<String, Object>());
        form.getModel().deleteEntryRows("fxyz_loanreversalentry", new int[] {0, 1});
        DynamicObject row = form.getModel().getEntryEntity("fxyz_entryentity").get(0);
        // Both values are joined into one string so a single assertion checks them together;
        // intValue drops any fraction.
        assertEquals("0/1100", row.getBigDecimal("fxyz_loanreversalamount").intValue() + "/"
                + row.getBigDecimal("fxyz_amountpayablea").intValue());
    }
}
