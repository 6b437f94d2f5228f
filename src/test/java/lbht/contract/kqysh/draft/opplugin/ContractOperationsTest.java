package lbht.contract.kqysh.draft.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Launcher;
import standin.Operations;
import standin.Store;

class ContractOperationsTest {
    @BeforeEach
    void loadExample() throws Exception {
        Store.clear();
        String text = new String(Files.readAllBytes(Paths.get("scenarios/contract-submit.json")), StandardCharsets.UTF_8);
        Launcher.load(JSON.parseObject(text).getJSONObject("data"));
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
