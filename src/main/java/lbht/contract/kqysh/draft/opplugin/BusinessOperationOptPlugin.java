/*
 * Writes back amounts and statuses after save, submit, audit and unaudit of a deposit bill. When
 * the bill references a contract, it loads the conventional contract and the contract parameter
 * bill for that contract number. Each of the bill's entry rows then changes their guarantee, pick
 * and deposit entry rows according to the row's payment type number and whether the bill is a
 * transfer, and all three bills are saved. Without a contract, save and submit link a transfer
 * bill to the payee registration that shares its random code. Audit and unaudit set or clear that
 * random code for payment type "07".
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
* 业务操作插件类，处理保存、提交、审核、反审核操作后的数据回写
* */
public class BusinessOperationOptPlugin extends AbstractOperationServicePlugIn {
    //操作标识
    static final String save = "save";
    /**
     * These are compile-time constant strings, which lets the switch statements below use them as
     * case labels against the operation key.
     */
    static final String submit = "submit";
    static final String Audit = "audit";
    static final String unAudit ="unaudit";


    /**
     * Every bill field read in afterExecuteOperationTransaction is added here, including the entry
     * rows with their amount and payment type, so the operation loads it on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //合同编码
        e.getFieldKeys().add("fxyz_contractnum");
        //缴存担保状态
        e.getFieldKeys().add("fxyz_bondstatus");
        //随机号
        e.getFieldKeys().add("fxyz_randomcode");
        //识别是否为转单
        e.getFieldKeys().add("fxyz_iscopybill");
        //单据体行表分录
        e.getFieldKeys().add("fxyz_entryentity");
        //应收金额
        e.getFieldKeys().add("fxyz_amountreceivable");
        //收款方式
        e.getFieldKeys().add("fxyz_paymenttype");
        //转换前付款单编号
        e.getFieldKeys().add("fxyz_beforeconversion");
    }

    /**
     * Runs after the operation's own transaction. The contract, parameter and bill objects are
     * changed in memory and written back with SaveServiceHelper.save.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //操作编码
        String opt = e.getOperationKey();
        // Any operation key other than the four constants makes the whole condition false, so
        // other operations change nothing here.
        if (opt.equals(BusinessOperationOptPlugin.save) || opt.equals(BusinessOperationOptPlugin.submit) ||
                opt.equals(BusinessOperationOptPlugin.Audit) || opt.equals(BusinessOperationOptPlugin.unAudit)
                && e.getDataEntities() != null) {
            //单据数据
            DynamicObject[] bills = e.getDataEntities();
            // Each bill is handled on its own, and the contract and parameter bills are loaded
            // again for each bill.
            for (DynamicObject bill : bills) {
                //转单识别
                boolean iscopybill = bill.getBoolean("fxyz_iscopybill");
                //合同编码有值，识别为常规合同
                DynamicObject contractnum = bill.getDynamicObject("fxyz_contractnum");
                // A referenced contract sends the bill down the contract write-back path. A bill
                // without one goes to the random-code path in the else branch.
                if (contractnum != null) {
                    //合同编码
                    String contractnumber = bill.getDynamicObject("fxyz_contractnum").getString("fxyz_contractno");
                    // The lookup matches on the contract number string read from the referenced
                    // contract, not on its id. The conventional contract must also have billstatus
                    // "C".
                    QFilter q1 = new QFilter("fxyz_contractno", "=", contractnumber);
                    QFilter q2 = new QFilter("billstatus", "=", "C");
                    //常规合同单
                    DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle(
                            "fxyz_conventionalcontract",
                            "fxyz_contractno,billstatus,fxyz_amountreceivable,fxyz_qualitystaentry," +
                                    "fxyz_performanceamount,fxyz_transferinamount,fxyz_amountcollected," +
                                    "fxyz_pick,fxyz_returnedamount,fxyz_bondtype" +
                                    ",fxyz_unredeposit",new QFilter[]{q1,q2}
                    );
                    // The parameter bill is matched by the same contract number with status "C".
                    // It is read through loadSingleFromCache with all its fields, and the entry
                    // collections edited below are saved from this same object.
                    QFilter q3 = new QFilter("fxyz_contractno", "=", contractnumber);
                    QFilter q4 = new QFilter("status", "=", "C");
                    //合同参数单
                    DynamicObject contractparameter = BusinessDataServiceHelper.loadSingleFromCache(
                            "fxyz_contractparameter",new QFilter[]{ q3, q4}
                    );
                    //在常规单，合同参数单都存在时才执行后续代码
                    if (conventionalcontract != null && contractparameter != null) {
                        //单据体行分录
                        DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("fxyz_entryentity");
                        // One contract and one parameter object serve every entry row of the bill,
                        // so changes add up across rows. srcunredeposit is re-read on each pass
                        // from the already changed contract, and all three bills are saved at the
                        // end of each row. For example, an unredeposit of 100 with two "06" rows
                        // of 30 and 20 becomes 130 and then 150 on audit.
                        for (DynamicObject entryentity : entryentitys) {
                            //本单据的应收金额
                            BigDecimal amount = entryentity.getBigDecimal("fxyz_amountreceivable");
                            //收款方式
                            String paymenttype = entryentity.getDynamicObject("fxyz_paymenttype").getString("number");
                            //常规合同单原有的fxyz_unredeposit金额
                            BigDecimal srcunredeposit = conventionalcontract.getBigDecimal("fxyz_unredeposit");

                            //常规合同单的担保形式子表
                            DynamicObjectCollection qualitystaentrys = conventionalcontract.getDynamicObjectCollection("fxyz_qualitystaentry");
                            //常规合同单的挑单子表
                            DynamicObjectCollection picks = conventionalcontract.getDynamicObjectCollection("fxyz_pick");
                            //合同参数单子表履约金额子表
                            DynamicObjectCollection performanceentrys = contractparameter.getDynamicObjectCollection("fxyz_performanceentry");
                            //合同参数单的待退款子表（挑单子表）
                            DynamicObjectCollection depositentrys = contractparameter.getDynamicObjectCollection("fxyz_depositentry");
                            //对应处理动作
                            switch (opt) {
                                // Audit handles three cases keyed by payment type number and the
                                // transfer flag. A row matching none of them changes nothing, but
                                // the three bills are still saved after the switch.
                                case Audit:
                                    // A non-transfer "06" row puts this row's amount into the
                                    // performance amount of every guarantee row on the contract
                                    // and every performance row on the parameter bill. Collected
                                    // is then recomputed as performance plus transfer-in, so an
                                    // amount of 500 with transfer-in 200 gives 500 and 700.
                                    if (paymenttype.equals("06") && !iscopybill) {
                                        //常规合同单的担保形式子表
                                        for (DynamicObject qualitystaentry : qualitystaentrys) {
                                            BigDecimal transferinamount = qualitystaentry.getBigDecimal("fxyz_transferinamount");
                                            //履约金额
                                            qualitystaentry.set("fxyz_performanceamount", amount);
                                            //已收款金额 = 履约金额 + 转入金额
                                            qualitystaentry.set("fxyz_amountcollected", amount.add(transferinamount));
                                        }
                                        //合同参数单子表履约金额子表
                                        for (DynamicObject performanceentry : performanceentrys) {
                                            BigDecimal transferinamount = performanceentry.getBigDecimal("fxyz_transferinamount");
                                            //履约金额
                                            performanceentry.set("fxyz_performanceamount", amount);
                                            //已收金额 = 履约金额 + 转入金额
                                            performanceentry.set("fxyz_amountcollected", amount.add(transferinamount));
                                        }
                                        //状态改为担保转化已完成
                                        bill.set("fxyz_bondstatus", "1");
                                        //参数单状态是为转化完成
                                        contractparameter.set("fxyz_bondtype", "1");
                                        //合同单
                                        conventionalcontract.set("fxyz_unredeposit", srcunredeposit.add(amount));
                                        //合同单
                                        conventionalcontract.set("fxyz_bondtype", "1");

                                    }
                                    // A transfer "06" row fills the transfer-in side instead and
                                    // keeps the existing performance amount. For example, amount
                                    // 300 with performance 500 gives transfer-in 300 and collected
                                    // 800. Bond status and bond types go to "1", and unredeposit
                                    // grows by the amount, as in the non-transfer case.
                                    if (paymenttype.equals("06") && iscopybill) {
                                        //常规合同单的担保形式子表
                                        for (DynamicObject qualitystaentry : qualitystaentrys) {
                                            BigDecimal performanceamount = qualitystaentry.getBigDecimal("fxyz_performanceamount");
                                            qualitystaentry.set("fxyz_transferinamount", amount);
                                            qualitystaentry.set("fxyz_amountcollected", amount.add(performanceamount));
                                        }
                                        //合同参数单子表履约金额子表
                                        for (DynamicObject performanceentry : performanceentrys) {
                                            BigDecimal performanceamount = performanceentry.getBigDecimal("fxyz_performanceamount");
                                            performanceentry.set("fxyz_transferinamount", amount);
                                            performanceentry.set("fxyz_amountcollected", amount.add(performanceamount));
                                        }
                                        bill.set("fxyz_bondstatus", "1");
                                        contractparameter.set("fxyz_bondtype", "1");
                                        conventionalcontract.set("fxyz_unredeposit", srcunredeposit.add(amount));
                                        //合同单
                                        conventionalcontract.set("fxyz_bondtype", "1");
                                    }
                                    // Payment type 08 adds this row's amount to the returned
                                    // amount on every pick row and every deposit row, and sets the
                                    // bill's bond status to "3". The contract's bond type and
                                    // unredeposit amount are left as they are.
                                    if (paymenttype.equals("08") && !iscopybill) {
                                        //常规合同单的挑单子表
                                        for (DynamicObject pick : picks) {
                                            pick.set("fxyz_returnedamount", pick.getBigDecimal("fxyz_returnedamount").add(amount));
                                        }
                                        //合同参数单的待退款子表（挑单子表）
                                        for (DynamicObject depositentry : depositentrys) {
                                            //退款金额
                                            depositentry.set("fxyz_returnedamount", depositentry.getBigDecimal("fxyz_returnedamount").add(amount));
                                        }
                                        bill.set("fxyz_bondstatus", "3");
                                    }
                                    // The break keeps audit from falling through into the unaudit
                                    // branch.
                                    break;
                                // Unaudit reverses the audit changes for the same three cases,
                                // using the same payment type and transfer tests.
                                case unAudit:
                                    // For a non-transfer "06" row, the performance amount drops to
                                    // 0 and collected keeps only the transfer-in. For example,
                                    // performance 500, transfer-in 200 and collected 700 become 0,
                                    // 200 and 200. Unredeposit is reduced by this row's amount,
                                    // and both bond types return to "0".
                                    if (paymenttype.equals("06") && !iscopybill) {
                                        //常规合同单的担保形式子表
                                        for (DynamicObject qualitystaentry : qualitystaentrys) {
                                            BigDecimal transferinamount = qualitystaentry.getBigDecimal("fxyz_transferinamount");
                                            //履约金额清零
                                            qualitystaentry.set("fxyz_performanceamount", 0);
                                            //已收款金额只保留转入金额
                                            qualitystaentry.set("fxyz_amountcollected", transferinamount);
                                        }
                                        //合同参数单子表履约金额子表
                                        for (DynamicObject performanceentry : performanceentrys) {
                                            BigDecimal transferinamount = performanceentry.getBigDecimal("fxyz_transferinamount");
                                            //履约金额清零
                                            performanceentry.set("fxyz_performanceamount", 0);
                                            //已收金额只保留转入金额
                                            performanceentry.set("fxyz_amountcollected", transferinamount);
                                        }
                                        //参数单担保状态重置
                                        contractparameter.set("fxyz_bondtype", "0");
                                        //合同单
                                        conventionalcontract.set("fxyz_unredeposit", srcunredeposit.subtract(amount));
                                        //合同单
                                        conventionalcontract.set("fxyz_bondtype", "0");
                                    }
                                    // For a transfer "06" row, transfer-in drops to 0 and
                                    // collected keeps only the performance amount, the reverse of
                                    // the transfer audit case. Unredeposit is reduced by the row's
                                    // amount here as well.
                                    if (paymenttype.equals("06") && iscopybill) {
                                        //常规合同单的担保形式子表
                                        for (DynamicObject qualitystaentry : qualitystaentrys) {
                                            BigDecimal performanceamount = qualitystaentry.getBigDecimal("fxyz_performanceamount");
                                            qualitystaentry.set("fxyz_transferinamount", 0);
                                            qualitystaentry.set("fxyz_amountcollected", performanceamount);
                                        }
                                        //合同参数单子表履约金额子表
                                        for (DynamicObject performanceentry : performanceentrys) {
                                            BigDecimal performanceamount = performanceentry.getBigDecimal("fxyz_performanceamount");
                                            performanceentry.set("fxyz_transferinamount", 0);
                                            performanceentry.set("fxyz_amountcollected", performanceamount);
                                        }
                                        contractparameter.set("fxyz_bondtype", "0");
                                        conventionalcontract.set("fxyz_unredeposit", srcunredeposit.subtract(amount));
                                        //合同单
                                        conventionalcontract.set("fxyz_bondtype", "0");
                                    }
                                    // A non-transfer "08" row reduces the returned amount of every
                                    // pick row on the contract and every deposit row on the
                                    // parameter bill by this row's amount.
                                    if (paymenttype.equals("08") && !iscopybill) {
                                        //常规合同单的挑单子表
                                        for (DynamicObject pick : picks) {
                                            BigDecimal returnedamount = pick.getBigDecimal("fxyz_returnedamount");
                                            // Takes off what audit added for this row, e.g. 90
                                            // - 80 = 10.
                                            pick.set("fxyz_returnedamount", returnedamount.subtract(amount));
                                        }
                                        //合同参数单的待退款子表（挑单子表）
                                        for (DynamicObject depositentry : depositentrys) {
                                            //退款金额扣减
                                            BigDecimal returnedamount = depositentry.getBigDecimal("fxyz_returnedamount");
                                            depositentry.set("fxyz_returnedamount", returnedamount.subtract(amount));
                                        }
                                    }
                                    //状态改为待转化
                                    bill.set("fxyz_bondstatus", "0");
                                    // Before this break, unaudit resets the bill's bond status to
                                    // "0" for every row, whatever its payment type. Save and
                                    // submit have no case in this switch, so on this path they
                                    // only re-save the three bills.
                                    break;
                            }
                            //常规合同单的担保形式子表赋值更新
                            conventionalcontract.set("fxyz_qualitystaentry", qualitystaentrys);
                            //合同单子表挑单赋值
                            conventionalcontract.set("fxyz_pick", picks);
                            //常规合同单保存
                            SaveServiceHelper.save(new DynamicObject[]{conventionalcontract});
                            //合同参数单子表履约金额子表赋值更新
                            contractparameter.set("fxyz_performanceentry", performanceentrys);
                            //合同参数单的待退款子表（挑单子表）
                            contractparameter.set("fxyz_depositentry", depositentrys);
                            //合同参数单保存
                            SaveServiceHelper.save(new DynamicObject[]{contractparameter});
                            //缴存单保存
                            SaveServiceHelper.save(new DynamicObject[]{bill});
                        }
                    }
                } else {//合同编码没有值
                    //单据体行分录
                    DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("fxyz_entryentity");
                    // Without a contract, each entry row runs the switch and then saves the bill,
                    // so the bill is saved once per row. A bill with no entry rows is not saved
                    // here.
                    for (DynamicObject entryentity : entryentitys) {
                        //收款方式
                        String paymenttype = entryentity.getDynamicObject("fxyz_paymenttype").getString("number");
                        //对应处理动作
                        switch (opt) {
                            case save:
                            // Save and submit share this branch. A transfer bill finds the audited
                            // payee registration with the same random code. If there is one, it
                            // stores that registration's bill number in fxyz_beforeconversion and
                            // marks the registration converted.
                            case submit:
                                //识别为转单号另外操作
                                if (iscopybill) {
                                    //取当前随机号
                                    String randomcode = bill.getString("fxyz_randomcode");
                                    // The payee registration is matched by this transfer bill's
                                    // current random code and billstatus "C". The lookup runs once
                                    // per entry row, whatever that row's payment type is.
                                    QFilter q5 = new QFilter("fxyz_randomcode", "=", randomcode);
                                    QFilter q6 = new QFilter("billstatus", "=", "C");
                                    //按随机号查询已审核的付款单
                                    DynamicObject payeereg = BusinessDataServiceHelper.loadSingle(
                                            "fxyz_payeereg",
                                            "fxyz_randomcode,fxyz_bondstatus,billno,fxyz_beforeconversion" +
                                                    ",fxyz_convertedornot", new QFilter[]{q5, q6}
                                    );
                                    // With no matching registration, fxyz_beforeconversion keeps
                                    // its current value and only the bill itself is saved.
                                    if (payeereg != null) {
                                        //付款单单号
                                        String billno = payeereg.getString("billno");
                                        //转换前付款单编号，以便做数据回溯的参考
                                        bill.set("fxyz_beforeconversion", billno);
                                        //勾选转化为缴存后的付款单状态
                                        payeereg.set("fxyz_convertedornot", true);
                                        //付款单更新
                                        SaveServiceHelper.save(new DynamicObject[]{payeereg});
                                    }
                                }
                                break;
                            // Audit of a non-transfer bill gives each "07" row a new six-digit
                            // code. With several "07" rows each one overwrites the code, so the
                            // value saved last is the last row's.
                            case Audit:
                                //非转单且收款方式为07时生成随机值
                                if (paymenttype.equals("07") && !iscopybill) {
                                    //随机值生成
                                    String random = random6Num();
                                    //当前随机值
                                    bill.set("fxyz_randomcode", random);
                                }
                                break;
                            // Unaudit clears both the random code and the stored registration bill
                            // number for the same non-transfer "07" rows.
                            case unAudit:
                                //非转单且收款方式为07时，反审核清除随机值
                                if (paymenttype.equals("07") && !iscopybill) {
                                    //清除随机值
                                    bill.set("fxyz_randomcode", null);
                                    //清除付款单编号
                                    bill.set("fxyz_beforeconversion", null);
                                }
                                break;
                        }
                        //更新缴存单
                        SaveServiceHelper.save(new DynamicObject[]{bill});
                    }
                }
            }
        }
    }
        //随机数生成
        private static String random6Num () {
            // Math.random() lies in [0, 1), so x * 9 + 1 lies in [1, 10), and times 100000 gives
            // [100000, 1000000). The int cast truncates this to a number from 100000 to 999999,
            // e.g. 0.5 gives 5.5 * 100000 = 550000.
            int random = (int) ((Math.random() * 9 + 1) * 100000);
            return String.valueOf(random);
        }
    }
