/*
 * Checks the list views: which rows each list shows, whether list operations succeed, which dialog
 * or bill they open and which tips they raise. Every test except the last line of the contract
 * test goes through open. open loads a file under scenarios/lists/, drains Ui and then opens the
 * list, and that order must hold. Tips are read with seen(), which drains Ui again, so each call
 * covers only what happened since the previous drain. select returns the list itself, so a chained
 * operate runs on just the chosen primary keys, and a later operate without select reuses that
 * choice.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import standin.Forms;
import standin.ListView;
import standin.Scenarios;
import standin.Store;
import standin.Ui;

class ListPluginsTest {
    /**
     * The Ui.drain result is dropped here, so tips raised while the scenario loads never reach a
     * later seen() call and cannot make a contains check pass by accident.
     */
    private static ListView open(String scenario, String entity, Map<String, Object> params) {
        Scenarios.load("scenarios/lists/" + scenario + ".json");
        Ui.drain();
        return Forms.openList(entity, params);
    }

    /**
     * Opens a list with no extra parameters; the contract tests need the three-argument form to
     * pass a bill type.
     */
    private static ListView open(String scenario, String entity) {
        return open(scenario, entity, Collections.<String, Object>emptyMap());
    }

    /**
     * Collects the primary keys in row order, so assertEquals against a list also checks the order
     * of the rows.
     */
    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        list.rows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /**
     * Joins every drained message with newlines, so a single contains can match a tip wherever it
     * appears, and the messages are consumed by the read.
     */
    private static String seen() {
        return String.join("\n", Ui.drain());
    }

    @Test
    void accrualListShowsOwnDeptAndSavesWithoutWriteOff() {
        ListView list = open("accrual-list", "fxyz_accrual");
        assertEquals(Collections.singletonList(1401L), ids(list));
        OperateOption option = OperateOption.create();
        // iswriteoff is set to true, yet the checks below expect no written-off total on contract
        // accrual 1501, so a save from this list must not move write-off amounts.
        option.setVariableValue("iswriteoff", "true");
        assertTrue(list.select(1401L).operate("save", option).isSuccess());
        DynamicObject accrual = Store.load("fxyz_contractaccrual", 1501L);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, and 0
        // would not equal 0.00.
        assertEquals(0, BigDecimal.ZERO.compareTo(accrual.getBigDecimal("fxyz_totalwriteoffam")));
        assertEquals(0, new BigDecimal("1200").compareTo(accrual.getBigDecimal("fxyz_totalunwriteoffam")));
    }

    @Test
    void accrualPlanNumberLinkOpensReadOnlyOnce() {
        ListView list = open("accrualplan-list", "fxyz_accrualplan");
        // Only the hyperlink on the number column of row 0 opens read-only; opening bill 1602
        // afterwards must be back in EDIT.
        assertEquals(OperationStatus.VIEW, list.hyperlink("number", 0).getFormShowParameter().getStatus());
        assertEquals(OperationStatus.EDIT, list.openBill(1602L).getFormShowParameter().getStatus());
    }

    @Test
    void paymentListShowsNextAuditorsAndRefusesPushAndSubmit() {
        ListView list = open("paymentreq-list", "fxyz_paymentreq");
        assertEquals(java.util.Arrays.asList(1101L, 1102L, 1103L, 1104L), ids(list));
        assertEquals("张三,李四", list.rows().get(0).getString("fxyz_approvalnode"));
        // Both bills fail together, and the drained tips must hold one reason for each. seen()
        // then empties the messages before the submit checks.
        assertFalse(list.select(1101L, 1102L).operate("push").isSuccess());
        String tips = seen();
        assertTrue(tips.contains("已完全付款") && tips.contains("单据未审核"));
        assertFalse(list.select(1102L).operate("submit").isSuccess());
        assertTrue(seen().contains("请填写发起说明后进行提交"));
        assertFalse(list.select(1103L).operate("submit").isSuccess());
        // The tip cites the bill number FK-0003 for the selected bill 1103, so it is built from
        // the failing bill's own number.
        assertTrue(seen().contains("单据编号为FK-0003的分录行没有请填写收入金额"));
        assertTrue(list.select(1104L).operate("push").isSuccess());
    }

    @Test
    void payeeConversionChecksTheirOwnFlag() {
        // 1203 stays selected for all three operations below. Only copytbbzj is refused, so each
        // conversion reads its own flag.
        ListView list = open("payeereg-list", "fxyz_payeereg").select(1203L);
        assertFalse(list.operate("copytbbzj").isSuccess());
        assertTrue(seen().contains("此单据已经转换，不能继续转换"));
        assertTrue(list.operate("refunddeposit").isSuccess());
        // The result of affirm is not checked; only the refresh message it leaves is.
        list.operate("affirm");
        assertTrue(seen().contains("fxyz_payeereg refresh succeeded"));
        // isVisible returns a Boolean, and comparing it with Boolean.FALSE makes a null result
        // fail too.
        assertEquals(Boolean.FALSE, list.openBill(1204L).isVisible("fxyz_beforeconversion"));
    }

    @Test
    void dailyApplyPushAsksForContractTypeFirst() {
        ListView list = open("dailyapply-list", "er_dailyapplybill").select(1301L);
        // The first pushcontract returns failure because it only opens the contract-type picker;
        // the push happens when that dialog closes.
        assertFalse(list.operate("pushcontract").isSuccess());
        assertEquals("fxyz_selectcontracttype", list.dialogParameter().getFormId());
        // Closing with null stands for no choice made and must yield the no-type tip. Closing with
        // 4001 must push with fxyz_billtype 4001.
        list.closeDialog(null);
        assertTrue(seen().contains("未选择合同类型"));
        list.operate("pushcontract");
        list.closeDialog(4001L);
        String pushed = seen();
        assertTrue(pushed.contains("push: fxyz_conventionalcontract") && pushed.contains("\"fxyz_billtype\":4001"));
    }

    @Test
    void contractListFiltersByBillTypeChecksPushAndOpensBills() {
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("billType", "fxyz_conventionalcontract_BT");
        ListView list = open("contract-list", "fxyz_conventionalcontract", params);
        assertEquals(java.util.Arrays.asList(1001L, 1002L, 1003L), ids(list));
        assertEquals(Boolean.TRUE, list.isEnabled("tblnew"));
        // Three bills are pushed at once. 1002 and 1003 each add their own tip while 1001 passes,
        // as the single push below confirms.
        assertFalse(list.select(1001L, 1002L, 1003L).operate("pushpayment").isSuccess());
        String tips = seen();
        assertTrue(tips.contains("HT-0002'的合同,合同分类不为总价合同") && tips.contains("HT-0003'的合同不满足条件"));
        assertTrue(list.select(1001L).operate("pushpayment").isSuccess());
        list.operate("genaccrual");
        assertEquals("fxyz_contractaccrual", list.dialogParameter().getFormId());
        // A new bill from this list carries the billType parameter as its billTypeNumber custom
        // parameter. A list opened without billType gives no bill at all (null).
        assertEquals("fxyz_conventionalcontract_BT", list.openBill(null).getFormShowParameter().getCustomParam("billTypeNumber"));
        assertNull(Forms.openList("fxyz_conventionalcontract", new java.util.HashMap<String, Object>()).openBill(null));
    }

    @Test
    void businessListOpensTheCancelBillsOfTheSelectedContract() {
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("billType", "fxyz_conventionalcontract_BT");
        ListView list = open("contract-business", "fxyz_conventionalcontract", params).select(1001L);
        list.operate("cancelconlist");
        // dialog() is cast to ListView, so the cancel operation must open a list, here holding
        // only cancel bill 1701.
        assertEquals(Collections.singletonList(1701L), ids((ListView) list.dialog()));
    }

    @Test
    void changeListOpensTheNewChangeBillAndTheChangeBillList() {
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("xBillType", "fxyz_conventionalcont_inh_BT");
        ListView list = open("contract-change", "fxyz_conventionalcontract", params).select(1001L);
        assertTrue(list.operate("bizchange").isSuccess());
        FormShowParameter bill = list.dialogParameter();
        assertEquals("fxyz_conventionalcont_inh", bill.getFormId());
        // The custom parameter is stored as the string "true", not as a Boolean.
        assertEquals("true", bill.getCustomParam("enablechangeresume"));
        // select() with no keys clears the choice, and bizchangelog must still succeed with
        // nothing selected.
        assertTrue(list.select().operate("bizchangelog").isSuccess());
        // Two contracts are selected, but the change-bill list holds only 1901.
        list.select(1001L, 1002L).operate("contractchangelist");
        assertEquals(Collections.singletonList(1901L), ids((ListView) list.dialog()));
    }
}
