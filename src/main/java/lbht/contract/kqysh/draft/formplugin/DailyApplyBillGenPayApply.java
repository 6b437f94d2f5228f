/*
 * Conversion plugin that, after a push, rebuilds each target bill's fxyz_accountalentry entries
 * from the expense lines of the source bills mapped into it. The lines are queried by source id
 * and grouped by cost department and expense item. Each group becomes one row with the summed
 * amount, averaged rate and latest date. Unlike DailyApplyBillGenContract, it sets no bill type,
 * tax amount or push flag.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DailyApplyBillGenPayApply extends AbstractConvertPlugIn{

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		String targetEntityNumber = this.getTgtMainType().getName();
		String SrcMainEntityNumber =this.getSrcMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject dataEntity = billDataEntity.getDataEntity();
			DynamicObjectCollection budgetallocation = dataEntity.getDynamicObjectCollection("fxyz_accountalentry");
			// Cleared first so the entry holds only the rows built below.
			budgetallocation.clear();
			// These are the ids of the source rows behind this target; with several sources, all
			// their lines are aggregated together.
			List<DynamicObject> convertSource = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
			Set<Long> ids =new HashSet<Long>();
			for (DynamicObject dynamicObject : convertSource) {
				ids.add(dynamicObject.getLong("id"));
			}
			DataSet dailyapplybill = QueryServiceHelper.queryDataSet(this.getClass().getName().toString(),SrcMainEntityNumber, "id,kq_purbillname,kq_purbillno,expenseentryentity.happendate happendate,expenseentryentity.entrycostdept entrycostdept,expenseentryentity.expenseitem expenseitem,expenseentryentity.orgiexpebalanceamount expenseamounttax,expenseentryentity.kq_taxrate kq_taxrate", 
					new QFilter[]{new QFilter("id","in",ids)}, "kq_purbillno");
			// Here the percentage becomes a plain fraction, e.g. 13 gives 0.13, without the +1
			// gross-up used in the contract conversion.
			dailyapplybill =  dailyapplybill.select(new String[] { "entrycostdept", "expenseitem", "expenseamounttax","Year(happendate) happenyear","Month(happendate) happenmonth","happendate","(kq_taxrate*0.01) taxrate"});
			// expenseamount is a copy of the tax-inclusive amount, so both sums written below are
			// equal, e.g. 113 and 113.
			dailyapplybill =  dailyapplybill.select(new String[] { "entrycostdept", "expenseitem", "expenseamounttax","expenseamounttax expenseamount","happenyear","happenmonth","happendate","taxrate"});
			// No month in the grouping: March and April rows for the same department and item
			// merge into one, with the amounts summed, the rate averaged and the latest date kept.
			dailyapplybill = dailyapplybill.groupBy(new String[] {"entrycostdept","expenseitem" }).sum("expenseamounttax").sum("expenseamount").avg("taxrate").max("happendate").finish();
			for (Row dailyapply : dailyapplybill) {
				DynamicObject budgetallo = budgetallocation.addNew();
				// Each group key is loaded back as a full object, one query per row, so the
				// base-data fields receive objects rather than raw ids.
				DynamicObject entrycostdept = BusinessDataServiceHelper.loadSingle(dailyapply.getLong("entrycostdept"),"bos_adminorg");
				budgetallo.set("fxyz_budgetdept",entrycostdept);
				DynamicObject expenseitem = BusinessDataServiceHelper.loadSingle(dailyapply.getLong("expenseitem"),"er_expenseitemedit");
				budgetallo.set("fxyz_allocationaccount",expenseitem);
				budgetallo.set("fxyz_apportamounttax",dailyapply.getBigDecimal("expenseamounttax"));
				budgetallo.set("fxyz_apportidamount",dailyapply.getBigDecimal("expenseamount"));
				// The averaged fraction is an unweighted mean, e.g. lines at 13 and 9 give 0.11.
				budgetallo.set("fxyz_sharetaxrate",dailyapply.getBigDecimal("taxrate"));
				budgetallo.set("fxyz_apportimonth",dailyapply.getDate("happendate"));
			}
		}
	}

}
