/*
 * Exercises accrual generation from contracts in three ways: generateAccrualBill called directly
 * with "C", the archive operation on a contract parameter, and the audit of a contract
 * cancellation. The amounts helper turns the fxyz_subconaccrual rows of each generated contract
 * accrual into a list of two-decimal strings, so one assertion checks a whole split. Each test
 * loads its own scenario before reading or writing Store.
 */
package lbht.contract.kqysh.draft.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import lbht.contract.kqysh.draft.common.entity.AccrualReturnEntity;
import standin.Forms;
import standin.Operations;
import standin.Scenarios;
import standin.Store;

class ContractAccrualGenerationTest {
    /**
     * Fails with the helper's own message when generation is unsuccessful, then reads the saved
     * contract accrual by the returned bill id; scaling to 2 places with HALF_UP turns 4000 into
     * "4000.00", so every amount prints alike.
     */
    private static String amounts(long contractId) {
        AccrualReturnEntity r = ContractAccrualBussinessHelper.generateAccrualBill(
                Store.load("fxyz_conventionalcontract", contractId), "C");
        assertTrue(r.getIsSuccess(), r.getMsg());
        List<String> out = new ArrayList<>();
        for (DynamicObject row : Store.load("fxyz_contractaccrual", r.getSuccessBillId())
                .getDynamicObjectCollection("fxyz_subconaccrual")) {
            out.add(row.getBigDecimal("fxyz_accrualam").setScale(2, RoundingMode.HALF_UP).toPlainString());
        }
        return out.toString();
    }

    @Test
    void eachMethodSharesTheContractAmountItsWay() {
        Scenarios.load("scenarios/accrual/genaccrual.json");
        // balance percentage: this month's row is skipped under frequencygen, "whole" spans the year
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        DynamicObject plan = Store.load("fxyz_accrualplan", 7001L);
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("fxyz_accrualplanentry");
        // month % 12 + 1 is next month, wrapping December round: month 12 gives m1, month 5 gives
        // m6, so row 0 always lies after the current month while row 1 sits in it.
        rows.get(0).set("fxyz_range", "m" + (month % 12 + 1));
        rows.get(1).set("fxyz_range", "m" + month);
        Store.save(plan);
        // in January the "whole" row also starts this month, so it is skipped too
        assertEquals(month == 1 ? "[4000.00]" : "[4000.00, 4000.00]", amounts(1001L));
        assertEquals("[1500.00, 3500.00]", amounts(1002L));
        // Unequal shares that add up to a whole: 486.48 + 1256.76 + 1256.76 = 3000.00, just as
        // 1500.00 + 3500.00 = 5000.00 above.
        assertEquals("[486.48, 1256.76, 1256.76]", amounts(1003L));
        // An empty list still needs a successful result, because amounts asserts getIsSuccess
        // before reading rows.
        assertEquals("[]", amounts(1004L));
        assertTrue(Store.load("fxyz_contractparameter", 8004L).getBoolean("fxyz_isgenaccrual"));
    }

    @Test
    void aFailedGenerationSaysWhyAndLeavesNoAccrualBills() {
        Scenarios.load("scenarios/accrual/genaccrual.json");
        // The exact message is compared, so rewording it breaks this test.
        assertEquals("找不到对应的计提方案，请先录入计提方案数据!", ContractAccrualBussinessHelper.generateAccrualBill(
                Store.load("fxyz_conventionalcontract", 1005L), "C").getMsg());
        // no contract parameter: the accrual bills are saved, the contract accrual is not
        assertFalse(ContractAccrualBussinessHelper.generateAccrualBill(
                Store.load("fxyz_conventionalcontract", 1006L), "C").getIsSuccess());
        // Counted after both failures: no fxyz_accrual may remain, even though the 1006 run saved
        // its accrual bills before failing.
        assertEquals(0, Store.list("fxyz_accrual").size());
    }

    @Test
    void archivingGeneratesUnderThePlansArchiveMode() {
        Scenarios.load("scenarios/accrual/archive-accrual.json");
        // Opened with null custom params; archive must succeed and leave exactly one contract
        // accrual.
        assertTrue(Forms.openBill("fxyz_contractparameter", 8002L, null).operate("archive").isSuccess());
        assertEquals(1, Store.list("fxyz_contractaccrual").size());
    }

    @Test
    void cancellingMarksOnlyUnwrittenOffAccrualsUnused() {
        Scenarios.load("scenarios/accrual/accrual-disable.json");
        // Runs audit on cancellation 1201 with no view; afterwards row 0 has usage status "0"
        // while row 1 keeps "1", so only one row is changed.
        Operations.run("fxyz_cancelcon", "audit", new Object[] {1201L}, null);
        DynamicObjectCollection rows = Store.load("fxyz_contractaccrual", 8501L).getDynamicObjectCollection("fxyz_subconaccrual");
        assertEquals("0", rows.get(0).getString("fxyz_usagestatus"));
        assertEquals("1", rows.get(1).getString("fxyz_usagestatus"));
    }
}
