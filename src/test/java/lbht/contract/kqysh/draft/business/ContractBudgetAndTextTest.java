/*
 * Checks the budget figures shown on contract rows, the overspend check per budget account, and
 * the guards around the contract text operations. Most checks search the text returned by
 * Scenarios.run for fragments.
 */
package lbht.contract.kqysh.draft.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Scenarios;

class ContractBudgetAndTextTest {
    /**
     * Each part must occur verbatim in the output and is also the failure message, so a failed
     * check names the missing fragment.
     */
    private static void shows(String scenario, String... parts) {
        String out = Scenarios.run("scenarios/contractform/" + scenario + ".json");
        for (String part : parts) {
            assertTrue(out.contains(part), part);
        }
    }

    @Test
    void rowsShowTheirBudgetBalanceOrWhyThereIsNone() {
        // The balance is budget minus occupied minus executed: 1000.00 − 200.00 − 100.00 = 700.00;
        // rows without budget data show 无预算控制 instead.
        shows("contract-draft", "\"fxyz_budgetamount\":\"¥700.00\",\"fxyz_budgetamountMsg\":\"预算数:¥1000.00 占用数:¥200.00 执行数:¥100.00 可用预算余额:¥700.00\"",
                "\"fxyz_budgetamount\":\"无预算控制\"}]",
                "\"fxyz_budgetamount\":\"无预算控制\",\"fxyz_budgetamountMsg\":\"当前没有查到预算信息, 请检查预算编制\"");
    }

    @Test
    void isbeyondFlagsAccountsWhoseLatestMonthIsOverspent() {
        Scenarios.load("scenarios/contractform/budget-beyond.json");
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("办公费", false);
        expected.put("差旅费", true);
        // Only 差旅费 maps to true, and in the scenario run below the push still succeeds after the
        // overspend tip.
        assertEquals(expected, BudgetIsBeyondHelper.isbeyond("fxyz_conventionalcontract", "1901"));
        shows("budget-beyond", "tip: 预算科目分摊分录中”差旅费“的预算科目超预算，请先追加预算！",
                "operation: fxyz_conventionalcontract push succeeded");
    }

    @Test
    void contractTextOperationsCheckOrgSavedBillTextAndAttachments() {
        shows("contract-text", "form: fxyz_contractbilldesign MainNewTabPage params={\"fxyz_contractid\":1301,\"fxyz_conttempid\":6101",
                "tip: 请保存合同正文附件!", "tip: 请先选择组织", "tip: 请先保存当前合同！",
                "operation: fxyz_conventionalcontract submit succeeded");
    }
}
