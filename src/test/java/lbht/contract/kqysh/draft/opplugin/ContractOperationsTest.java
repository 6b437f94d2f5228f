/*
 * Checks submit, audit and unaudit of contracts and of the bills that write back into them
 * (termination, cancel, side agreement, accrual, payee registration) by running scenario files and
 * reading the results from the store. The @BeforeEach method loads the submit example before every
 * test. Tests that call Scenarios.load afterwards start over from their own file. The static
 * same() helper compares decimals by value and is also imported by the change-flow test.
 */
package lbht.contract.kqysh.draft.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Scenarios;
import standin.Store;

class ContractOperationsTest {
    @BeforeEach
    void loadExample() {
        Scenarios.load("scenarios/contract-submit.json");
    }

    /**
     * Submits contract 1001 with a newly created option and returns the operation's result.
     */
    private OperationResult submit() {
        return Operations.run("fxyz_conventionalcontract", "submit", new Object[] {1001L}, OperateOption.create());
    }

    @Test
    void submitMovesTheTaxExclusiveDifferenceOntoTheLastAllocationRow() {
        assertTrue(submit().isSuccess());
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1001L);
        assertEquals("B", contract.getString("billstatus"));
        // compareTo rather than equals, so the second allocation row matches 55.75 whatever its
        // scale, for example 55.750.
        assertEquals(0, new BigDecimal("55.75").compareTo(
                contract.getDynamicObjectCollection("fxyz_budgetallocat").get(1).getBigDecimal("fxyz_apportamount")));
    }

    @Test
    void submitIsRefusedWhenTheTaxInclusiveTotalsDiffer() {
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1001L);
        // The first allocation row's tax-inclusive share is set to 49 so the tax-inclusive totals
        // no longer agree. It is saved back because the operation reads the contract by id from
        // the store.
        contract.getDynamicObjectCollection("fxyz_budgetallocat").get(0).set("fxyz_apportamounttax", new BigDecimal("49"));
        Store.save(contract);
        OperationResult result = submit();
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("合计值不相等"));
        // A refused submit leaves the bill at status A, where a successful one moves it to B.
        assertEquals("A", Store.load("fxyz_conventionalcontract", 1001L).getString("billstatus"));
    }

    /**
     * Compares by numeric value, so "17.7" matches 17.70, which BigDecimal.equals would reject for
     * its scale. Both values go into the failure message. A null actual throws
     * NullPointerException from compareTo instead of failing the assertion.
     */
    static void same(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /**
     * Loads the record afresh on every call, so each read sees what the last operation saved.
     */
    private static BigDecimal amount(String entity, long id, String field) {
        return Store.load(entity, id).getBigDecimal(field);
    }

    @Test
    void submitAuditAndUnauditChecksOfTheContract() {
        String out = Scenarios.run("scenarios/contract/operations.json");
        same("3", amount("fxyz_conventionalcontract", 1009L, "fxyz_subcontractnum"));
        for (String refusal : new String[] {"已存在下游业务，不允许反审核", "请新增标的物明细分录并填写税率后进行提交",
                "HT-0003的合同，标的物明细分录的“申请金额（含税）”合计与付款计划分录中的“应付金额”合计不相等",
                "未选择套用范本，请选择后再进行提交", "请添加相对方信息(需至少存在甲乙双方数据)!", "tip: 没有可用的智能提取许可。"}) {
            // The refusal text doubles as the assertion message, naming whichever one was missing
            // from the output.
            assertTrue(out.contains(refusal), refusal);
        }
    }

    @Test
    void terminationSubmitAuditAndUnauditSyncContractAndLedger() {
        Scenarios.load("scenarios/contract/termination.json");
        Operations.run("fxyz_termagree", "submit", new Object[] {1401L}, null);
        // Submit alone already writes the second allocation row's untaxed share, -17.7, before any
        // audit.
        same("-17.7", Store.load("fxyz_termagree", 1401L)
                .getDynamicObjectCollection("fxyz_budgetallocat").get(1).getBigDecimal("fxyz_apportnoamount"));
        Operations.run("fxyz_termagree", "audit", new Object[] {1401L}, null);
        assertEquals("D", Store.load("fxyz_conventionalcontract", 1001L).getString("fxyz_status"));
        same("80", amount("fxyz_contractparameter", 1201L, "fxyz_sumsettlement"));
        // Unaudit has to undo both sides of the audit: the contract total goes back to 113 and the
        // ledger's settlement sum from 80 to 0.
        Operations.run("fxyz_termagree", "unaudit", new Object[] {1401L}, null);
        same("113", amount("fxyz_conventionalcontract", 1001L, "fxyz_totalamount"));
        same("0", amount("fxyz_contractparameter", 1201L, "fxyz_sumsettlement"));
    }

    @Test
    void cancelAndSideAgreementAuditsWriteToTheContract() {
        Scenarios.run("scenarios/contract/cancel.json");
        assertEquals("F", Store.load("fxyz_conventionalcontract", 1001L).getString("fxyz_changestatus"));
        assertEquals("F", Store.load("fxyz_contractparameter", 1201L).getString("fxyz_processtatus"));
        Scenarios.run("scenarios/contract/side-agreement.json");
        // The side agreement's audit adds a second subject row to the contract and brings the
        // ledger amount to 169.5.
        assertEquals(2, Store.load("fxyz_conventionalcontract", 1001L).getDynamicObjectCollection("fxyz_bdw").size());
        same("169.5", amount("fxyz_contractparameter", 1201L, "fxyz_amount"));
        // a contract without a ledger still gets the agreement's row
        same("6.5", Store.load("fxyz_conventionalcontract", 1002L).getDynamicObjectCollection("fxyz_bdw").get(1)
                .getBigDecimal("fxyz_amountfield"));
    }

    @Test
    void referencedAccrualIsNotUnauditedAndDepositAuditBooksTheBond() {
        assertTrue(Scenarios.run("scenarios/accrual/unaudit-referenced.json").contains("权责计提单已被引用，无法反审核！"));
        Scenarios.load("scenarios/payeereg/deposit-audit.json");
        Operations.run("fxyz_payeereg", "audit", new Object[] {1901L}, null);
        // The deposit audit writes 5000 to the contract's unreturned deposit and 5200 collected to
        // the ledger's first performance row.
        same("5000", amount("fxyz_conventionalcontract", 1001L, "fxyz_unredeposit"));
        same("5200", Store.load("fxyz_contractparameter", 1201L)
                .getDynamicObjectCollection("fxyz_performanceentry").get(0).getBigDecimal("fxyz_amountcollected"));
    }
}
