/*
 * Runs the contract change scenarios and checks the change bill, the contract's rows and the
 * ledger row against the figures those scenario files lead to. Scenarios.run executes a whole
 * scenario and returns what the launcher printed, so the first test can search it for refusal
 * messages. Scenarios.load only builds a fresh store from a file's data, so the last two tests
 * call Operations.run themselves and then read the results back through Store. Each test starts
 * from its own scenario file.
 */
package lbht.contract.kqysh.draft.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lbht.contract.kqysh.draft.opplugin.ContractOperationsTest.same;


import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Operations;
import standin.Scenarios;
import standin.Store;

class ContractChangeFlowTest {
    /**
     * Walks every record of the entity in the store and returns the first whose field equals the
     * value. The value must not be null, because equals is called on it. When nothing matches, the
     * test fails with entity, field and value in the message instead of getting null.
     */
    private static DynamicObject only(String entity, String field, Object value) {
        for (DynamicObject o : Store.list(entity)) {
            if (value.equals(o.get(field))) {
                return o;
            }
        }
        throw new AssertionError(entity + " " + field + "=" + value);
    }

    @Test
    void bizchangeSubmitAuditAndUnauditOfTheChangeBill() {
        String out = Scenarios.run("scenarios/contract/change-flow.json");
        // bizchange: the unaudited and the out-of-range contract are refused, the third gets its change bill
        assertTrue(out.contains("请选择已审核通过的数据进行变更操作。") && out.contains("不符合变更条件"));
        // Every change bill in the store must point back at contract 1001, so only the accepted
        // contract produced a change bill.
        assertTrue(Store.list("fxyz_conventionalcont_inh").stream().allMatch(x -> x.getLong("fxyz_sourcebillid") == 1001L));
        DynamicObject change = only("fxyz_conventionalcont_inh", "billno", "HT-0001-BG01");
        // The change bill's subject row keeps 1011 as its source. That is the id of the contract's
        // own subject row, the one the second test still finds in place.
        assertEquals(1011L, change.getDynamicObjectCollection("fxyz_bdw").get(0).getLong("fxyz_bdwsrcid"));
        assertEquals("A", change.getString("fxyz_validstatus"));
        // audit put the change in force on the ledger row (unaudit takes it off again)
        assertTrue(out.contains("\"fxyz_changetakestatus\":\"B\""));
        // submit: the last allocation row takes the untaxed difference (88.50 + 17.70 - 88.50)
        same("17.7", change.getDynamicObjectCollection("fxyz_budgetallocat").get(0)
                .getBigDecimal("fxyz_shareamountnotax"));
        // audit kept the contract as version 0; unaudit rolled the contract back to version 0 and took the change off the ledger
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1001L);
        assertEquals("OFFLINE", contract.getString("fxyz_sign_mechanism"));
        same("100", contract.getDynamicObjectCollection("fxyz_bdw").get(0)
                .getBigDecimal("fxyz_requestedamounta"));
        assertEquals(0, only("fxyz_changeresume", "fxyz_xbillno", "HT-0001-BG00").getInt("fxyz_currentchangenumber"));
        assertEquals("C", only("fxyz_changeresume", "fxyz_xbillno", "HT-0001-BG01").getString("fxyz_xvalidstatus"));
        DynamicObject ledger = Store.load("fxyz_contractparameter", 1201L);
        // signum() rather than equals, so a stored zero of any scale, such as 0.00, passes.
        assertEquals(0, ledger.getBigDecimal("fxyz_changeamount").signum());
        assertEquals("A", ledger.getDynamicObjectCollection("fxyz_changeentity").get(0).getString("fxyz_changestatus"));
    }

    @Test
    void bizchangeWithTheShippedChangeModelKeepsTheContractRows() {
        // With the change in force, the requested amount 120 lands on the contract's existing row,
        // which keeps id 1011, instead of on a replacement row.
        Scenarios.run("scenarios/contract/change-in-force.json");
        DynamicObject contract = Store.load("fxyz_conventionalcontract", 1001L);
        assertEquals("OFFLINE", contract.getString("fxyz_sign_mechanism"));
        assertEquals(1011L, contract.getDynamicObjectCollection("fxyz_bdw").get(0).getLong("id"));
        same("120", contract.getDynamicObjectCollection("fxyz_bdw").get(0).getBigDecimal("fxyz_requestedamounta"));
        assertEquals("B", Store.load("fxyz_contractparameter", 1201L).getDynamicObjectCollection("fxyz_changeentity")
                .get(0).getString("fxyz_changetakestatus"));
    }

    @Test
    void unauditOfATerminatedContractsChangeIsRefusedAndChangesNothing() {
        Scenarios.load("scenarios/contract/change-revocation.json");
        // Emptied first, so the later drainChanges holds only what the refused unaudit wrote, and
        // that must be nothing.
        Store.drainChanges();
        assertFalse(Operations.run("fxyz_conventionalcont_inh", "unaudit", new Object[] {1322L}, null).isSuccess());
        assertTrue(Store.drainChanges().isEmpty());
    }

    @Test
    void unauditBackToVersionZeroRestoresTheContractRows() {
        Scenarios.load("scenarios/contract/change-revocation.json");
        // No success check here: the test only looks at what the unaudit left on contract 1302.
        Operations.run("fxyz_conventionalcont_inh", "unaudit", new Object[] {1324L}, null);
        DynamicObject row = Store.load("fxyz_conventionalcontract", 1302L).getDynamicObjectCollection("fxyz_bdw").get(0);
        same("100", row.getBigDecimal("fxyz_requestedamounta"));
        // The change amounts must be unset (null) after the rollback, not zero.
        assertNull(row.get("fxyz_changeamount"));
        assertNull(row.get("fxyz_changeamountnotax"));
    }
}
