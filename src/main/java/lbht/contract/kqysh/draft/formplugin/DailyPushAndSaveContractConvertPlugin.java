/*
 * Rebuilds the budget allocation rows of each bill produced by a conversion, using the expense
 * entries of its daily source bills. After conversion, each target bill's fxyz_budgetallocat rows
 * are cleared and the source bills' expense entries are queried. Those entries are grouped by cost
 * department, expense item and month. One allocation row is then written per group, holding
 * tax-inclusive, tax-exclusive and tax amounts.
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

public class DailyPushAndSaveContractConvertPlugin extends AbstractConvertPlugIn{

    @SuppressWarnings("unchecked")
	@Override
    public void afterConvert(AfterConvertEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        String SrcMainEntityNumber = this.getSrcMainType().getName();
        // Only converted bills of the target main entity are processed, and one target bill may
        // merge several source bills.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for(ExtendedDataEntity billDataEntity : billDataEntitys){
            DynamicObject  dataEntity = billDataEntity.getDataEntity();
            
            DynamicObjectCollection budgetallocation = 
            		dataEntity.getDynamicObjectCollection("fxyz_budgetallocat");
            // Rows filled by the conversion mapping are dropped so that only the grouped rows
            // written below remain.
            budgetallocation.clear();
            
            // The ids of every source bill merged into this target form the query filter, and the
            // set collapses duplicates.
            List<DynamicObject> convertSource =  (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
            Set<Long> ids = new HashSet<>();
            for(DynamicObject dynamicObject :convertSource) {
            	ids.add(dynamicObject.getLong("id"));
            }
            
            DataSet dailyapplybill = QueryServiceHelper.queryDataSet(getClass().getName().toString(), 
            		SrcMainEntityNumber , "id,kq_purbillname,kq_purbillno," + 
            				"expenseentryentity.happendate happendate,expenseentryentity.entrycostdept entrycostdept," + 
            				"expenseentryentity.expenseitem expenseitem,expenseentryentity.orgiexpebalanceamount expenseamounttax," + 
            				"expenseentryentity.kq_taxrate kq_taxrate",
            				new QFilter[] {new QFilter("id", "in", ids)},"kq_purbillno");
            // The percent rate becomes a divisor, so a kq_taxrate of 13 gives 1.13.
            dailyapplybill = dailyapplybill.select(new String[] {"entrycostdept","expenseitem","expenseamounttax","Year(happendate) happenyear"
            		,"Month(happendate) happenmonth","happendate","((kq_taxrate*0.01)+1) taxrate"});
            // The tax-exclusive amount of each entry is its tax-inclusive amount divided by the
            // divisor: 113 / 1.13 gives 100.
            dailyapplybill = dailyapplybill.select(new String [] {"entrycostdept","expenseitem","expenseamounttax","expenseamounttax/taxrate expenseamount"
            		, "happenyear","happenmonth","happendate","taxrate"});
            // Each department, item, year and month gets one row: amounts are summed, the divisor
            // is averaged and the latest date is kept. For example, entries of 113 and 226 at 13%
            // in one month give 339 and 300.
            dailyapplybill = dailyapplybill.groupBy(new String [] {"entrycostdept","expenseitem","happenyear","happenmonth"}).sum("expenseamounttax")
            		.sum("expenseamount").avg("taxrate").max("happendate").finish();
            for(Row dailyapply : dailyapplybill){
            	DynamicObject budgetallo =  budgetallocation.addNew();
            	DynamicObject entrycostdept = BusinessDataServiceHelper.loadSingle(dailyapply.getLong("entrycostdept"),"bos_adminorg");
            	budgetallo.set("fxyz_apportdepart", entrycostdept);
            	DynamicObject expenseitem = BusinessDataServiceHelper.loadSingle(dailyapply.getLong("expenseitem"),"er_expenseitemedit");
            	budgetallo.set("fxyz_allocataccount", expenseitem);
            	budgetallo.set("fxyz_apportamounttax", dailyapply.getBigDecimal("expenseamounttax"));
            	budgetallo.set("fxyz_apportamount", dailyapply.getBigDecimal("expenseamount"));
            	budgetallo.set("fxyz_sharetaxrate", dailyapply.getBigDecimal("taxrate"));
            	// The tax amount is the difference of the two sums, so 339 − 300 gives 39 in the
            	// example above.
            	budgetallo.set("fxyz_sharetaxamount", (dailyapply.getBigDecimal("expenseamounttax")).subtract(dailyapply.getBigDecimal("expenseamount")));
            	// The latest occurrence date in the group stands for the group's month.
            	budgetallo.set("fxyz_apportmonth", dailyapply.getDate("happendate"));
            	// Flags the row as one written by this conversion.
            	budgetallo.set("fxyz_isgenpush", true);
            }
            // The dataset is closed only after every grouped row has been read into the bill.
            dailyapplybill.close();
        }
    }	
}
