/*
 * Runs after the audit of a supplementary agreement and appends its subject-matter rows to the
 * source contract and to that contract's ledger record. For every row of the agreement's
 * fxyz_entryentity1 it builds one new fxyz_bdw row on the contract. When a ledger exists, it also
 * builds one new row in the ledger's fxyz_entryentity1, summing fxyz_requestedamounta as it goes.
 * The contract is saved first with its file status set; the ledger is then saved with the sum
 * added to its fxyz_amount. Existing rows on both targets are kept, and nothing is removed or
 * merged.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @类: KQYSHSideAgreementPlugin
 * @描述:补充协议审核后追加标的物到原合同及合同台账
 */
public class KQYSHSideAgreementPlugin extends AbstractOperationServicePlugIn {

    /**
     * These entry fields are loaded so the copy loop below can read them from the agreement rows.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_srcbillid");
        e.getFieldKeys().add("fxyz_srcbillentity");
        e.getFieldKeys().add("fxyz_material");
        e.getFieldKeys().add("fxyz_expenseitems");
        e.getFieldKeys().add("fxyz_brand");
        e.getFieldKeys().add("fxyz_subscribedquantity");
        e.getFieldKeys().add("fxyz_inventoryquantity");
        e.getFieldKeys().add("fxyz_referenceunitprice");
        e.getFieldKeys().add("fxyz_subscriptionquantit");
        e.getFieldKeys().add("fxyz_rowrate");
        e.getFieldKeys().add("fxyz_requestedamounta");
        e.getFieldKeys().add("fxyz_requestedamountb");
        e.getFieldKeys().add("fxyz_amountfield");
        e.getFieldKeys().add("fxyz_taxamount");
        e.getFieldKeys().add("fxyz_reasonforsubscript");
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if("audit".equals(e.getOperationKey())){
            if(e.getDataEntities() != null){
                DynamicObject[] bills = e.getDataEntities();
                for(int i = 0; i < bills.length; i++){
                    DynamicObject bill = bills[i];
                    // The source contract comes from the id and entity name stored on the
                    // agreement.
                    DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.get("fxyz_srcbillid"), bill.getString("fxyz_srcbillentity"));
                    // The contract ledger is optional, as in the cancel and termination plugins.
                    // When none matches, only the contract gets the new rows.
                    DynamicObject contractAccount = BusinessDataServiceHelper.loadSingleFromCache("fxyz_contractparameter", new QFilter[]{new QFilter("fxyz_srcbillid", "=", srcBill.getString("id"))});
                    DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("fxyz_entryentity1");
                    DynamicObjectCollection bdws = srcBill.getDynamicObjectCollection("fxyz_bdw");
                    // Left null when there is no ledger; every use below sits behind the same
                    // contractAccount != null check.
                    DynamicObjectCollection contractAccountbdws = contractAccount == null ? null : contractAccount.getDynamicObjectCollection("fxyz_entryentity1");
                    // Running total of the agreement rows' fxyz_requestedamounta only; tax amounts
                    // are not summed.
                    BigDecimal amount = BigDecimal.ZERO;

                    for (DynamicObject billentry : billentrys) {
                        // Each new row is created from the contract entry's own type, so it
                        // carries that entry's schema. It is added after the existing rows rather
                        // than replacing them.
                        DynamicObject bdw = new DynamicObject(bdws.getDynamicObjectType());
                        // Every copied row is tagged with change type "B"; rows already on the
                        // contract are not touched.
                        bdw.set("fxyz_bdwchangetype", "B");
                        bdw.set("fxyz_material", billentry.getDynamicObject("fxyz_material"));
                        bdw.set("fxyz_expenseitems", billentry.getDynamicObject("fxyz_expenseitems"));
                        bdw.set("fxyz_brand", billentry.getString("fxyz_brand"));
                        bdw.set("fxyz_subscribedquantity", billentry.getBigDecimal("fxyz_subscribedquantity"));
                        bdw.set("fxyz_inventoryquantity", billentry.getBigDecimal("fxyz_inventoryquantity"));
                        bdw.set("fxyz_referenceunitprice", billentry.getBigDecimal("fxyz_referenceunitprice"));
                        bdw.set("fxyz_subscriptionquantit", billentry.getBigDecimal("fxyz_subscriptionquantit"));
                        bdw.set("fxyz_rowrate", billentry.getDynamicObject("fxyz_rowrate"));
                        bdw.set("fxyz_requestedamounta", billentry.getBigDecimal("fxyz_requestedamounta"));
                        bdw.set("fxyz_requestedamountb", billentry.getBigDecimal("fxyz_requestedamountb"));
                        // The contract's fxyz_amountfield takes the agreement row's
                        // fxyz_taxamount, not its fxyz_amountfield. The ledger row below stores
                        // the same value as fxyz_taxamount.
                        bdw.set("fxyz_amountfield", billentry.getBigDecimal("fxyz_taxamount"));
                        bdw.set("fxyz_reasonforsubscript", billentry.getString("fxyz_reasonforsubscript"));
                        bdws.add(bdw);
                        if(contractAccount != null){
                            // The ledger row gets fewer fields than the contract row: no change
                            // type, expense item, brand or reason.
                            DynamicObject contractAccountbdw = new DynamicObject(contractAccountbdws.getDynamicObjectType());
                            contractAccountbdw.set("fxyz_material", billentry.getDynamicObject("fxyz_material"));
                            contractAccountbdw.set("fxyz_subscribedquantity", billentry.getBigDecimal("fxyz_subscribedquantity"));
                            contractAccountbdw.set("fxyz_inventoryquantity", billentry.getBigDecimal("fxyz_inventoryquantity"));
                            contractAccountbdw.set("fxyz_referenceunitprice", billentry.getBigDecimal("fxyz_referenceunitprice"));
                            contractAccountbdw.set("fxyz_subscriptionquantit", billentry.getBigDecimal("fxyz_subscriptionquantit"));
                            contractAccountbdw.set("fxyz_rowrate", billentry.getDynamicObject("fxyz_rowrate"));
                            contractAccountbdw.set("fxyz_requestedamounta", billentry.getBigDecimal("fxyz_requestedamounta"));
                            contractAccountbdw.set("fxyz_requestedamountb", billentry.getBigDecimal("fxyz_requestedamountb"));
                            contractAccountbdw.set("fxyz_taxamount", billentry.getBigDecimal("fxyz_taxamount"));
                            contractAccountbdws.add(contractAccountbdw);
                        }
                        // Example: two agreement rows of 100 and 250 leave amount at 350.
                        amount = amount.add(billentry.getBigDecimal("fxyz_requestedamounta"));
                    }
                    // The collection was grown in place, so setting it back keeps the appended
                    // rows.
                    srcBill.set("fxyz_bdw", bdws);
                    srcBill.set("fxyz_filestatus", "A");
                    // The contract is written before the ledger is touched.
                    SaveServiceHelper.save(new DynamicObject[]{srcBill});
                    if(contractAccount != null){
                        contractAccount.set("fxyz_entryentity1", contractAccountbdws);
                        // The sum is added to the ledger's current fxyz_amount. With 350 from the
                        // rows and 1000 already stored, the ledger ends at 1350.
                        contractAccount.set("fxyz_amount", amount.add(contractAccount.getBigDecimal("fxyz_amount")));
                        contractAccount.set("fxyz_is_archive", false);
                        SaveServiceHelper.save(new DynamicObject[]{contractAccount});
                    }
                }

            }
        }
    }
}
