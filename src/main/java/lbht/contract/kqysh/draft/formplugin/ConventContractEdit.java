/*
 * Ties a conventional contract bill to the daily apply bills it was generated from, looked up
 * through the BOTP tracker for fxyz_conventionalcontract. If any er_dailyapplybill source exists,
 * afterBindData disables fxyz_apportdepart. On submit, the fxyz_requestedamounta total over
 * fxyz_bdw must equal the fxyz_amountwritten total over fxyz_expenseapplicat, or the submit is
 * cancelled with an error. A null primary key skips both checks.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 常规合同单
 */
public class ConventContractEdit extends AbstractBillPlugIn  {

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        if (id != null) {
            Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills("fxyz_conventionalcontract", new Long[] {id});

            // Starts empty so a missing er_dailyapplybill key counts the same as having no
            // sources.
            Set<Long> dailyApplyIds = new HashSet<>();
            if (srcBills.containsKey("er_dailyapplybill")) {
                dailyApplyIds = srcBills.get("er_dailyapplybill");
            } 
            if (!dailyApplyIds.isEmpty()) {
            	this.getView().setEnable(false, "fxyz_apportdepart");
            } 
        }
    }
	
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("submit", formOperate.getOperateKey())) {
        	 Long id = (Long) this.getModel().getDataEntity().getPkValue();
             if (id != null) {
                 Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills("fxyz_conventionalcontract", new Long[] {id});

                 Set<Long> dailyApplyIds = new HashSet<>();
                 if (srcBills.containsKey("er_dailyapplybill")) {
                     dailyApplyIds = srcBills.get("er_dailyapplybill");
                 } 
                 if (!dailyApplyIds.isEmpty()) {
                     BigDecimal requestedamounta = this.sumEntryField("fxyz_bdw","fxyz_requestedamounta");
                     BigDecimal amountwritten = this.sumEntryField("fxyz_expenseapplicat","fxyz_amountwritten");
                     // compareTo ignores scale, so 100.0 and 100.00 count as equal here, where
                     // equals would not.
                     if (requestedamounta.compareTo(amountwritten) != 0) {
                     	args.setCancel(true);
                     	this.getView().showErrorNotification("标的物明细页签申请金额（含税）合计不等于费用明细页签冲销金额合计，请检查！");
                     }
                 }
             }
        }
    	
    }
	
	 /**
	  * Adds the field over every row of the entry, skipping null values; a null or empty entry
	  * gives 0, e.g. rows of 10, null and 5.5 sum to 15.5.
	  */
	 private BigDecimal sumEntryField(String entryFormId, String filedId) {
	    	//汇总分录中指定字段的值
	    	DynamicObjectCollection docs = this.getModel().getEntryEntity(entryFormId);
	    	BigDecimal filedTotal = new BigDecimal(0);
	    	if (docs != null) {
	    		for (DynamicObject doc : docs) {
	    			BigDecimal filedQty = doc.getBigDecimal(filedId);
	    			if (filedQty != null) {
	    				filedTotal = filedTotal.add(filedQty);
	    			}
	    		}
	    	}
	    	return filedTotal;
	    }
	
}
