/*
 * Rebuilds the fxyz_bdw entry of each target bill after a conversion. It replaces the entry's rows
 * with one row per distinct combination of tax rate, material, specs and brand found in the source
 * bills' expenseentryentity rows. For each target it gathers the ids of its source bills and
 * queries their entry rows as a DataSet. It then groups the rows and sums the tax, taxed amount
 * and original amount. Finally it fills one new row per group, resolving the tax-rate and material
 * basedata by lookup.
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

/**
 * 按税率、物料、规格型号、品牌合并源单分录生成目标单分录
 */
public class ContractMergeTaxRateConvertPlugin extends AbstractConvertPlugIn {



    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String srcName = this.getSrcMainType().getName();//源单实体标识
        String tgtName = this.getTgtMainType().getName();//目标单实体标识
        //目标单数据
        ExtendedDataEntity[] targets = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);
        // Each target bill is handled on its own, with its own source ids and its own query.
        for (ExtendedDataEntity target : targets) {
            //对账单直接赋值
            DynamicObject dataEntity = target.getDataEntity();
            //合同对账单分录
            DynamicObjectCollection bdwEntity = dataEntity.getDynamicObjectCollection("fxyz_bdw");
            // Rows produced by the standard field mapping are discarded so that only the grouped
            // rows remain.
            bdwEntity.clear();//清空分录
            //源单单据
            List<DynamicObject> convertSource = (List) target.getValue("ConvertSource");
            ArrayList<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : convertSource) {
                ids.add(dynamicObject.getLong("id"));
            }
            //分组查询 物料 规格型号 品牌 税率 取合计 税额 价税合计 不含税金额
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcName, "id,expenseentryentity.kq_taxrate kq_taxrate,expenseentryentity.expenseamount expenseamount,expenseentryentity.kq_orientryamount kq_orientryamount,expenseentryentity.kq_taxamount kq_taxamount,expenseentryentity.kq_specs kq_specs,expenseentryentity.kq_brand kq_brand,expenseentryentity.kq_material kq_material", new QFilter[]{new QFilter("id", "in", ids)}, "expenseentryentity.kq_taxrate");
            //分组汇总
            rows = rows.groupBy(new String[]{"kq_taxrate", "kq_material", "kq_specs","kq_brand"})
                    .sum("kq_taxamount")
                    .sum("expenseamount")
                    .sum("kq_orientryamount")
                    .finish();
            // Each group row carries the four key fields and the three sums; the source query is
            // ordered by tax rate.
            for (Row row : rows) {
                //对账单添加行
                DynamicObject entity = bdwEntity.addNew();
                //行税率
                int tax =  (int) Math.round(row.getDouble("kq_taxrate"));
                DynamicObject taxrate = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id", new QFilter[]{new QFilter("taxrate", "=", tax)});
                entity.set("fxyz_rowrate", taxrate);
                //物料
                Long materialId = row.getLong("kq_material");
                // The material column holds the id grouped on, which is used to load the material
                // record.
                DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "", new QFilter[]{new QFilter("id", "=", materialId)});
                entity.set("fxyz_material", material);
                //税额
                entity.set("fxyz_amountfield",row.get("kq_taxamount"));
                //应请款（价税合计）
                entity.set("fxyz_requestedamounta",row.get("expenseamount"));
                //应请款（不含税）
                entity.set("fxyz_requestedamountb",row.get("kq_orientryamount"));
                //规格型号
                entity.set("fxyz_specifications",row.get("kq_specs"));
                //品牌
                entity.set("fxyz_brand",row.get("kq_brand"));
            }
            // Closing the grouped DataSet after each target releases the query before the next
            // target is processed.
            rows.close();
        }
    }
}
