/*
 * Handles the refundbond and deposit operations on a bill, writing each entry row's actual amount
 * back into matching payment request, contract, contract parameter and payee registration records.
 * beforeExecuteOperationTransaction cancels the operation when the bill's status field is already
 * "1". After the transaction, each entry row drives a lookup of a payment request with billstatus
 * "C", matched on the bill's request number and on either the row's contract number or the bill's
 * random code. A matched request gets its row amount replaced, linked records get the amount added
 * to every row, and the bill's status flag is set to "1" and saved.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 退保证金（refundbond）/ 收取押金（deposit）操作插件
 * 根据单据分录的实际金额回写已审核的付款申请单，并累加常规合同、合同参数或领用备案中的对应金额，
 * 处理完成后标记保证金/押金状态，防止重复操作
 */
public class RefundBondListOptPlugin extends AbstractOperationServicePlugIn {
    /**
     * Operation key for the refund path; it is also a switch case label, so it has to stay a
     * compile-time constant.
     */
    static final String refundbond = "refundbond";
    /**
     * Operation key for the deposit path, used the same way as refundbond.
     */
    static final String deposit = "deposit";

    /**
     * Adds the fields read later to the operation's field list, so the operation loads them into
     * the bills passed to both execution hooks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("e_actamt");//实退金额
        e.getFieldKeys().add("contractnumber");//合同编号
        e.getFieldKeys().add("e_sourcebillentryid");
        e.getFieldKeys().add("kq_collectionrandomcod");
        e.getFieldKeys().add("kq_payapplication");
        e.getFieldKeys().add("kq_marginstatus");
        e.getFieldKeys().add("kq_depositstatus");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        if (operationKey.equals(refundbond) || operationKey.equals(deposit) && e.getDataEntities() != null) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // These four bill-level values are read once per bill, before the entry loop, so
                // every entry row of the bill sees the same values.
                final String collectionRandomCod = bill.getString("kq_collectionrandomcod");//领用随机码
                final String payapplication = bill.getString("kq_payapplication");//付款申请单号
                // A status of "0" lets a row be processed. Because this local copy is not re-read
                // after bill.set writes "1", later entry rows of the same bill still pass the "0"
                // check.
                final String marginstatus = bill.getString("kq_marginstatus");
                final String depositstatus = bill.getString("kq_depositstatus");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    final BigDecimal actAmtAmount = entry.getBigDecimal("e_actamt");//实缴金额
                    final String contractnumber = entry.getString("contractnumber");//合同编号
                    final String sourcebillentryid = entry.getString("e_sourcebillentryid");//付款申请单分录内码
                    // Each entry row is dispatched separately, so one bill with three rows can
                    // update the same payment request and contracts three times.
                    switch (operationKey) {
                        case refundbond:
                            // Contract path: the row's contract number must be non-null and the
                            // bill's random code must be exactly the empty string; a null random
                            // code skips this branch.
                            if (contractnumber != null && "".equals(collectionRandomCod) && marginstatus.equals("0")) {
                                //1.根据合同编号获取常规付款申请单 2.更新常规付款申请单实收字段 3.更新常规合同投标保证金-合同质保金-实退金额字段
                                // 4.更新合同参数-第三方存款-保证退款-实退金额
                                QFilter q1 = new QFilter("billstatus", "=", "C");
                                // The request must match the bill's request number, the contract
                                // number reached through its fxyz_contractnum reference,
                                // combofield "2" and billstatus "C"; loadSingle gives null when
                                // nothing matches, and then nothing below runs.
                                QFilter q2 = new QFilter("billno", "=", payapplication);
                                QFilter q3 = new QFilter("fxyz_contractnum.fxyz_contractno", "=", contractnumber);
                                QFilter q4 = new QFilter("fxyz_combofield", "=", "2");
                                DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq", "billno,fxyz_contractnum,,fxyz_combofield,fxyz_entryentity,fxyz_amountpaida,billstatus", new QFilter[]{q1, q2, q3, q4});
                                if (paymentreq != null) {
                                    DynamicObjectCollection entryentitys = paymentreq.getDynamicObjectCollection("fxyz_entryentity");
                                    for (DynamicObject entryentity : entryentitys) {
                                        // The request row this entry row was pushed from gets
                                        // its actual amount, replacing any earlier value.
                                        if (String.valueOf(entryentity.getLong("id")).equals(sourcebillentryid)) {
                                            entryentity.set("fxyz_amountpaida", actAmtAmount);
                                        }
                                    }
                                    paymentreq.set("fxyz_entryentity", entryentitys);
                                    // The request is saved before the contract lookups, so its
                                    // write-back persists even when neither contract record is
                                    // found.
                                    SaveServiceHelper.save(new DynamicObject[]{paymentreq});
                                    // The contract number comes from the loaded request's
                                    // reference; the q3 filter makes it equal to the row's
                                    // contract number.
                                    final String contractnum = paymentreq.getDynamicObject("fxyz_contractnum").getString("fxyz_contractno");
                                    QFilter q5 = new QFilter("billstatus", "=", "C");
                                    QFilter q6 = new QFilter("fxyz_contractno", "=", contractnum);
                                    DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", "billstatus,fxyz_contractno,fxyz_qualitystaentry,fxyz_refundamount", new QFilter[]{q5, q6});
                                    if (conventionalcontract != null) {
                                        DynamicObjectCollection qualitystaentrys = conventionalcontract.getDynamicObjectCollection("fxyz_qualitystaentry");
                                        // Every row of the guarantee entry gets the same amount
                                        // added, not only one row: a row holding 100 with an
                                        // actual amount of 30 becomes 130.
                                        for (DynamicObject qualitystaentry : qualitystaentrys) {
                                            final BigDecimal refundamount = qualitystaentry.getBigDecimal("fxyz_refundamount");
                                            qualitystaentry.set("fxyz_refundamount", refundamount.add(actAmtAmount));
                                        }
                                        conventionalcontract.set("fxyz_qualitystaentry", qualitystaentrys);
                                        SaveServiceHelper.save(new DynamicObject[]{conventionalcontract});
                                    }
                                    // Contract parameters are filtered on a field named status
                                    // rather than billstatus, with the same value "C".
                                    QFilter q7 = new QFilter("status", "=", "C");
                                    QFilter q8 = new QFilter("fxyz_contractno", "=", contractnum);
                                    DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "fxyz_contractno,status,fxyz_performanceentry,fxyz_refundamount", new QFilter[]{q7, q8});
                                    if (contractparameter != null) {
                                        //合同参数 第三方存款-保证金退款
                                        DynamicObjectCollection performanceentrys = contractparameter.getDynamicObjectCollection("fxyz_performanceentry");
                                        // As with the contract, each performance row accumulates
                                        // the full actual amount.
                                        for (DynamicObject performanceentry : performanceentrys) {
                                            final BigDecimal refundamount = performanceentry.getBigDecimal("fxyz_refundamount");
                                            performanceentry.set("fxyz_refundamount", refundamount.add(actAmtAmount));
                                        }
                                        contractparameter.set("fxyz_performanceentry", performanceentrys);
                                        SaveServiceHelper.save(new DynamicObject[]{contractparameter});
                                    }
                                    // Set whenever the payment request matched, whether or not a
                                    // conventional contract or contract parameter was found.
                                    bill.set("kq_marginstatus", "1");
                                }
                            }
                            // Registration path: contract number exactly empty and random code
                            // non-null. When both values are empty strings, this branch and the
                            // contract branch both run for the same row.
                            if ("".equals(contractnumber) && collectionRandomCod != null && marginstatus.equals("0")) {
                                //领用随机码不为空,合同编号为空,更新对应领用备案的实退金额
                                QFilter q1 = new QFilter("billstatus", "=", "C");
                                // Only requests with combofield "3" and the bill's random code and
                                // request number qualify here.
                                QFilter q2 = new QFilter("fxyz_combofield", "=", "3");
                                QFilter q3 = new QFilter("fxyz_collectionrandomcod", "=", collectionRandomCod);
                                QFilter q4 = new QFilter("billno", "=", payapplication);
                                DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq", "billno,fxyz_combofield,billstatus,fxyz_collectionrandomcod,fxyz_entryentity,fxyz_amountpaida", new QFilter[]{q1, q2, q3, q4});
                                if (paymentreq != null) {
                                    DynamicObjectCollection entryentitys = paymentreq.getDynamicObjectCollection("fxyz_entryentity");
                                    for (DynamicObject entryentity : entryentitys) {
                                        // Same id-to-string match as the contract path; the amount
                                        // replaces the request row's value rather than adding to
                                        // it.
                                        if (String.valueOf(entryentity.getLong("id")).equals(sourcebillentryid)) {
                                            entryentity.set("fxyz_amountpaida", actAmtAmount);
                                        }
                                    }
                                    paymentreq.set("fxyz_entryentity", entryentitys);
                                    SaveServiceHelper.save(new DynamicObject[]{paymentreq});
                                    // The registration is looked up by the random code stored on
                                    // the request, which the q3 filter makes equal to the bill's
                                    // code.
                                    final String randomcod = paymentreq.getString("fxyz_collectionrandomcod");
                                    QFilter q5 = new QFilter("billstatus", "=", "C");
                                    QFilter q6 = new QFilter("fxyz_randomcode", "=", randomcod);
                                    DynamicObject payeereg = BusinessDataServiceHelper.loadSingle("fxyz_payeereg", "billstatus,fxyz_randomcode,fxyz_entryentity,fxyz_refundamount", new QFilter[]{q5, q6});
                                    if (payeereg != null) {
                                        DynamicObjectCollection entitys = payeereg.getDynamicObjectCollection("fxyz_entryentity");
                                        // Every registration row accumulates the actual amount,
                                        // e.g. 50 plus 20 gives 70.
                                        for (DynamicObject entity : entitys) {
                                            final BigDecimal refundamount = entity.getBigDecimal("fxyz_refundamount");
                                            entity.set("fxyz_refundamount", refundamount.add(actAmtAmount));
                                        }
                                        payeereg.set("fxyz_entryentity", entitys);
                                        SaveServiceHelper.save(new DynamicObject[]{payeereg});
                                        // Unlike the contract path, the status flag is set only
                                        // when a registration is found; a matched request alone
                                        // leaves it at "0".
                                        bill.set("kq_marginstatus", "1");
                                    }
                                }
                            }
                            // The bill is saved once per refund entry row, whether or not either
                            // branch changed anything.
                            SaveServiceHelper.save(new DynamicObject[]{bill});
                            break;
                        case deposit:
                            // Deposit has only a contract path; a row with a null contract number
                            // or a bill whose deposit status is not "0" does nothing.
                            if (contractnumber != null && depositstatus.equals("0")) {
                                //1.根据合同编号获取常规付款申请单 2.更新常规付款申请单实收字段 3.更新常规合同（按金额收取）-已收（实退）金额字段
                                // 4.更新合同参数（实收金额）
                                QFilter q1 = new QFilter("billstatus", "=", "C");
                                QFilter q2 = new QFilter("billno", "=", payapplication);
                                QFilter q3 = new QFilter("fxyz_contractnum.fxyz_contractno", "=", contractnumber);
                                // Deposit requests are told apart by combofield "4"; the other
                                // filters follow the refund contract path.
                                QFilter q4 = new QFilter("fxyz_combofield", "=", "4");
                                DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq", "billno,fxyz_contractnum,,fxyz_combofield,fxyz_entryentity,fxyz_amountpaida,billstatus", new QFilter[]{q1, q2, q3, q4});
                                if (paymentreq != null) {
                                    DynamicObjectCollection entryentitys = paymentreq.getDynamicObjectCollection("fxyz_entryentity");
                                    for (DynamicObject entryentity : entryentitys) {
                                        if (String.valueOf(entryentity.getLong("id")).equals(sourcebillentryid)) {
                                            entryentity.set("fxyz_amountpaida", actAmtAmount);
                                        }
                                    }
                                    paymentreq.set("fxyz_entryentity", entryentitys);
                                    SaveServiceHelper.save(new DynamicObject[]{paymentreq});
                                    final String contractnum = paymentreq.getDynamicObject("fxyz_contractnum").getString("fxyz_contractno");
                                    QFilter q5 = new QFilter("billstatus", "=", "C");
                                    QFilter q6 = new QFilter("fxyz_contractno", "=", contractnum);
                                    // For deposits the contract's fxyz_pick rows are updated
                                    // instead of the guarantee rows.
                                    DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", "billstatus,fxyz_contractno,fxyz_pick,fxyz_paymentamount", new QFilter[]{q5, q6});
                                    if (conventionalcontract != null) {
                                        DynamicObjectCollection picks = conventionalcontract.getDynamicObjectCollection("fxyz_pick");
                                        // Each pick row's paid amount grows by the row's actual
                                        // amount.
                                        for (DynamicObject pick : picks) {
                                            final BigDecimal paymentamount = pick.getBigDecimal("fxyz_paymentamount");
                                            pick.set("fxyz_paymentamount", paymentamount.add(actAmtAmount));
                                        }
                                        conventionalcontract.set("fxyz_pick", picks);
                                        SaveServiceHelper.save(new DynamicObject[]{conventionalcontract});
                                    }
                                    QFilter q7 = new QFilter("status", "=", "C");
                                    QFilter q8 = new QFilter("fxyz_contractno", "=", contractnum);
                                    DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "fxyz_contractno,status,fxyz_depositentry,fxyz_paymentamount", new QFilter[]{q7, q8});
                                    if (contractparameter != null) {
                                        //合同参数 押金分录-实收金额
                                        DynamicObjectCollection depositentrys = contractparameter.getDynamicObjectCollection("fxyz_depositentry");
                                        // Each deposit row of the contract parameter accumulates
                                        // the actual amount in the same way.
                                        for (DynamicObject depositentry : depositentrys) {
                                            final BigDecimal paymentamount = depositentry.getBigDecimal("fxyz_paymentamount");
                                            depositentry.set("fxyz_paymentamount", paymentamount.add(actAmtAmount));
                                        }
                                        contractparameter.set("fxyz_depositentry", depositentrys);
                                        SaveServiceHelper.save(new DynamicObject[]{contractparameter});
                                    }
                                    // The flag is set and the bill saved only when a payment
                                    // request matched, whether or not the contract or parameter
                                    // was found.
                                    bill.set("kq_depositstatus", "1");
                                    SaveServiceHelper.save(new DynamicObject[]{bill});
                                }
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Runs before the transaction, so a bill already marked "1" stops the operation before any
     * amounts are added a second time.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // These literals are the same keys as refundbond and deposit.
        if (operationKey.equals("refundbond") || operationKey.equals("deposit") && e.getDataEntities() != null) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                final String marginstatus = bill.getString("kq_marginstatus");
                final String depositstatus = bill.getString("kq_depositstatus");
                switch (operationKey) {
                    case refundbond:
                        if (marginstatus.equals("1")) {
                            // One marked bill cancels the whole operation; the message set for the
                            // last marked bill in the loop is the one kept.
                            e.setCancel(true);
                            e.setCancelMessage("保证金已退回，无需再次操作");
                        }
                        break;
                    case deposit:
                        if (depositstatus.equals("1")) {
                            e.setCancel(true);
                            e.setCancelMessage("押金已收回，无需再次操作");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
