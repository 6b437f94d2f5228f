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

    private OperationResult submit() {
        return Operations.run("fxyz_conventionalcontract", "submit", new Object[] {1001L}, OperateOption.create());
    }

    @Test
    void submitMovesTheTaxExclusiveDifferenceOntoTheLastAllocationRow() {
        assertTrue(submit().isSuccess());
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1001L);
        assertEquals("B", contract.getString("billstatus"));
        assertEquals(0, new BigDecimal("55.75").compareTo(
                contract.getDynamicObjectCollection("fxyz_budgetallocat").get(1).getBigDecimal("fxyz_apportamount")));
    }

    @Test
    void submitIsRefusedWhenTheTaxInclusiveTotalsDiffer() {
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1001L);
        contract.getDynamicObjectCollection("fxyz_budgetallocat").get(0).set("fxyz_apportamounttax", new BigDecimal("49"));
        Store.save(contract);
        OperationResult result = submit();
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("合计值不相等"));
        assertEquals("A", Store.load("fxyz_conventionalcontract", 1001L).getString("billstatus"));
    }
}
