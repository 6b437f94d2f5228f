/*
 * Conversion plugin. After documents are pushed, it rebuilds each target's `fxyz_entryentity` so
 * that there is one row per distinct tax rate. It collects the ids of the source bills merged into
 * each target and queries their expense entries. It sums `orgiexpebalanceamount` per `kq_taxrate`,
 * then fills each row with the matching `bd_taxrate` record, the gross amount, the net amount, the
 * tax and the unpaid amounts.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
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

public class MergeTaxRateConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String srcName = this.getSrcMainType().getName();
        String tgtName = this.getTgtMainType().getName();

        // Only target entities of the target main type are processed.
        ExtendedDataEntity[] tgtDataLists = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);

        for (ExtendedDataEntity tgtData : tgtDataLists) {
            DynamicObject dataEntity = tgtData.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
            // Rows mapped by the conversion rules are dropped, because every row is rebuilt from
            // the grouped query below.
            entryEntity.clear();

            // `ConvertSource` lists the source bills merged into this target. Their ids limit the
            // query to those bills.
            List<DynamicObject> convertSource = (List<DynamicObject>) tgtData.getValue("ConvertSource");
            //源单ID集合
            ArrayList<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : convertSource) {
                ids.add(dynamicObject.getLong("id"));
            }
            //按税率汇总源单金额
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcName, "id,expenseentryentity.kq_taxrate kq_taxrate,expenseentryentity.orgiexpebalanceamount orgiexpebalanceamount", new QFilter[]{new QFilter("id", "in", ids)}, "expenseentryentity.kq_taxrate");
            // Grouping sums balances per rate. For example, entries (6, 100), (6, 50) and (13,
            // 200) become two rows: 6 → 150 and 13 → 200.
            rows = rows.groupBy(new String[]{"kq_taxrate"}).sum("orgiexpebalanceamount").finish();
            for (Row row : rows) {
                DynamicObject entity = entryEntity.addNew();
                // The rate is rounded to a whole number to match `bd_taxrate.taxrate`. For
                // example, 6.0 becomes 6.
                int tax = (int) Math.round(row.getDouble("kq_taxrate"));
                //税率小数
                BigDecimal taxratemath = row.getBigDecimal("kq_taxrate").multiply(new BigDecimal(0.01));
                // The rate record is loaded by its whole-number value with only the id field, and
                // is attached as the row's tax rate.
                DynamicObject taxrate = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id", new QFilter[]{new QFilter("taxrate", "=", tax)});
                entity.set("fxyz_taxrate",taxrate);
                // The gross request amount is the summed balance of all source entries with this
                // rate.
                entity.set("fxyz_reqamount",row.getBigDecimal("orgiexpebalanceamount"));

                //不含税请求金额
                entity.set("fxyz_reqamountunrax",row.getBigDecimal("orgiexpebalanceamount").divide(taxratemath.add(new BigDecimal(1)),2,BigDecimal.ROUND_HALF_UP));

                BigDecimal reqamount = entity.getBigDecimal("fxyz_reqamount");
                BigDecimal reqamountunrax = entity.getBigDecimal("fxyz_reqamountunrax");
                // Tax is gross minus net. For example, 106 at 6% gives a net of 106 / 1.06 =
                // 100.00 (2 decimals, half-up) and a tax of 6.00.
                entity.set("fxyz_taxamounts",reqamount.subtract(reqamountunrax));
                entity.set("fxyz_amountpayablea",reqamount);
                entity.set("fxyz_amountpayableaunrax",reqamountunrax);

                //未付金额
                entity.set("fxyz_unpaidamounts",reqamount);
            }
        }


    }

}
