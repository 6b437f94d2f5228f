/*
 * Offsets open loans against the payment detail rows of each converted bill after a push-down. For
 * a bill that has a contract, it fetches the loan bills with that contract number and status G.
 * For each loan in turn, every row whose counterparty number equals the loan payee's number takes
 * as much of the loan's open amount as the row has room for. Each offset is logged in the bill's
 * loan-reversal entry, and the row's payable, unpaid and net-of-tax amounts are recalculated. The
 * loan map's amount is reduced in place, so loans and rows share one running balance, and the loop
 * order (loans outer, rows inner) decides who gets offset first.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;

import lbht.contract.kqysh.draft.business.BorrowingBusinessHelper;

/**
 * 付款申请单下推总部关联借款单
 */
public class TotalAssociationLoanBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        // The target main type name is the key that finds the converted bills in the event's
        // extended data set.
        String tgtName = this.getTgtMainType().getName();
        ExtendedDataEntity[] tgtDataLists = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);
        // Each converted bill is handled on its own, with its own loan query and its own running
        // balances.
        for (ExtendedDataEntity tgtData : tgtDataLists) {
            DynamicObject dataEntity = tgtData.getDataEntity();
            DynamicObjectCollection loanreversalentrys = dataEntity.getDynamicObjectCollection("fxyz_loanreversalentry");
            // Loan-reversal records from all rows go into this one bill-level collection.
            DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
            //获取合同编号
            DynamicObject contractnum = dataEntity.getDynamicObject("fxyz_contractnum");
            // Bills without a contract get no offsets, and their row amounts are not recalculated.
            if (contractnum != null) {
                String contractno = contractnum.getString("fxyz_contractno");
                //先查询是否有相关借款单
                QFilter q1 = new QFilter("kq_contractno", "=", contractno).and("billstatus", "in", new String[]{"G"});
                // Returns one map per loan bill. The keys read below supply the loan's number,
                // cost department, company, expense item, borrower, payee, application date,
                // reason, open amount and source id. An empty list leaves every row unchanged.
                ArrayList<Map<String, Object>> datas = BorrowingBusinessHelper.getData(q1);
                // A loan is applied to the matching rows in turn until its amount is used up, and
                // each row rereads its amounts per loan, so later loans see what earlier ones
                // already offset.
                for (Map<String, Object> data : datas) {
                    //如果有的话则判断收款人是否相同，如果相同则自动进行抵消
                    for (DynamicObject entryentity : entryentitys) {
                        // Example: request 1000, deduction 100, already offset 200, loan 500: room
                        // 700 covers it, so offset becomes 700 and paid rises by 500. A next loan of
                        // 400 sees room 200, so only 200 is offset; with no room left a loan is
                        // skipped.
                        DynamicObject otherside = entryentity.getDynamicObject("fxyz_otherside");
                        //相同就进行处理
                        if (data.get("payee") != null && Objects.equals(otherside.getString("number"), ((DynamicObject) data.get("payee")).getString("number"))) {

                            //应付金额
                            BigDecimal reqamount = entryentity.getBigDecimal("fxyz_reqamount");
                            //历史值：累计借款抵消金额
                            BigDecimal loanreversalamount = entryentity.getBigDecimal("fxyz_loanreversalamount");
                            //已付金额
                            BigDecimal amountpaida = entryentity.getBigDecimal("fxyz_amountpaida");
                            //先计算所剩金额进行判断
                            BigDecimal room = reqamount.subtract(entryentity.getBigDecimal("fxyz_deductionamount")).subtract(loanreversalamount);
                            //大于等于则
                            if (room.compareTo((BigDecimal) data.get("amount")) >= 0 && ((BigDecimal) data.get("amount")).signum() > 0) {
                                //把原单金额全部带入借款金额
                                entryentity.set("fxyz_loanreversalamount", loanreversalamount.add((BigDecimal) data.get("amount")));
                                //把原单金额全部更新至已支付金额
                                entryentity.set("fxyz_amountpaida", amountpaida.add((BigDecimal) data.get("amount")));
                                //把单号加入子单据体
                                DynamicObject entry = new DynamicObject(loanreversalentrys.getDynamicObjectType());
                                // The record copies the loan's identifying fields so that the
                                // offset can be traced back to its loan.
                                entry.set("fxyz_loanno", data.get("billNo"));
                                entry.set("fxyz_sourceentrycostdept", data.get("dept"));
                                entry.set("fxyz_sourceentrycostcompa", data.get("company"));
                                entry.set("fxyz_sourceexpenseitem", data.get("item"));
                                entry.set("fxyz_loanperson", data.get("loanperson"));
                                entry.set("fxyz_payee", data.get("payee"));
                                entry.set("fxyz_applicationdate", data.get("applyDate"));
                                entry.set("fxyz_reason", data.get("desc"));
                                // Because earlier rows reduce the map's amount, the before-amount
                                // is what was still open on the loan when this row took its share.
                                entry.set("fxyz_beforecurrloan", data.get("amount"));
                                // Full case: the loan's whole open amount is recorded as offset.
                                entry.set("fxyz_accloanamount", data.get("amount"));
                                entry.set("fxyz_srcid", data.get("srcId"));
                                // When one loan is split over several rows, each row adds its own
                                // record with the same loan number.
                                loanreversalentrys.add(entry);
                            }

                            //小于原单金额且所剩金额大于0
                            if (room.compareTo((BigDecimal) data.get("amount")) < 0 && (room.compareTo(new BigDecimal(0)) > 0)) {
                                //把余额加入借款金额（把借款金额拉满至应付金额）
                                entryentity.set("fxyz_loanreversalamount", loanreversalamount.add(room));
                                //把同余额加入已支付金额
                                entryentity.set("fxyz_amountpaida", amountpaida.add(room));
                                // Partial case: the row is filled up to its payable amount; the
                                // record keeps the loan's open amount as the before-amount but only
                                // the remainder as the offset.
                                DynamicObject entry = new DynamicObject(loanreversalentrys.getDynamicObjectType());
                                entry.set("fxyz_loanno", data.get("billNo"));
                                entry.set("fxyz_sourceentrycostdept", data.get("dept"));
                                entry.set("fxyz_sourceentrycostcompa", data.get("company"));
                                entry.set("fxyz_sourceexpenseitem", data.get("item"));
                                entry.set("fxyz_loanperson", data.get("loanperson"));
                                entry.set("fxyz_payee", data.get("payee"));
                                entry.set("fxyz_applicationdate", data.get("applyDate"));
                                entry.set("fxyz_reason", data.get("desc"));
                                entry.set("fxyz_beforecurrloan", data.get("amount"));
                                // Only the room that was actually filled is recorded as offset
                                // here.
                                entry.set("fxyz_accloanamount", room);
                                entry.set("fxyz_srcid", data.get("srcId"));
                                loanreversalentrys.add(entry);
                            }
                            // What this row took is no longer open on the loan for a later row.
                            data.put("amount", ((BigDecimal) data.get("amount")).subtract(entryentity.getBigDecimal("fxyz_loanreversalamount").subtract(loanreversalamount)));

                            //先计算出扣款金额和借款抵消金额
                            BigDecimal deductionamount = entryentity.getBigDecimal("fxyz_deductionamount");
                            // Read again after a possible update. If neither branch ran, this
                            // still equals the old value, and the amounts below are recalculated
                            // anyway. For example, request 1000, deduction 100 and offset 700 give
                            // a payable of 200.
                            BigDecimal loanreversal = entryentity.getBigDecimal("fxyz_loanreversalamount");
                            //获取本次付款金额
                            //应付金额-扣款金额-借款抵消金额
                            BigDecimal amountPayable = reqamount.subtract(deductionamount).subtract(loanreversal);
                            entryentity.set("fxyz_amountpayablea", amountPayable);
                            // Unpaid is overwritten with the new payable, so any earlier unpaid
                            // value on the row is lost.
                            entryentity.set("fxyz_unpaidamounts", amountPayable);
                            DynamicObject taxrate = entryentity.getDynamicObject("fxyz_taxrate");
                            // Without a tax rate, the net-of-tax amount is the same as the gross
                            // payable.
                            if (taxrate != null) {
                                BigDecimal newamountpayablea = entryentity.getBigDecimal("fxyz_amountpayablea");
                                // The tax rate is stored as a percentage, so it is scaled by 0.01
                                // before being added to 1.
                                BigDecimal taxRateFactor = taxrate.getBigDecimal("taxrate").multiply(new BigDecimal(0.01));
                                // Net of tax at scale 4 half-up: 1130 at
                                // rate 13 gives 1130 / 1.13 = 1000.0000.
                                BigDecimal amountPayableUnRax = newamountpayablea.divide(new BigDecimal(1).add(taxRateFactor), 4, BigDecimal.ROUND_HALF_UP);
                                // The net amount is stored at scale 4, while the gross payable
                                // keeps whatever scale the subtraction produced.
                                entryentity.set("fxyz_amountpayableaunrax", amountPayableUnRax);
                            } else {
                                entryentity.set("fxyz_amountpayableaunrax", amountPayable);
                            }
                        }


                    }


                }
            }
        }


    }
}
