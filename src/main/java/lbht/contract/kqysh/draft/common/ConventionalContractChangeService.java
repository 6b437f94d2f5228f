/*
 * Configures the base change service for contract changes: which entry tables of the contract may
 * change, and which toolbar, buttons and per-row fields belong to each. getXBillEntryAndOp returns
 * a map keyed by entry name, and each value holds that entry's settings. Before a source contract
 * is changed, its sign-mechanism field is reset when the field exists. The submit, audit and
 * business-validation hooks only print an empty line to standard output.
 */
package lbht.contract.kqysh.draft.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import lbht.change.common.XBillChangeService;

/**
 * 合同变更
 *
 * @ClassName ConventionalContractChangeService
 **/
public class ConventionalContractChangeService extends XBillChangeService {
    /**
     * Builds one settings map per entry and stores it under its own entity value, so each outer
     * key equals the inner "entity" value, and a repeated entity name would replace the earlier
     * map. Every map has entity, changetype and srcid; toolbar and button keys appear only for
     * entries that have them.
     */
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        HashMap<String, Map<String, String>> result = new HashMap<>();
        HashMap<String, String> value = new HashMap<>();
        // The main entry is the only one with a btn_modify key.
        value.put("entity", "billentry");
        value.put("entry_toolbar", "tbmainentry");
        value.put("btn_add", "addrow");
        value.put("btn_delete", "deleterow");
        value.put("btn_modify", "modifyrow");
        // changetype and srcid hold this entry's per-row field keys, which are handed to the base
        // class with the rest of the map.
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");
        result.put(value.get("entity"), value);
//        party
        HashMap<String, String> partyvalue = new HashMap<>();
        // The party entry has no toolbar or button keys, only the three basic keys.
        partyvalue.put("entity", "fxyz_entryentity");
        partyvalue.put("changetype", "fxyz_partychangetype");
        partyvalue.put("srcid", "fxyz_partysrcid");
        result.put(partyvalue.get("entity"), partyvalue);
//        bdw
        HashMap<String, String> bdwvalue = new HashMap<>();
        bdwvalue.put("entity", "fxyz_bdw");
        bdwvalue.put("entry_toolbar", "fxyz_tbbdw");
        bdwvalue.put("btn_add", "fxyz_matternewentry");
        bdwvalue.put("btn_delete", "fxyz_matterdeleteentry");
        bdwvalue.put("changetype", "fxyz_bdwchangetype");
        bdwvalue.put("srcid", "fxyz_bdwsrcid");
        result.put(bdwvalue.get("entity"), bdwvalue);
//        plan
        HashMap<String, String> thetemplatvalue = new HashMap<>();
        thetemplatvalue.put("entity", "fxyz_thetemplatentry");
        thetemplatvalue.put("entry_toolbar", "fxyz_tbthetemplatentry");
        thetemplatvalue.put("btn_add", "fxyz_plannewentry");
        thetemplatvalue.put("btn_delete", "fxyz_plandeleteentry");
        // The plan entry's change-type field is fxyz_billentrychangetype, a separate key from the
        // main entry's billentrychangetype.
        thetemplatvalue.put("changetype", "fxyz_billentrychangetype");
        thetemplatvalue.put("srcid", "fxyz_thetemplatsrcid");
        result.put(thetemplatvalue.get("entity"), thetemplatvalue);
//        quality
        HashMap<String, String> qualitystavalue = new HashMap<>();
        qualitystavalue.put("entity", "fxyz_qualitystaentry");
        qualitystavalue.put("entry_toolbar", "fxyz_tbqualitystaentry");
        qualitystavalue.put("btn_add", "fxyz_zlnewentry");
        qualitystavalue.put("btn_delete", "fxyz_zldeleteentry");
        qualitystavalue.put("changetype", "fxyz_qualitychangetype");
        qualitystavalue.put("srcid", "fxyz_qualitysrcid");
        result.put(qualitystavalue.get("entity"), qualitystavalue);
//        pick
        HashMap<String, String> pickvalue = new HashMap<>();
        pickvalue.put("entity", "fxyz_pick");
        pickvalue.put("entry_toolbar", "fxyz_tbpick");
        pickvalue.put("btn_add", "fxyz_newentrypk");
        pickvalue.put("btn_delete", "fxyz_deleteentrypk");
        pickvalue.put("changetype", "fxyz_pickchangetype");
        pickvalue.put("srcid", "fxyz_picksrcid");
        result.put(pickvalue.get("entity"), pickvalue);
//        合同费用申请
        HashMap<String, String> expenseapplicatvalue = new HashMap<>();
        expenseapplicatvalue.put("entity", "fxyz_expenseapplicat");
        expenseapplicatvalue.put("entry_toolbar", "fxyz_tbfysq");
        expenseapplicatvalue.put("btn_add", "fxyz_newfysqentry");
        expenseapplicatvalue.put("btn_delete", "fxyz_deletefysqentry");
        expenseapplicatvalue.put("changetype", "fxyz_fysqchangetype");
        expenseapplicatvalue.put("srcid", "fxyz_fyysqsrcid");
        result.put(expenseapplicatvalue.get("entity"), expenseapplicatvalue);
//        预算结算分摊
        HashMap<String, String> fxyz_budgetallocatvalue = new HashMap<>();
        fxyz_budgetallocatvalue.put("entity", "fxyz_budgetallocat");
        // The budget allocation entry uses toolbar key fxyz_tbpick11, separate from the pick
        // entry's fxyz_tbpick.
        fxyz_budgetallocatvalue.put("entry_toolbar", "fxyz_tbpick11");
        fxyz_budgetallocatvalue.put("btn_add", "fxyz_newysftentry");
        fxyz_budgetallocatvalue.put("btn_delete", "fxyz_deleteysftentry");
        fxyz_budgetallocatvalue.put("changetype", "fxyz_ysftchangetype");
        fxyz_budgetallocatvalue.put("srcid", "fxyz_ysftsrcid");
        result.put(fxyz_budgetallocatvalue.get("entity"), fxyz_budgetallocatvalue);

        // The project entry, like the party entry, carries only entity, changetype and srcid.
        HashMap<String, String> fxyz_project = new HashMap<>();
        fxyz_project.put("entity", "fxyz_project");
        fxyz_project.put("changetype", "fxyz_projectchangetype");
        fxyz_project.put("srcid", "fxyz_projectsrcid");
        result.put(fxyz_project.get("entity"), fxyz_project);
        // Nine entries in all: main, party, bdw, plan, quality, pick, expense application, budget
        // allocation and project.
        return result;
    }

    /**
     * Runs on the source bill before the change begins; the containsProperty check lets source
     * bills without the sign-mechanism field pass through unchanged.
     */
    @Override
    public void beforeSrcBillChange(DynamicObject srcBill) {
        if (srcBill.containsProperty("fxyz_sign_mechanism")) {
            // 变更时签约方式置为线下
            srcBill.set("fxyz_sign_mechanism", "OFFLINE");
        }
    }

    /**
     * Adds nothing before submit except an empty line on standard output.
     */
    @Override
    public void beforeXBillSubmit(DynamicObject xBill) {
        System.out.println();
    }

    /**
     * Adds nothing before audit except an empty line on standard output.
     */
    @Override
    public void beforeXBillAudit(DynamicObject xBill) {
        System.out.println();
    }

    /**
     * Adds nothing before business validation except an empty line on standard output.
     */
    @Override
    public void beforeXBillBizValid(DynamicObject xBill) {
        System.out.println();
    }
}
