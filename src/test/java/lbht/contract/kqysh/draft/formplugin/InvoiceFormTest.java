/*
 * Runs one stored, audited payment request scenario once for the class and checks its output for
 * invoice checking, viewing, matching, imported rows, links and the push refusal. A separate
 * scenario covers a check the invoice service refuses.
 */
package lbht.contract.kqysh.draft.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Scenarios;

/** A stored, audited payment request: invoices checked, viewed and matched, links and the push gate. */
class InvoiceFormTest {
    static String out;

    @BeforeAll
    static void run() {
        out = Scenarios.run("scenarios/payment/stored-request.json");
    }

    private static void has(String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part);
        }
    }

    @Test
    void loadingShowsSubjectContractTotalsAndAttachments() {
        has("\"fxyz_paymentsubject\":\"办公楼租赁合同第2次付款\"", "\"fxyz_dynamicamount\":1130,\"fxyz_accpaid\":1130",
                "visible: false [fxyz_demo1]", "attachments: attachmentpanel 1 file(s)");
    }

    @Test
    void anInvoiceIsCheckedOnceAndViewedByEventCode() {
        has("success: 该票已通过验证!", "\"checkstatus\":\"1\"", "success: 该票已查验！无需再次查验！",
                "index.html?formId=rim_view_invoice&eventCode=");
    }

    @Test
    void invoicesAreMatchedUnmatchedAndImportedRowsDropped() {
        has("tip: 请选中明细信息后再关联", "\"fxyz_invoicenos\":\"INV001,INV002\"", "\"fxyz_ismapexpense\":\"是\"",
                "\"fxyz_invoicenos\":\"INV001\"");
        // Cuts the output between the importinvoices event and the applicat hyperlink so SN001 and
        // SN002 are looked for only within the import's part; a missing marker makes indexOf
        // return -1 and substring throw.
        String imported = out.substring(out.indexOf("importinvoices\"}"), out.indexOf("\"hyperlink\":\"fxyz_applicat\""));
        assertTrue(imported.contains("SN001") && !imported.contains("SN002"));
    }

    @Test
    void linksOpenTheSourceApplicationAndAPaidBillIsNotPushed() {
        has("form: er_dailyapplybill pk=1801 NewBrowserPage", "tip: 该单据已完全付款，不能下推付款单");
    }

    @Test
    void aRefusedCheckShowsTheServicesReasonAndLeavesTheRowUnchecked() {
        String refused = Scenarios.run("scenarios/payment/invoice-check.json");
        // The refused run must not show fxyz_ie_validatest set to "1", so the row stays unchecked.
        assertTrue(refused.contains("tip: 查验失败!发票信息不一致") && !refused.contains("fxyz_ie_validatest\":\"1"));
    }
}
