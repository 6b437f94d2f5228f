/*
 * Follows the contract text path: the contracttext operation opens the online-document form, which
 * fills the template's bookmarks, marks editable areas and saves the document. Without a template,
 * saving is disabled until an attachment exists, and the contract's own attachment opens with
 * change tracking.
 */
package lbht.contract.kqysh.draft.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Forms;
import standin.Scenarios;
import standin.Ui;

class ContractDocumentTest {
    @Test
    void templateDocumentOpensWithFilledBookmarksAndSaves() {
        Scenarios.load("scenarios/contractform/contract-text.json");
        FormView contract = Forms.openBill("fxyz_conventionalcontract", 1301L, new HashMap<String, Object>());
        contract.operate("contracttext");
        FormView design = (FormView) contract.dialog();
        // Draining here keeps the bookmark events out of the check made after savebilldoc.
        List<String> seen = Ui.drain();
        // 1130.5 shows no trailing zeros because TKContractOfficeUtil.text strips them from
        // BigDecimal values before they become bookmarks.
        assertTrue(seen.contains("weboffice: fxyz_webofficeap bookmarks {billno=HT-0301, fxyz_totalamount=1130.5}"));
        assertTrue(seen.contains("weboffice: fxyz_webofficeap editable areas [fxyz_totalamount]"));
        design.operate("savebilldoc");
        assertTrue(Ui.drain().contains("weboffice: fxyz_webofficeap save HT-0301.docx"));
    }

    @Test
    void withoutTemplateTheContractAttachmentOpensOrSavingIsDisabled() {
        String out = Scenarios.run("scenarios/contractform/contract-text.json");
        assertTrue(out.contains("enable: false [fxyz_bar_save]\n  tip: 请先上传附件!"));
        // The attachment's path appears URL-encoded in the opened address.
        assertTrue(out.contains("open http://127.0.0.1:") && out.contains("path=doc/%E6%89%AB%E6%8F%8F%E4%BB%B6.pdf"));
        // first open (no stored document yet): the contract's attachment itself
        assertTrue(out.contains("%E6%89%AB%E6%8F%8F%E4%BB%B6.pdf\n  weboffice: fxyz_webofficeap tracking TRACKING_CURRENT_EDIT"));
    }
}
