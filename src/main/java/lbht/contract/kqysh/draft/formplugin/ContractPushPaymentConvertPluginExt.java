/*
 * Builds the payment subject of each converted payment request from the contract name and a
 * running count of payments. It runs only for targets whose type field is "0" and whose
 * existing-contract flag is off. The subject is the contract name plus an ordinal, where the
 * ordinal is one more than the number of other requests with the same contract number that are not
 * in status "A". If the target has no contract, the subject is cleared.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractPushPaymentConvertPluginExt extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String srcName = this.getSrcMainType().getName();   //源单标识
        String tgtName = this.getTgtMainType().getName();  //目标单标识
        ExtendedDataEntity[] tgtDataLists = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);  //生成的聚合实体对象集合
        
        //单体对象循环，形参：单体对象	
        for (ExtendedDataEntity tgtDataList : tgtDataLists) {
        	//获取付款申请单实体
        	DynamicObject tgtdataEntity = tgtDataList.getDataEntity();
        	//判断款项类型是不是合同付款
        	String comboField = tgtdataEntity.getString("fxyz_combofield");
        	// Targets of any other type keep whatever subject the conversion mapped.
        	if("0".equals(comboField)) {
        		//根据付款申请单的合同编号查找对应的合同信息
        		DynamicObject contractnum = tgtdataEntity.getDynamicObject("fxyz_contractnum");
        		//判断关联已存在合同
        		boolean doesitexist = tgtdataEntity.getBoolean("fxyz_doesitexist");
        		// When the flag is set, the subject is not touched, even if there is no contract.
        		if(!doesitexist) {
        			if(contractnum!=null) {
        			String contractnames = tgtdataEntity.getString("fxyz_contractname");
        			//付款主题
        			String paymentsubject;
        			
        			String contractno = contractnum.getString("fxyz_contractno");
        			// Leaving out the target's own key keeps it from counting itself.
        			Object id = tgtdataEntity.getPkValue();
        			// Requests in status "A" are not counted as earlier payments.
        			QFilter q1 = new QFilter("billstatus", "<>", "A");
        			QFilter q2 = new QFilter("fxyz_contractnum.fxyz_contractno", "=", contractno);
        			QFilter q3 = new QFilter("id", "<>", id);
        			//获取同合同编号下的单据
        			DynamicObject[] paymentreqs = BusinessDataServiceHelper.load("fxyz_paymentreq", "fxyz_contractnum,billstatus", new QFilter[] {q1,q2,q3});
        			// With no earlier requests, the subject ends in "第一次付款". With two earlier
        			// requests, the ordinal is "3" and the subject ends in "第3次付款".
        			if (paymentreqs.length==0) {
        				paymentsubject=contractnames+"第一次付款";
						tgtdataEntity.set("fxyz_paymentsubject", paymentsubject);
					}else {
						String ordinal = String.valueOf(paymentreqs.length+1);
						paymentsubject=contractnames+"第"+ordinal+"次付款";
						tgtdataEntity.set("fxyz_paymentsubject", paymentsubject);
					}		
        		}
        			// A missing contract leaves no name to build from, so the subject is set to
        			// null.
        			if(contractnum==null) {
        				tgtdataEntity.set("fxyz_paymentsubject", null);
					}
        		}
        	}
        }
    }  
}
