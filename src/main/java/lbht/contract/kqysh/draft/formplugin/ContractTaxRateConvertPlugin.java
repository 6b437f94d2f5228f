/*
 * Rebuilds each converted target's tax line entries from the expense detail rows of its source
 * bills. The existing entries are cleared, and the source rows are queried by the ids of the bills
 * behind this target. The rows are grouped by tax rate, material, spec and brand. One entry is
 * added per group, holding the matching tax rate record, the material record, the spec and the
 * brand.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.ArrayList;
import java.util.List;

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

public class ContractTaxRateConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String srcName = this.getSrcMainType().getName();    //源单标识
        String tgtName = this.getTgtMainType().getName();    //合同标识
        ExtendedDataEntity[] tgtDataLists = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);   //生成的聚合实体对象集合

        //单体对象循环，形参：单体对象	
        for(ExtendedDataEntity tgtData :tgtDataLists){
            DynamicObject dataEntity = tgtData.getDataEntity();
            // The entries are cleared so the grouped rows replace what the conversion mapped,
            // instead of adding to it.
            DynamicObjectCollection bdwEntity = dataEntity.getDynamicObjectCollection("fxyz_bdw");
    		//清空明细
            bdwEntity.clear();
			
            //获取源单数据包
            List<DynamicObject> convertSource =  (List<DynamicObject>) tgtData.getValue("ConvertSource");
            // Ids of the source bills behind this target, used to limit the query.
            ArrayList<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : convertSource) {
            	ids.add(dynamicObject.getLong("id"));
            }
            // The aliases given here are the names used by the grouping and the row reads below.
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName().toString(),srcName, "id,"  //源单标识+字段
                            +"expenseentryentity.kq_taxrate kq_taxrate,"
                            +"expenseentryentity.expenseamount expenseamount,"
                            +"expenseentryentity.kq_orientryamount kq_orientryamount,"
                            +"expenseentryentity.kq_specs kq_specs,"
                            +"expenseentryentity.kq_brand kq_brand,"
                            +"expenseentryentity.kq_taxamount kq_taxamount,"
                            +"expenseentryentity.kq_material kq_material", 
            				new QFilter[]{new QFilter("id", "in", ids)},"expenseentryentity.kq_taxrate");

            // With no aggregate, grouping leaves one row per distinct combination. For example,
            // three source rows with rate 13 and the same material, spec and brand become one
            // entry.
            rows = rows.groupBy(new String[]{"kq_taxrate","kq_material","kq_specs","kq_brand"}).finish();
            for (Row row : rows) {
            	//生成明细
            	DynamicObject entity = bdwEntity.addNew();	    			
            	//获取税率
            	int tax  = (int) Math.round(row.getDouble("kq_taxrate"));
    			// The rate is rounded to a whole number before it is matched on the rate value, so
    			// 12.6 matches a record with rate 13. If no record matches, the entry's rate stays
    			// empty.
    			DynamicObject taxrate = BusinessDataServiceHelper.loadSingle("bd_taxrate","id",new QFilter[] {new QFilter("taxrate", "=",tax)});
    			//税率
    			entity.set("fxyz_rowrate", taxrate);
    			//物料
    			Long id = row.getLong("kq_material");
    			// The material is loaded by the grouped id, with no extra fields selected.
    			DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material","",new QFilter[] {new QFilter("id", "=",id)});
    			entity.set("fxyz_material", material);
    			entity.set("fxyz_specifications", row.get("kq_specs"));
    			entity.set("fxyz_brand", row.get("kq_brand"));							
            }     	
            // The data set is closed after all entries for this target are built.
            rows.close();
        }
    }
}
