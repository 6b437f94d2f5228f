/*
 * Runs after bills are converted into targets of the main target type and fills cost fields from a
 * contract. For each target, the contract named by its contract number field is loaded. The
 * department and expense item from that contract's first budget allocation row are then written
 * onto every expense detail row. A target whose contract number matches no contract keeps the
 * values the conversion mapped.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractPushDailyConvertPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		String tgtName = getTgtMainType().getName(); //日常报销单体标识
		// Only generated entities of the main target type are processed here.
		ExtendedDataEntity[] tgtDataLists = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);  //生成的聚合实体对象集合
        //单体对象循环，形参：单体对象	
		for(ExtendedDataEntity tgtData :tgtDataLists){
            DynamicObject tgtdataEntity = tgtData.getDataEntity();
            DynamicObjectCollection expenseentryentity = tgtdataEntity.getDynamicObjectCollection("expenseentryentity");
            //合同编号
            String contractno = tgtdataEntity.getString("kq_contractno");
            DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", "fxyz_budgetallocat,fxyz_apportdepart,fxyz_allocataccount",
            		new QFilter[] {new QFilter("fxyz_contractno", "=", contractno)});
			if(conventionalcontract!=null) {
				// Only the first budget allocation row is read; any later rows are ignored.
				DynamicObject apportdepart =conventionalcontract.getDynamicObjectCollection("fxyz_budgetallocat").get(0).getDynamicObject("fxyz_apportdepart");
				DynamicObject allocataccount =conventionalcontract.getDynamicObjectCollection("fxyz_budgetallocat").get(0).getDynamicObject("fxyz_allocataccount");
				if (apportdepart != null) {
					// The reference is reloaded as a full organization record by its id. A null
					// department stays null and is still written to the rows.
					apportdepart = BusinessDataServiceHelper.loadSingle(apportdepart.getLong("id"), "bos_org");
				}
				if (allocataccount != null) {
					allocataccount = BusinessDataServiceHelper.loadSingle(allocataccount.getLong("id"), "er_expenseitemedit");
		        }
				
				//循环明细赋值
				for (DynamicObject entry : expenseentryentity) {
					// Every detail row gets the same department and item, replacing whatever the
					// conversion mapped there.
					entry.set("entrycostdept", apportdepart);
					entry.set("expenseitem", allocataccount);
				}
			}	
        }
	}
}
