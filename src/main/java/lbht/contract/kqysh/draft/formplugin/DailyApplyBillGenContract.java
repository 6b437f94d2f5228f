/*
 * Conversion plugin that, after a push to a contract, sets each target's bill type and rebuilds
 * its budget allocation entries. The bill type comes from the contracttype option variable, which
 * DailyApplyBillListPlugin and DailyApplyBillPlugin set from the selection dialog. The allocation
 * entries are rebuilt from the expense lines of the source bills. Those lines are grouped per cost
 * department, expense item and calendar month, and each group becomes one row holding
 * tax-inclusive and tax-exclusive amounts, tax, the average rate and the latest date.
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

public class DailyApplyBillGenContract extends AbstractConvertPlugIn{

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// contracttype holds a bos_billtype id as a string; the type is loaded once and shared by
		// every target bill in the batch.
		String contracttypeid = this.getOption().getVariableValue("contracttype");
		DynamicObject contracttype = BusinessDataServiceHelper.loadSingle(contracttypeid,"bos_billtype");
		String targetEntityNumber = this.getTgtMainType().getName();
		String SrcMainEntityNumber =this.getSrcMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject dataEntity = billDataEntity.getDataEntity();
			dataEntity.set("fxyz_billtype", contracttype);
			DynamicObjectCollection budgetallocation = dataEntity.getDynamicObjectCollection("fxyz_budgetallocat");
			// The entry is cleared first so it holds only the rows built from the grouping below.
			budgetallocation.clear();
			// ConvertSource lists the source rows mapped into this target; their ids drive the
			// query, so the lines of several sources merged into one contract are aggregated
			// together.
			List<DynamicObject> convertSource = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
			Set<Long> ids =new HashSet<Long>();
			for (DynamicObject dynamicObject : convertSource) {
				ids.add(dynamicObject.getLong("id"));
			}
			// One row per expense entry of the selected sources, with orgiexpebalanceamount read
			// as the tax-inclusive amount.
			DataSet dailyapplybill = QueryServiceHelper.queryDataSet(this.getClass().getName().toString(),SrcMainEntityNumber, "id,kq_purbillname,kq_purbillno,expenseentryentity.happendate happendate,expenseentryentity.entrycostdept entrycostdept,expenseentryentity.expenseitem expenseitem,expenseentryentity.orgiexpebalanceamount expenseamounttax,expenseentryentity.kq_taxrate kq_taxrate", 
					new QFilter[]{new QFilter("id","in",ids)}, "kq_purbillno");
			// The stored rate is a percentage and becomes a gross-up factor, e.g. 13 gives 0.13 +
			// 1 = 1.13, while the date is split into year and month for grouping.
			dailyapplybill =  dailyapplybill.select(new String[] { "entrycostdept", "expenseitem", "expenseamounttax","Year(happendate) happenyear","Month(happendate) happenmonth","happendate","((kq_taxrate*0.01)+1) taxrate"});
			// A second select is needed because the factor must exist before the division: 113
			// tax-inclusive / 1.13 = 100 tax-exclusive.
			dailyapplybill =  dailyapplybill.select(new String[] { "entrycostdept", "expenseitem", "expenseamounttax","expenseamounttax/taxrate expenseamount","happenyear","happenmonth","happendate","taxrate"});
			// Year and month in the key keep months apart. The averaged taxrate is the plain mean
			// of the lines' factors, not weighted by amount, and fxyz_sharetaxrate receives that
			// factor, e.g. 1.13.
			dailyapplybill = dailyapplybill.groupBy(new String[] {"entrycostdept","expenseitem","happenyear","happenmonth" }).sum("expenseamounttax").sum("expenseamount").avg("taxrate").max("happendate").finish();
			for (Row dailyapply : dailyapplybill) {
				DynamicObject budgetallo = budgetallocation.addNew();
				DynamicObject entrycostdept = BusinessDataServiceHelper.loadSingle(dailyapply.getLong("entrycostdept"),"bos_adminorg");
				budgetallo.set("fxyz_apportdepart",entrycostdept);
				DynamicObject expenseitem = BusinessDataServiceHelper.loadSingle(dailyapply.getLong("expenseitem"),"er_expenseitemedit");
				budgetallo.set("fxyz_allocataccount",expenseitem);
				budgetallo.set("fxyz_apportamounttax",dailyapply.getBigDecimal("expenseamounttax"));
				budgetallo.set("fxyz_apportamount",dailyapply.getBigDecimal("expenseamount"));
				budgetallo.set("fxyz_sharetaxrate",dailyapply.getBigDecimal("taxrate"));
				// Tax is the inclusive sum minus the exclusive sum, e.g. 113 - 100 = 13.
				budgetallo.set("fxyz_sharetaxamount",dailyapply.getBigDecimal("expenseamounttax").subtract(dailyapply.getBigDecimal("expenseamount")));
				budgetallo.set("fxyz_apportmonth",dailyapply.getDate("happendate"));
				budgetallo.set("fxyz_isgenpush", true);
			}
			// The DataSet is closed after each target bill is filled, releasing its resources.
			dailyapplybill.close();
		}
	}

}
