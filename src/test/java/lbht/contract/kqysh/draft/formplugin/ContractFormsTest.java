/*
 * Checks the contract forms: draft defaults and checks, amounts, counterparties, ledger archive,
 * allocations, payment ledger and contracts pushed from a daily application, mostly by fragments
 * expected in scenario output. RUNS caches each scenario's output by name, so several tests read
 * one contract-draft run instead of repeating it. The last test also opens the pushed contract and
 * submits it to reach the totals check.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Forms;
import standin.Scenarios;
import standin.Store;
import standin.Ui;

class ContractFormsTest {
    /**
     * Shared by every test in the class and never cleared, so a scenario's output comes from its
     * first run only.
     */
    private static final Map<String, String> RUNS = new HashMap<>();

    /** Asserts that the scenario's output shows every line part given. */
    private static void shows(String scenario, String... parts) {
        String out = RUNS.computeIfAbsent(scenario, s -> Scenarios.run("scenarios/contractform/" + s + ".json"));
        for (String part : parts) {
            assertTrue(out.contains(part), part);
        }
    }

    @Test
    void newContractGetsItsDefaultsAndAmountInWords() {
        // 壹仟壹佰叁拾元伍角整 spells the same amount as fxyz_dynamicamount 1130.5.
        shows("contract-draft", "form fxyz_billtype = 4001", "form fxyz_buyer = 1", "title: 一般合同",
                "form fxyz_amountlower = \"壹仟壹佰叁拾元伍角整\"", "form fxyz_dynamicamount = 1130.5",
                "\"fxyz_rowrate\":5001", "message: 平台检测到此相对方有失信人,法律诉讼");
    }

    @Test
    void contractPickersAreFiltered() {
        // The template picker filters by group number and its tree by number, both over HT01 and
        // HT; the department tree starts from org 100, also passed as initRootOrgId.
        shows("contract-draft", "fxyz_template filters [group.number in [HT01, HT]] tree [number in [HT01, HT]]",
                "fxyz_department filters [id in [101]] tree [id in [100]]", "params {initRootOrgId=100}",
                "fxyz_allocataccount filters [id in [7001], isleaf = true]",
                "tip: 当前合同'常规类合同'未设置合同对应的单据类型,请前往合同类型设置!");
    }

    @Test
    void saveAndPushPaymentChecksRefuse() {
        shows("contract-draft", "error: 合同的签订日期不能大于生效日期！", "\"fxyz_contractno\":\"HT-0002\"",
                "tip: 合同未付金额大于质保金金额且有效期3个月内", "form fxyz_contacttype = \"C\"",
                "enable: false [fxyz_contacttype]", "tip: 只有总价合同,才可发起合同付款申请!");
    }

    @Test
    void amountsFollowInvoiceWayContactTypeAndDeletedRows() {
        // A 339 total carrying 39 tax at rate 0.13 fits 300 before tax: 300 × 0.13 = 39.
        shows("contract-amounts", "form fxyz_totalamount = 339", "form fxyz_amountfield1 = 39", "form fxyz_taxrate = 0.13",
                "\"fxyz_rowrate\":5000,\"fxyz_requestedamounta\":113,\"fxyz_requestedamountb\":113,\"fxyz_amountfield\":0",
                "enable: false row 0 [fxyz_rowrate]", "enable: true row 0 [fxyz_rowrate]",
                "form fxyz_unpaiddeposit = 50", "form fxyz_amountlower = null", "\"fxyz_budgetamount\":\"\",\"fxyz_budgetamountMsg\":\"-\"}]");
    }

    @Test
    void tenantDialogAddsAndEditsCounterparties() {
        // The first dialog opens for row 1 as new, with template id 6101 passed as a string, and
        // answers through callback tenantedit.
        shows("contract-tenants", "params={\"row\":1,\"isNew\":true,\"template\":\"6101\",\"isTemplate\":true} callback=tenantedit",
                "\"fxyz_party\":3002,\"fxyz_counterpart_name\":\"供应商\",\"fxyz_side\":2002",
                "operation: fxyz_conventionalcontract tenant_update succeeded", "params={\"tenant\":3001,\"class\":2001",
                "\"fxyz_addres\":\"一号路甲\"", "params={\"tenant\":3002,\"class\":2002");
    }

    @Test
    void ledgerArchiveChecksAndWritesBack() {
        // Covers the refusals (empty document location, no upstream contract, no sealed scan) and
        // a successful archive that writes status codes B, E and B.
        shows("ledger-archive", "tip: 文档位置为空,保存失败", "form fxyz_is_archive = true",
                "\"fxyz_filestatus\":\"B\",\"fxyz_astate\":\"E\",\"fxyz_status\":\"B\"", "tip: 对应计提单已生成",
                "tip: 合同台账无对应上游合同数据!", "tip: 请上传合同用印电子扫描件！");
    }

    @Test
    void allocationRowsAreCheckedAndFilled() {
        shows("term-agreement", "form fxyz_settbamount = 100", "\"fxyz_apportamount\":100,\"fxyz_apportnoamount\":90",
                "tip: 本次结算调整金额增加时，不允许分摊到历史年份请重新选择");
        // Both scenarios refuse to spread an increase onto past years, one for a settlement
        // adjustment and one for a change.
        shows("contract-change", "{\"seq\":2,\"fxyz_apportdepart\":101,\"fxyz_allocataccount\":7001}",
                "tip: 变更金额增加时，不允许分摊到历史年份请重新选择");
    }

    @Test
    void ledgerContractNumberFillsAndClearsTheParties() {
        // The contract number fills parties A and B, and clearing it sets partyb back to null.
        shows("colpay-ledger", "fxyz_contracttype filters [isleaf = true]", "form fxyz_contracttype = 4101",
                "form fxyz_partya = 3001", "form fxyz_partyb = 3002", "form fxyz_partyb = null");
    }

    @Test
    void contractTypeDialogThenPushedContractChecks() {
        shows("contract-from-dailyapply", "form: fxyz_selectcontracttype Modal callback=fxyz_selectcontracttype",
                "tip: 请选择合同类型!", "close: fxyz_selectcontracttype", "operation: er_dailyapplybill pushcontract succeeded");
        // Takes the first stored contract as the pushed one.
        DynamicObject contract = Store.list("fxyz_conventionalcontract").get(0);
        FormView form = Forms.openBill("fxyz_conventionalcontract", contract.getPkValue(), new HashMap<String, Object>());
        assertEquals(Boolean.FALSE, form.isEnabled("fxyz_apportdepart"));
        // Drains the events from opening the form so the check after submit sees only what submit
        // produced.
        Ui.drain();
        form.operate("submit");
        assertTrue(Ui.drain().contains("error: 标的物明细页签申请金额（含税）合计不等于费用明细页签冲销金额合计，请检查！"));
    }
}
