/*
 * Runs three payment scenarios, one per test, and checks each printed trace for the payee
 * registration's hidden field and tips, the bills opened from ledger numbers and the over-budget
 * tip.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Scenarios;

/** Payee registration (hide, refuse, copy), the contract ledger's links and the contract list's budget gate. */
class PayeeAndLedgerFormTest {
    @Test
    void aPaidBondRefusesTheContractUnlessTheBillIsACopy() {
        String out = Scenarios.run("scenarios/payment/payee-registration.json");
        assertTrue(out.contains("visible: false [fxyz_contractnum]"));
        assertTrue(out.contains("tip: 该合同已经支付过履约保证金，不可再次操作"));
        // Fragments must match the trace exactly. Here the copied bill carries only its payment
        // type row and the copy flag set to true.
        assertTrue(out.contains("\"fxyz_entryentity\":[{\"seq\":1,\"fxyz_paymenttype\":2101}],\"fxyz_iscopybill\":true"));
        // endsWith requires this assignment to be the very last line of the trace, newline
        // included.
        assertTrue(out.endsWith("form fxyz_contractnum = 1101\n"));
    }

    @Test
    void ledgerNumbersOpenTheirBills() {
        String out = Scenarios.run("scenarios/payment/contract-ledger-links.json");
        assertTrue(out.contains("form: fxyz_paymentreq pk=1401 MainNewTabPage"));
        assertTrue(out.contains("form: fxyz_conventionalcont_inh pk=2301"));
        assertTrue(out.contains("form: fxyz_termagree pk=2401"));
        // The trailing space limits the match to that bill number followed by a space.
        assertFalse(out.contains("FK-404 "));
    }

    @Test
    void anOverBudgetContractIsNotPushed() {
        String out = Scenarios.run("scenarios/payment/budget-verification.json");
        assertTrue(out.contains("tip: 预算科目分摊分录中”差旅费“的预算科目超预算，请先追加预算！"));
    }
}
