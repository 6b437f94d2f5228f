/*
 * Drives the accrual forms through Forms.openBill: the new-accrual dialog, the contract accrual,
 * the accrual bill and the accrual plan. Tests set values, select rows and run operations on the
 * open view, then read either the view's data entity or what Store.load returns, which separates
 * changes that were stored from ones only on screen. The open helper loads a scenario before every
 * bill it opens.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Forms;
import standin.Scenarios;
import standin.Store;

class AccrualFormsTest {
    private static final String ROWS = "fxyz_subconaccrual";

    private static FormView open(String scenario, String form, long id, Map<String, Object> params) {
        Scenarios.load("scenarios/accrual/" + scenario + ".json");
        return Forms.openBill(form, id, params);
    }

    /**
     * The new accrual is the dialog that the newaccrual operation opens from contract accrual
     * 1101, not that bill itself.
     */
    private static FormView newAccrual() {
        FormView bill = open("new-accrual", "fxyz_contractaccrual", 1101L, new HashMap<>());
        bill.operate("newaccrual");
        return (FormView) bill.dialog();
    }

    /**
     * Returns compareTo, so 0 means equal in value whatever the scale: 100.00 against "100" gives
     * 0, where equals would not.
     */
    private static int amount(DynamicObject obj, String key, String value) {
        return obj.getBigDecimal(key).compareTo(new BigDecimal(value));
    }

    @Test
    void newAccrualIsFilledFromItsContractAndPlanAndTotalsItsMatters() {
        FormView accrual = newAccrual();
        // Entering 100.00 on matter row 0 must bring fxyz_totalunwriteoffam to 100.
        accrual.setValue("fxyz_am", new BigDecimal("100.00"), "fxyz_matters", 0);
        DynamicObject bill = accrual.getDataEntity();
        assertEquals(3001L, bill.getDynamicObject("fxyz_signsubject").getPkValue());
        assertEquals(1401L, bill.getDynamicObject("fxyz_relatedcontract").getPkValue());
        assertEquals(901L, bill.getDynamicObjectCollection("fxyz_matters").get(0).getDynamicObject("fxyz_unit").getPkValue());
        assertEquals(0, amount(bill, "fxyz_totalunwriteoffam", "100"));
    }

    @Test
    void relatedContractPickIsLimitedToPermittedDepartments() {
        // f7 returns the filters set on the fxyz_relatedcontract picker; String.valueOf renders
        // them as in the expected text, here limited to departments 102 and 103.
        assertEquals("[fxyz_department.id in [102, 103]]",
                String.valueOf(newAccrual().f7("fxyz_relatedcontract", null, -1, null)));
        assertTrue(Scenarios.run("scenarios/accrual/accrual-all-orgs.json")
                .contains("f7: fxyz_relatedcontract filters []")); // a user with all orgs sees every contract
    }

    @Test
    void approvalPanelIsHiddenForADraftOutsideWorkflowAndForThirdParties() {
        assertFalse(open("accrual-approval-panel", "fxyz_accrual", 1303L, new HashMap<>()).isVisible("fxyz_flexpanelap5"));
        Map<String, Object> params = new HashMap<>();
        // assertNull means no visibility was set for the panel on bill 1302; the same params map
        // is reused below with thirdpartysystems added as the string "true".
        assertNull(open("accrual-approval-panel", "fxyz_accrual", 1302L, params).isVisible("fxyz_flexpanelap5"));
        params.put("thirdpartysystems", "true");
        assertFalse(open("accrual-approval-panel", "fxyz_accrual", 1302L, params).isVisible("fxyz_flexpanelap5"));
    }

    @Test
    void spreadPlanGetsOneRangeRowPerQuarter() {
        FormView plan = open("accrual-plan", "fxyz_accrualplan", 1201L, new HashMap<>());
        // With spreading on, choosing quarter must yield four range rows, the fourth with range
        // q4.
        plan.setValue("fxyz_isspread", true);
        plan.setValue("fxyz_accrualfrequency", "quarter");
        DynamicObjectCollection rows = plan.getDataEntity().getDynamicObjectCollection("fxyz_accrualplanentry");
        assertEquals(4, rows.size());
        assertEquals("q4", rows.get(3).getString("fxyz_range"));
    }

    @Test
    void rowAddedToANewUnspreadPlanIsWhole() {
        Scenarios.load("scenarios/accrual/new-plan.json");
        // A null pk opens a new plan; one newaccrualplanentry leaves two rows, so the plan starts
        // with one, and the added row 1 gets rangecbo whole.
        FormView plan = Forms.openBill("fxyz_accrualplan", null, new HashMap<>());
        plan.setValue("fxyz_accrualfrequency", "year");
        plan.operate("newaccrualplanentry");
        DynamicObjectCollection rows = plan.getDataEntity().getDynamicObjectCollection("fxyz_accrualplanentry");
        assertEquals(2, rows.size());
        assertEquals("whole", rows.get(1).getString("fxyz_rangecbo"));
    }

    @Test
    void disableAndEnableStoreTheRowStatusWithTheWriteOffTotals() {
        FormView bill = open("contract-accrual", "fxyz_contractaccrual", 1101L, new HashMap<>());
        // Disable and enable act on the selected row; after disabling, stored row 0 has status
        // "0", 130 stays unwritten off and the write-off status is B.
        bill.selectRows(ROWS, 0);
        bill.operate("disable");
        DynamicObject stored = Store.load("fxyz_contractaccrual", 1101L);
        assertEquals("0", stored.getDynamicObjectCollection(ROWS).get(0).getString("fxyz_usagestatus"));
        assertEquals(0, amount(stored, "fxyz_totalunwriteoffam", "130"));
        assertEquals("B", stored.getString("fxyz_conwriteoffstatus"));
        // Enable runs on the still-selected row 0 and brings its stored status back to "1".
        bill.operate("enable");
        assertEquals("1", Store.load("fxyz_contractaccrual", 1101L).getDynamicObjectCollection(ROWS).get(0).getString("fxyz_usagestatus"));
    }

    @Test
    void disableIsRefusedOnceWriteOffStartedAndDeleteRemovesADraftAccrual() {
        FormView bill = open("contract-accrual", "fxyz_contractaccrual", 1101L, new HashMap<>());
        // Run before any row is selected, deleteaccrual is refused.
        assertFalse(bill.operate("deleteaccrual").isSuccess());
        bill.selectRows(ROWS, 1);
        // Disable on row 1 fails and leaves its stored status at "1".
        assertFalse(bill.operate("disable").isSuccess());
        assertEquals("1", Store.load("fxyz_contractaccrual", 1101L).getDynamicObjectCollection(ROWS).get(1).getString("fxyz_usagestatus"));
        bill.selectRows(ROWS, 2);
        // Deleting row 2 removes accrual bill 1303 from Store and leaves the contract accrual with
        // two rows.
        bill.operate("deleteaccrual");
        assertNull(Store.load("fxyz_accrual", 1303L));
        assertEquals(2, Store.load("fxyz_contractaccrual", 1101L).getDynamicObjectCollection(ROWS).size());
    }

    @Test
    void editedRowSplitsByTheAccrualRateAndDeletedRowRebuildsTheTotals() {
        FormView bill = open("contract-accrual", "fxyz_contractaccrual", 1101L, new HashMap<>());
        bill.selectRows(ROWS, 0);
        bill.operate("modifyaccentry");
        // 226.00 with tax splitting to 200 before tax fits a 13% rate: 226 / 1.13 = 200.
        bill.setValue("fxyz_accrualtaxam", new BigDecimal("226.00"), ROWS, 0);
        bill.operate("newsave");
        assertEquals(0, amount(Store.load("fxyz_accrual", 1301L), "fxyz_totalunwriteoffam", "200"));
        // The total with tax after removing row 2 is read from the view, since no save follows the
        // delete.
        bill.deleteRow(ROWS, 2);
        assertEquals(0, amount(bill.getDataEntity(), "fxyz_totalunwriteoffamtax", "248.60"));
    }
}
