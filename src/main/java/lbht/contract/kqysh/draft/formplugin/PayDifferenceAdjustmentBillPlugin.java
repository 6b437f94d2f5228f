/*
 * Payment difference adjustment bill plugin. It acts only when `fxyz_combofield` is "0" or "1". On
 * every property change it sums the request entry rows' net amount and tax, then handles the
 * changed field: amount in words, spreading a request-amount change over the write-off rows, or
 * net conversion of apportion and write-off amounts. Finally it resets the header total to the sum
 * of the accounting rows' `fxyz_apportidamount`.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import lbht.ledger.utils.MoneyUtil;

public class PayDifferenceAdjustmentBillPlugin extends AbstractBillPlugIn {
    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String pushType = dataEntity.getString("fxyz_combofield");
        // 仅处理索源类型为0或1的单据
        if (("1".equals(pushType)) || "0".equals(pushType))  {
            // The entry rows are collected into lists and reduced with `BigDecimal::add` from
            // zero, so an empty entry gives totals of zero.
            ArrayList<BigDecimal> sqamounta = new ArrayList<>();
            ArrayList<BigDecimal> sqamountb = new ArrayList<>();
            ArrayList<BigDecimal> kkamount = new ArrayList<>();
            ArrayList<BigDecimal> seamount = new ArrayList<>();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("fxyz_entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                //金额
                BigDecimal reqamount = dynamicObject.getBigDecimal("fxyz_reqamount");
                //申请金额
                BigDecimal reqamountunrax = dynamicObject.getBigDecimal("fxyz_reqamountunrax");
                //扣款金额
                BigDecimal deductionamountunrax = dynamicObject.getBigDecimal("fxyz_deductionamountunrax");
                //税额
                BigDecimal taxamount = dynamicObject.getBigDecimal("fxyz_taxamounts");
                sqamounta.add(reqamount);
                sqamountb.add(reqamountunrax);
                kkamount.add(deductionamountunrax);
                seamount.add(taxamount);
            }
            //申请金额总计
            BigDecimal reqamountunraxSum = sqamountb.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            //税额总计
            BigDecimal taxamountSum = seamount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            //获取行号
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // The effective rate is total tax / total net request, at 2 decimals. For example, tax
            // 13 over a net of 100 gives 0.13.
            BigDecimal tax;
            switch(e.getProperty().getName()) {
                // A positive total is written in Chinese words through `MoneyUtil`. Zero or
                // negative clears the field.
                case "fxyz_totalamount"://合计金额大写
                    BigDecimal totalamount = (BigDecimal)this.getModel().getValue("fxyz_totalamount");
                    if (totalamount.compareTo(new BigDecimal(0))>0){
                        String amountlower = MoneyUtil.toChinese(totalamount.toString());
                        this.getModel().setValue("fxyz_amountlower", amountlower);
                    } else {
                        this.getModel().setValue("fxyz_amountlower", null);
                    }
                    break;
                case "fxyz_reqamount":
                    //修改后的值
                    BigDecimal newValue1 = (BigDecimal)e.getChangeSet()[0].getNewValue();
                    // A null new or old value counts as zero, so clearing a cell subtracts its old
                    // amount.
                    newValue1 = newValue1 == null ? BigDecimal.ZERO : newValue1;
                    //修改前的值
                    BigDecimal oldValue1 = (BigDecimal)e.getChangeSet()[0].getOldValue();
                    oldValue1 = oldValue1 == null ? BigDecimal.ZERO : oldValue1;
                    // Only the change is spread. For example, going from 100 to 130 adds 30 across
                    // the write-off rows' reversal amounts.
                    setShareAvgAm(newValue1.subtract(oldValue1), "fxyz_writeoff", "fxyz_reversalamounttax", false);
                    // The write-off grid is refreshed so the spread values are shown.
                    this.getView().updateView("fxyz_writeoff");
                    break;
                case "fxyz_apportamounttax"://分摊金额(含税)
                    // When the total net request is zero no rate can be derived, and the net
                    // amount is left unchanged.
                    if (reqamountunraxSum.compareTo(BigDecimal.ZERO) != 0){
                        tax = taxamountSum.divide(reqamountunraxSum, 2, RoundingMode.HALF_UP);
                        BigDecimal apportamounttax= (BigDecimal)this.getModel().getValue("fxyz_apportamounttax",rowIndex);
                        // An inclusive amount of 113 with an effective rate of 0.13 gives 100.0000
                        // net (4 decimals, half-up).
                        BigDecimal reversalamount = apportamounttax.divide(new BigDecimal(1).add(tax),4, RoundingMode.HALF_UP);
                        this.getModel().setValue("fxyz_apportidamount",reversalamount,rowIndex);
                    }
                    break;

                case "fxyz_amountwritten"://冲销金额(含税)
                    if (reqamountunraxSum.compareTo(BigDecimal.ZERO) != 0){
                        // The effective rate is rebuilt from the current totals, so it follows any
                        // request rows edited in the meantime.
                        tax = taxamountSum.divide(reqamountunraxSum, 2, RoundingMode.HALF_UP);
                        BigDecimal amountwritten= (BigDecimal)this.getModel().getValue("fxyz_amountwritten",rowIndex);
                        //公式 = 冲销金额(含税) /(1+(申请税额Σ/申请金额Σ ))
                        BigDecimal amountwrittennotax = amountwritten.divide(new BigDecimal(1).add(tax),4, RoundingMode.HALF_UP);
                        // The net write-off is written to the same row that was edited.
                        this.getModel().setValue("fxyz_amountwrittennotax",amountwrittennotax,rowIndex);
                    }

                    break;
                default:
                    break;
            }

            // Runs after every change for these source types, whatever field changed, so the total
            // stays in step with the accounting rows.
            ArrayList<BigDecimal> bigDecimals = new ArrayList<>();
            DynamicObjectCollection accountalentrys = dataEntity.getDynamicObjectCollection("fxyz_accountalentry");
            for (DynamicObject accountalentry : accountalentrys) {
                BigDecimal apportidamount = accountalentry.getBigDecimal("fxyz_apportidamount");
                bigDecimals.add(apportidamount);
            }
            //累计冲销金额
            BigDecimal apportidamountSum = bigDecimals.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // The header cumulative write-off is replaced, not accumulated, each time.
            this.getModel().setValue("fxyz_amountfield",apportidamountSum);
            this.getView().updateView("fxyz_amountfield");

        }

    }


    /**
     * Adds `changeVal` to `changeFiled` across the rows of `changeEntry`, or sets it when `flag`
     * is true, in equal parts at 4 decimals. The last row takes the remainder. For example, 10
     * over 3 rows adds 3.3333, 3.3333 and 3.3334, which totals exactly 10.
     */
    private void setShareAvgAm(BigDecimal changeVal, String changeEntry, String changeFiled, boolean flag) {
        DynamicObject currBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection shareEntrys = currBill.getDynamicObjectCollection(changeEntry);
        // With no rows, the change is dropped.
        if (shareEntrys.size() > 0) {
            BigDecimal shareAverageAm = changeVal.divide(new BigDecimal(shareEntrys.size()),4,RoundingMode.HALF_UP);
            Iterator<DynamicObject> iterator = shareEntrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject shareEntry = iterator.next();
                // `seq` is 1-based and model row indexes are 0-based.
                int seq = shareEntry.getInt("seq") - 1;
                // The pre-change value is kept so the last row can be rewritten from its original
                // plus the remainder instead of stacking both amounts.
                BigDecimal oldVal = (BigDecimal)this.getModel().getValue(changeFiled, seq);
                if (flag) {
                    this.getModel().setValue(changeFiled, shareAverageAm, seq);
                } else {
                    this.getModel().setValue(changeFiled, shareEntry.getBigDecimal(changeFiled).add(shareAverageAm), seq);
                }

                if (!iterator.hasNext()) {
                    if (flag) {
                        // In set mode, the last row receives whatever is left after the earlier
                        // rows' shares.
                        this.getModel().setValue(changeFiled, changeVal, seq);
                    } else {
                        this.getModel().setValue(changeFiled, oldVal.add(changeVal), seq);
                    }
                }

                // `changeVal` becomes the remainder still to place, and the last row uses it
                // above.
                changeVal = changeVal.subtract(shareAverageAm);
            }
        }
    }
}
