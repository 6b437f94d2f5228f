/*
 * Blocks a submit unless the bill's subject-matter entry (fxyz_bdw) has at least one row and every
 * row has its fxyz_rowrate reference filled in.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @description 标的物明细分录税率校验
 **/
public class ContractCheckTaxRateOptPlugin extends AbstractOperationServicePlugIn {
    /**
     * Loads the entry and its rate field so the submit check below can read them from the bills it
     * receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_bdw");
        e.getFieldKeys().add("fxyz_rowrate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if(StringUtils.equals("submit",operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection bdw = bill.getDynamicObjectCollection("fxyz_bdw");
                // An empty entry cancels at once; the per-row rate check only runs when rows
                // exist.
                if(bdw.size()==0){
                    e.setCancel(true);
                    e.setCancelMessage("请新增标的物明细分录并填写税率后进行提交");
                }else {
                    // An unset rate reference comes back as null, so one null row is enough to
                    // cancel. Example: rows with rates 13%, empty, 6% collect [rate, null, rate]
                    // and the submit stops.
                    ArrayList<DynamicObject> taxrate = new ArrayList<>();
                    for (DynamicObject dynamicObject : bdw) {
                        DynamicObject rowrate = dynamicObject.getDynamicObject("fxyz_rowrate");
                        taxrate.add(rowrate);
                    }
                    if(taxrate.contains(null)){
                        // The cancel flag and message sit on the shared operation arguments, not
                        // on the bill.
                        e.setCancel(true);
                        e.setCancelMessage("标的物明细分录中“税率”为空，不允许提交");
                    }
                }
            }
        }
    }
}
