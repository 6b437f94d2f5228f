/*
 * Keeps the payable amounts on the detail rows (fxyz_entryentity) of a contract payment request in
 * step with loan reversals (fxyz_loanreversalentry) as fields change. A new counterparty on a
 * detail row pulls in the outstanding balance of each loan row paid to the same party. A manual
 * reversal amount on a loan row is totalled onto every detail row with that counterparty. Changes
 * to the requested amount, deduction or deductible tax recompute that row's payable from the
 * reversal it already holds. Each path derives the tax-inclusive payable, copies it to
 * fxyz_unpaidamounts and divides it by one plus the tax rate for the untaxed figure, and every
 * property change refreshes the header total fxyz_amountfield.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * @description： 日常合同付款申请单（草稿）按“借款冲销-科目分录”行项目计算“应付金额（未税）”/“应付金额（含税）”
 */
public class CalculatePayableAmountBillPlugin extends AbstractBillPlugIn {
    /**
     * Only the first entry of the change set is read. rowIndex is a detail row for fxyz_otherside
     * and the three amount fields, but a loan row for fxyz_accloanamount.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //变更行的行号
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        //实现字段值更变逻辑
        switch (e.getProperty().getName()) {
            //交易对方变更 科目分录带出对应借款冲销分录 累加
            case "fxyz_otherside":
                // The new counterparty and each loan row's payee are compared by id.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection loanreversalentrys = dataEntity.getDynamicObjectCollection("fxyz_loanreversalentry");
                // Loan rows are visited in grid order, and matched changes how a later
                // non-matching row is handled, so the order of the loan rows affects the result.
                boolean matched = false;
                for (DynamicObject dynamicObject : loanreversalentrys) {
                    DynamicObject payeer = dynamicObject.getDynamicObject("fxyz_payee");
                    //借款冲销分录 收款方有科目分录交易对方重合的
                    if (newValue != null && payeer != null && newValue.getPkValue().equals(payeer.getPkValue())) {
                        matched = true;
                        //科目分录带出
                        BigDecimal amountpayablea = (BigDecimal) this.getModel().getValue("fxyz_amountpayablea", rowIndex);
                        BigDecimal loanreversalamount = (BigDecimal) this.getModel().getValue("fxyz_loanreversalamount", rowIndex);
                        BigDecimal amountpaida = (BigDecimal) this.getModel().getValue("fxyz_amountpaida");
                        //应付金额 - 本次冲销借款金额
                        BigDecimal subtract = amountpayablea.subtract(loanreversalamount);
                        //应付金额 - 本次冲销借款金额 >= 待冲销借款
                        if (subtract.compareTo(dynamicObject.getBigDecimal("fxyz_beforecurrloan")) >= 0) {
                            //本次冲销借款 = 待冲销借款金额
                            dynamicObject.set("fxyz_accloanamount", dynamicObject.getBigDecimal("fxyz_beforecurrloan"));
                            //累加本次冲销借款金额（科目分录）
                            this.getModel().setValue("fxyz_loanreversalamount", loanreversalamount.add(dynamicObject.getBigDecimal("fxyz_beforecurrloan")), rowIndex);
                            //累加本次实付金额（科目分录）
                            this.getModel().setValue("fxyz_amountpaida", amountpaida.add(dynamicObject.getBigDecimal("fxyz_beforecurrloan")), rowIndex);
                        }
                        //0 < 应付金额 - 本次冲销借款金额 < 待冲销借款
                        if (subtract.compareTo(dynamicObject.getBigDecimal("fxyz_beforecurrloan")) < 0 && subtract.compareTo(new BigDecimal(0)) > 0) {
                            //累加本次冲销借款金额（科目分录）
                            this.getModel().setValue("fxyz_loanreversalamount", loanreversalamount.add(subtract), rowIndex);
                            //累加本次实付金额（科目分录）
                            this.getModel().setValue("fxyz_amountpaida", amountpaida.add(subtract), rowIndex);
                            //本次冲销借款 = 应付金额 - 本次冲销借款金额
                            dynamicObject.set("fxyz_accloanamount", subtract);
                        }
                        //应付金额（含税）=申请含税金额-不含税扣款金额-抵扣税金额-本次冲销借款金额
                        BigDecimal reqamount = (BigDecimal) this.getModel().getValue("fxyz_reqamount", rowIndex);
                        BigDecimal deductionamount = (BigDecimal) this.getModel().getValue("fxyz_deductionamount", rowIndex);
                        BigDecimal taxdeductiontax = (BigDecimal) this.getModel().getValue("fxyz_taxdeductiontax", rowIndex);
                        // The reversal is read back from the model because one of the branches
                        // above may just have raised it.
                        BigDecimal newloanreversalamount = (BigDecimal) this.getModel().getValue("fxyz_loanreversalamount", rowIndex);
                        // Worked example: payable 1000, reversal 0 and a balance of 160 give
                        // subtract 1000 >= 160, so the whole 160 is reversed. With a request of
                        // 1000 and no deductions, the payable then becomes 1000 - 160 = 840. With
                        // a payable of 100 against the same balance, only 100 is reversed. When
                        // subtract is zero or negative, neither branch runs and only this
                        // recomputation happens.
                        BigDecimal subtract1 = reqamount.subtract(deductionamount).subtract(taxdeductiontax).subtract(newloanreversalamount);
                        this.getModel().setValue("fxyz_amountpayablea", subtract1, rowIndex);
                        // On every path that recomputes the payable, the unpaid amount is set
                        // equal to it.
                        this.getModel().setValue("fxyz_unpaidamounts", subtract1, rowIndex);
                        //应付金额(未税) = 应付金额（含税）÷（1+税率）。
                        DynamicObject taxrateRecord = (DynamicObject) this.getModel().getValue("fxyz_taxrate", rowIndex);
                        if (taxrateRecord != null) {
                            BigDecimal newAmountpayablea = (BigDecimal) this.getModel().getValue("fxyz_amountpayablea", rowIndex);
                            // The tax rate is held as a percentage, 13 becomes 0.13. The divide
                            // keeps 4 decimals half-up: 840 / 1.13 =
                            // 743.3628.
                            BigDecimal taxrate = taxrateRecord.getBigDecimal("taxrate").multiply(new BigDecimal(0.01));
                            BigDecimal untaxedPayable = newAmountpayablea.divide(new BigDecimal(1).add(taxrate), 4, BigDecimal.ROUND_HALF_UP);//保留4位小数
                            this.getModel().setValue("fxyz_amountpayableaunrax", untaxedPayable, rowIndex);
                        } else {
                            // Without a tax rate record, the untaxed payable equals the
                            // tax-inclusive one.
                            this.getModel().setValue("fxyz_amountpayableaunrax", subtract1, rowIndex);
                        }
                    } else if (matched) {
                        // A loan row of another payee after a matching one keeps the detail row's
                        // amounts, which already hold that reversal.
                        dynamicObject.set("fxyz_accloanamount", BigDecimal.ZERO);
                    } else {
                        //借款冲销分录收款方与交易对方不一致
                        //应付金额（含税）=申请含税金额-不含税扣款金额-抵扣税金额
                        BigDecimal reqamount = (BigDecimal) this.getModel().getValue("fxyz_reqamount", rowIndex);
                        BigDecimal deductionamount = (BigDecimal) this.getModel().getValue("fxyz_deductionamount", rowIndex);
                        BigDecimal taxdeductiontax = (BigDecimal) this.getModel().getValue("fxyz_taxdeductiontax", rowIndex);
                        // The payable here leaves out any reversal, since the reversal and paid
                        // amounts are both set to zero just below.
                        BigDecimal subtract = reqamount.subtract(deductionamount).subtract(taxdeductiontax);
                        this.getModel().setValue("fxyz_amountpayablea", subtract, rowIndex);
                        this.getModel().setValue("fxyz_unpaidamounts", subtract, rowIndex);
                        //交易对方变更后 本次冲销借款金额、累计实付金额置0
                        this.getModel().setValue("fxyz_loanreversalamount", BigDecimal.ZERO, rowIndex);
                        // On a payee mismatch before any match, the row's reversal and paid amounts
                        // restart from zero.
                        this.getModel().setValue("fxyz_amountpaida", BigDecimal.ZERO, rowIndex);
                        //应付金额(未税) = 应付金额（含税）÷（1+税率）。
                        DynamicObject taxrateRecord = (DynamicObject) this.getModel().getValue("fxyz_taxrate", rowIndex);
                        if (taxrateRecord != null) {
                            // Uses the same percentage conversion and four-decimal half-up
                            // division as the matching branch.
                            BigDecimal newAmountpayablea = (BigDecimal) this.getModel().getValue("fxyz_amountpayablea", rowIndex);
                            BigDecimal taxrate = taxrateRecord.getBigDecimal("taxrate").multiply(new BigDecimal(0.01));
                            BigDecimal untaxedPayable = newAmountpayablea.divide(new BigDecimal(1).add(taxrate), 4, BigDecimal.ROUND_HALF_UP);//保留4位小数
                            this.getModel().setValue("fxyz_amountpayableaunrax", untaxedPayable, rowIndex);
                        } else {
                            this.getModel().setValue("fxyz_amountpayableaunrax", subtract, rowIndex);
                        }
                        //本次冲销借款金额置0
                        dynamicObject.set("fxyz_accloanamount", BigDecimal.ZERO);
                    }
                }
                //刷新分录
                getView().updateView("fxyz_entryentity");
                // Loan rows were changed with set on their own objects, not with setValue, so the
                // collection is written back and the loan grid refreshed to show the new
                // fxyz_accloanamount values.
                dataEntity.set("fxyz_loanreversalentry", loanreversalentrys);
                getView().updateView("fxyz_loanreversalentry");
                break;
            case "fxyz_accloanamount":
                // Every loan row is checked, not only the changed one, and a row above its balance
                // is left out of the total.
                DynamicObject dataEntity2 = this.getModel().getDataEntity(true);
                DynamicObjectCollection loanreversalentry = dataEntity2.getDynamicObjectCollection("fxyz_loanreversalentry");
                ArrayList<BigDecimal> accAmount = new ArrayList<>();
                for (DynamicObject dynamicObject : loanreversalentry) {
                    BigDecimal accloanamount = dynamicObject.getBigDecimal("fxyz_accloanamount");
                    BigDecimal beforecurrloan = dynamicObject.getBigDecimal("fxyz_beforecurrloan");
                    //1. “本次冲销借款金额”不大于待冲销借款金额（大于提示并清零）
                    if (accloanamount.compareTo(beforecurrloan) > 0) {
                        // Any row above its balance brings up the tip, and the amount on rowIndex,
                        // the changed row, is set to zero.
                        this.getView().showTipNotification("借款冲销金额不能大于该分录行借款余额");
                        this.getModel().setValue("fxyz_accloanamount", new BigDecimal(0), rowIndex);
                    } else {
                        accAmount.add(accloanamount);
                    }
                }
                //2.汇总“本次冲销借款金额“字段填写到”借款冲销金额“，且不大于申请不含税金额（大于提示并重填）
                // 冲销借款收款方
                DynamicObject payee = (DynamicObject) this.getModel().getValue("fxyz_payee", rowIndex);
                // 汇总本次冲销借款
                BigDecimal sumaccAmount = accAmount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                //遍历科目分录
                DynamicObjectCollection entryentitys = dataEntity2.getDynamicObjectCollection("fxyz_entryentity");
                // The total from all valid loan rows is written to each detail row whose
                // counterparty matches the changed loan row's payee.
                for (DynamicObject entryentity : entryentitys) {
                    // Only detail rows whose counterparty is the same record as the changed loan
                    // row's payee are updated.
                    DynamicObject otherside = entryentity.getDynamicObject("fxyz_otherside");
                    //冲销借款收款方和科目分录交易对方重合情况下
                    if (otherside != null && payee != null && otherside.getPkValue().equals(payee.getPkValue())) {
                        //申请含税金额
                        BigDecimal reqamount = entryentity.getBigDecimal("fxyz_reqamount");
                        //不含税扣款金额
                        BigDecimal ductionamount = entryentity.getBigDecimal("fxyz_deductionamount");
                        //抵扣税金额
                        BigDecimal taxdeductiontax = entryentity.getBigDecimal("fxyz_taxdeductiontax");
                        //申请不含税金额 = 申请含税金额-不含税扣款金额-抵扣税金额
                        BigDecimal subtract = reqamount.subtract(ductionamount).subtract(taxdeductiontax);
                        // The total may not exceed the request minus the deduction minus the
                        // deductible tax. When it does, only the tip shows and the detail row
                        // keeps its old amounts.
                        if (sumaccAmount.compareTo(subtract) > 0) {
                            //冲销借款主页签 与 科目分录 冲销借款对象匹配重合情况下  冲销借款金额汇总 大于 科目分录 申请不含税金额
                            this.getView().showTipNotification("借款冲销金额汇总不能大于按合同申请金额，请重新填写");
                        } else {
                            //本次冲销借款金额（科目分录）
                            entryentity.set("fxyz_loanreversalamount", sumaccAmount);
                            //累计实付金额（科目分录）
                            entryentity.set("fxyz_amountpaida", sumaccAmount);
                            //应付金额（含税）=申请含税金额-不含税扣款金额-抵扣税金额-本次冲销借款金额
                            BigDecimal yfAmount = reqamount.subtract(ductionamount).subtract(taxdeductiontax).subtract(sumaccAmount);
                            // Example: a total of 300 with request 1000, deduction 50 and tax 100
                            // gives 850 >= 300. Reversal and paid become 300 and the payable
                            // becomes 550. At a rate of 6, the untaxed payable is 550 / 1.06 =
                            // 518.8679.
                            entryentity.set("fxyz_amountpayablea", yfAmount);
                            entryentity.set("fxyz_unpaidamounts", yfAmount);
                            //应付金额(未税) = 应付金额（含税）÷（1+税率）。
                            DynamicObject tax = entryentity.getDynamicObject("fxyz_taxrate");
                            if (tax != null) {
                                BigDecimal taxrate = tax.getBigDecimal("taxrate");
                                // The rate is divided by 100 exactly and added to 1, so a rate of
                                // 13 gives the divisor 1.13.
                                entryentity.set("fxyz_amountpayableaunrax", yfAmount.divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal(100))), 4, BigDecimal.ROUND_HALF_UP));
                            } else {
                                entryentity.set("fxyz_amountpayableaunrax", yfAmount);
                            }

                        }

                    }
                }
                // Detail rows were changed with set rather than setValue, so the collection is
                // written back before the grid refresh shows them.
                dataEntity2.set("fxyz_entryentity", entryentitys);
                //刷新分录
                getView().updateView("fxyz_entryentity");
                break;
            //申请含税金额、不含税扣款金额、抵扣税金额变更，重新计算应付金额
            case "fxyz_reqamount":
            case "fxyz_deductionamount":
            // All three fields share one path, so changing any of them recomputes the payable from
            // the reversal already stored on that row.
            case "fxyz_taxdeductiontax":
                //申请含税金额
                BigDecimal reqamount = (BigDecimal) this.getModel().getValue("fxyz_reqamount", rowIndex);
                //不含税扣款金额
                BigDecimal deductionamount = (BigDecimal) this.getModel().getValue("fxyz_deductionamount", rowIndex);
                //抵扣税金额
                BigDecimal taxdeductiontax = (BigDecimal) this.getModel().getValue("fxyz_taxdeductiontax", rowIndex);
                //本次冲销借款金额
                BigDecimal loanreversalamount = (BigDecimal) this.getModel().getValue("fxyz_loanreversalamount", rowIndex);
                //应付金额（含税）=申请含税金额-不含税扣款金额-抵扣税金额-本次冲销借款金额
                BigDecimal yfamount = reqamount.subtract(deductionamount).subtract(taxdeductiontax).subtract(loanreversalamount);
                // Example: request 1000, deduction 0, tax 130 and reversal 100 give 770. At a rate
                // of 13, the untaxed payable is 770 / 1.13 = 681.4159.
                this.getModel().setValue("fxyz_amountpayablea", yfamount, rowIndex);
                this.getModel().setValue("fxyz_unpaidamounts", yfamount, rowIndex);
                //应付金额(未税) = 应付金额（含税）÷（1+税率）。
                DynamicObject taxrateRecord = (DynamicObject) this.getModel().getValue("fxyz_taxrate", rowIndex);
                if (taxrateRecord != null) {
                    BigDecimal newAmountpayablea = (BigDecimal) this.getModel().getValue("fxyz_amountpayablea", rowIndex);
                    BigDecimal taxrate = taxrateRecord.getBigDecimal("taxrate").multiply(new BigDecimal(0.01));
                    BigDecimal untaxedPayable = newAmountpayablea.divide(new BigDecimal(1).add(taxrate), 4, BigDecimal.ROUND_HALF_UP);//保留4位小数
                    this.getModel().setValue("fxyz_amountpayableaunrax", untaxedPayable, rowIndex);
                } else {
                    this.getModel().setValue("fxyz_amountpayableaunrax", yfamount, rowIndex);
                }
                this.getView().updateView("fxyz_entryentity");
                break;
        }
        //汇总 fxyz_accountalentry 分录的 fxyz_apportidamount 到 fxyz_amountfield
        DynamicObject dataEntity2 = this.getModel().getDataEntity(true);
        // Runs after the switch for every changed property, listed or not, so the header total
        // follows any change to fxyz_accountalentry.
        ArrayList<BigDecimal> bigDecimals = new ArrayList<>();
        DynamicObjectCollection accountalentrys = dataEntity2.getDynamicObjectCollection("fxyz_accountalentry");
        for (DynamicObject accountalentry : accountalentrys) {
            BigDecimal apportidamount = accountalentry.getBigDecimal("fxyz_apportidamount");
            bigDecimals.add(apportidamount);
        }
        // An empty entry gives zero, the starting value of the reduce.
        BigDecimal sum = bigDecimals.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("fxyz_amountfield", sum);
        this.getView().updateView("fxyz_amountfield");
        this.getView().updateView("fxyz_amountfield");
    }
}
