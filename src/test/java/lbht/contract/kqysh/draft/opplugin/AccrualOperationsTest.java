/*
 * Runs accrual operations on contracts, accrual bills, contract accruals and accrual plans through
 * Operations.run. It checks which records of a batch succeed and which error messages collect, and
 * what the store then holds. Each test loads its own scenario first, so stored changes do not
 * carry over between tests in the test code.
 */
package lbht.contract.kqysh.draft.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Scenarios;
import standin.Store;

class AccrualOperationsTest {
    /**
     * Runs with a null option.
     */
    private static OperationResult run(String entity, String op, Object... ids) {
        return Operations.run(entity, op, ids, null);
    }

    /**
     * The whole message list becomes one string, so contains can find an error from any bill.
     */
    private static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().toString();
    }

    /**
     * Reads the generated flag from the stored contract parameter.
     */
    private static boolean generated(long parameterId) {
        return Store.load("fxyz_contractparameter", parameterId).getBoolean("fxyz_isgenaccrual");
    }

    @Test
    void genaccrualBatchKeepsEveryContractAccrualAndAnyFailure() {
        Scenarios.load("scenarios/accrual/genaccrual.json");
        DynamicObject late = Store.load("fxyz_conventionalcontract", 1003L);
        // Contract 1003 is given a later value in fxyz_delidatee and saved before the batch, so it
        // is the one that cannot get an accrual.
        late.set("fxyz_delidatee", "2031-12-31");
        Store.save(late);
        OperationResult result = run("fxyz_conventionalcontract", "genaccrual", 1001L, 1002L, 1003L, 1004L);
        assertFalse(result.isSuccess());
        // The batch reports failure overall, yet the three other contracts still count as
        // successes.
        assertEquals(3, result.getSuccessPkIds().size());
        assertTrue(result.getMessage().contains("无法生成计提单"));
        // 1001 now has an accrual and 1005 has no plan, and both errors must appear together.
        result = run("fxyz_conventionalcontract", "genaccrual", 1001L, 1005L);
        assertTrue(errors(result).contains("对应计提单已生成") && errors(result).contains("找不到对应的计提方案"));
    }

    @Test
    void accrualBillsFollowIntoTheContractAccrualAndAreRefusedOverTheContractAmount() {
        Scenarios.load("scenarios/accrual/accrual-bill.json");
        run("fxyz_accrual", "save", 8602L);
        assertEquals(0, new BigDecimal("900").compareTo(
                Store.load("fxyz_contractaccrual", 8501L).getBigDecimal("fxyz_totalunwriteoffam")));
        OperationResult result = run("fxyz_accrual", "submit", 8602L, 8603L);
        assertTrue(errors(result).contains("金额大于合同动态金额"));
        // 8603 is refused and stays "A", while 8602 is submitted to "B"; one failing bill does not
        // stop the other.
        assertEquals("B", Store.load("fxyz_accrual", 8602L).getString("billstatus"));
        assertEquals("A", Store.load("fxyz_accrual", 8603L).getString("billstatus"));
    }

    @Test
    void deletesAreRefusedForApprovedOrReferencedBillsAndClearTheGeneratedFlag() {
        Scenarios.load("scenarios/accrual/accrual-bill.json");
        // The delete of two contract accruals reports the approved-data error. Accrual 8605 is
        // gone and the flag on parameter 8002 is cleared.
        assertTrue(errors(run("fxyz_contractaccrual", "delete", 8501L, 8502L)).contains("已进行审批数据"));
        assertNull(Store.load("fxyz_accrual", 8605L));
        assertFalse(generated(8002L));
        run("fxyz_accrual", "audit", 8604L);
        assertTrue(generated(8002L));
        // Deleting 8601 with 8604 reports that a payment request references one of them, and the
        // flag on 8002 is cleared again.
        assertTrue(errors(run("fxyz_accrual", "delete", 8601L, 8604L)).contains("已被付款申请单(FK-1)"));
        assertFalse(generated(8002L));
    }

    @Test
    void planSaveChecksEveryPlanOfTheBatch() {
        Scenarios.load("scenarios/accrual/accrual-plan-save.json");
        OperationResult result = run("fxyz_accrualplan", "save", 7101L, 7102L, 7103L, 7104L);
        // Three of the four plans give an error. Only 7103 ends enabled with 1, while 7102 and
        // 7104 have no enable value.
        assertEquals(3, result.getAllErrorOrValidateInfo().size());
        assertEquals(1, Store.load("fxyz_accrualplan", 7103L).getInt("enable"));
        assertNull(Store.load("fxyz_accrualplan", 7102L).getString("enable"));
        assertNull(Store.load("fxyz_accrualplan", 7104L).getString("enable"));
    }
}
