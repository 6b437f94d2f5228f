/*
 * When a contract ledger bill is audited, its collection/payment amounts and deposit amounts are
 * copied as new rows onto two records found by the bill's contract number. One is the
 * fxyz_conventionalcontract (fxyz_qualitystaentry and fxyz_pick); the other is the
 * fxyz_contractparameter (fxyz_performanceentry and fxyz_depositentry), which is also flagged for
 * additional recording. Unaudit drops the last row of those same collections. The amounts pass
 * through a small map keyed 0 to 5, and the bill's fxyz_isno is set true on audit and false on
 * unaudit.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同收付台账提交审批修改入账信息实体合同入账标识
 */
public class PaymentBusinessOptPlugin extends AbstractOperationServicePlugIn {
    /**
     * Compile-time constants, so they can be used as switch case labels.
     */
    static final String audit = "audit";
    static final String unaudit = "unaudit";

    /**
     * Registers the bill fields this plugin reads, including the row fields of both entries.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_contractnumber");
        e.getFieldKeys().add("fxyz_isno");
        e.getFieldKeys().add("fxyz_colpayamountentry");
        e.getFieldKeys().add("fxyz_cashpledge");
        e.getFieldKeys().add("fxyz_receivableamount");
        e.getFieldKeys().add("fxyz_collectionsamount");
        e.getFieldKeys().add("fxyz_drawbackamount");
        e.getFieldKeys().add("fxyz_meetamount");
        e.getFieldKeys().add("fxyz_payamount");
        e.getFieldKeys().add("fxyz_returnamount");

    }

    /**
     * Runs after the transaction, so an audit or unaudit that fails changes nothing here. It saves
     * the bill and both contract records itself, on audit as well as unaudit.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Other operation keys leave the bills and the contract records alone.
        if (e.getOperationKey().equals(audit) || e.getOperationKey().equals(unaudit)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // 收付账编号
                String contractno = bill.getDynamicObject("fxyz_contractnumber").getString("fxyz_contractno");
                // 创建一个map来装取值
                HashMap<Integer,BigDecimal> amounts = new HashMap<>();
                // 收付信息
                DynamicObjectCollection colpayamountentrys = bill.getDynamicObjectCollection("fxyz_colpayamountentry");
                // Each row overwrites keys 0 to 2, so after the loop the map holds the last row's
                // values: rows with receivable 100 and then 250 leave 250 under key 0.
                for (DynamicObject colpayamountentry : colpayamountentrys) {
                    // 累计合同应收款金额
                    BigDecimal receivableamount = colpayamountentry.getBigDecimal("fxyz_receivableamount");
                    // 累计合同已收款金额
                    BigDecimal collectionsamount = colpayamountentry.getBigDecimal("fxyz_collectionsamount");
                    // 累计回退金额
                    BigDecimal drawbackamount = colpayamountentry.getBigDecimal("fxyz_drawbackamount");

                    // Keys 0, 1 and 2 hold the receivable, collected and drawback amounts that
                    // audit copies into the receivable-side rows.
                    amounts.put(0,receivableamount);
                    amounts.put(1,collectionsamount);
                    amounts.put(2,drawbackamount);
                }
                // 履约保证金分录
                DynamicObjectCollection cashpledges = bill.getDynamicObjectCollection("fxyz_cashpledge");
                for (DynamicObject cashpledge : cashpledges) {
                    // 累计应付款金额
                    BigDecimal meetamount = cashpledge.getBigDecimal("fxyz_meetamount");
                    // 累计已付款金额
                    BigDecimal payamount = cashpledge.getBigDecimal("fxyz_payamount");
                    // 累计冲回金额
                    BigDecimal returnamount = cashpledge.getBigDecimal("fxyz_returnamount");

                    // Keys 3, 4 and 5 hold the payable, paid and returned amounts that audit
                    // copies into the deposit-side rows.
                    amounts.put(3,meetamount);
                    amounts.put(4,payamount);
                    amounts.put(5,returnamount);
                }

                // 查询字段
                QFilter q1 = new QFilter("fxyz_contractno", "=", contractno);
                // 传统合同逻辑
                DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract",
                        "fxyz_qualitystaentry,fxyz_amountreceivable,fxyz_amountcollected,fxyz_refundamount,fxyz_pick,fxyz_amountpayablea,fxyz_paymentamount,fxyz_returnedamount",new QFilter[]{q1});

                // 查询字段
                QFilter q2 = new QFilter("fxyz_contractno", "=", contractno);
                // 合同辅助参数逻辑
                DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
                        "fxyz_performanceentry,fxyz_amountreceivable,fxyz_amountcollected,fxyz_refundamount,fxyz_depositentry,fxyz_amountpayablea,fxyz_paymentamount,fxyz_returnedamount,fxyz_additionalrecording",new QFilter[]{q2});

                // 传统合同分录
                DynamicObjectCollection qualitystaentrys = conventionalcontract.getDynamicObjectCollection("fxyz_qualitystaentry");
                // fxyz_pick takes the deposit-side amounts from keys 3 to 5, as
                // fxyz_qualitystaentry takes keys 0 to 2.
                DynamicObjectCollection picks = conventionalcontract.getDynamicObjectCollection("fxyz_pick");
                // 合同辅助分录
                DynamicObjectCollection performanceentrys = contractparameter.getDynamicObjectCollection("fxyz_performanceentry");
                // fxyz_depositentry pairs with fxyz_pick, and fxyz_performanceentry pairs with
                // fxyz_qualitystaentry; each pair receives the same values.
                DynamicObjectCollection depositentrys = contractparameter.getDynamicObjectCollection("fxyz_depositentry");

                switch (e.getOperationKey()) {
                    case audit:
                        // The receivable side is added only when the bill has collection/payment
                        // rows, which is also when keys 0 to 2 were filled.
                        if (colpayamountentrys.size() != 0){
                            // The new row is built from the collection's own row type, so it has
                            // the fields set below; it is then appended and the collection is set
                            // back on the record.
                            DynamicObject qualitystaentry = new DynamicObject(qualitystaentrys.getDynamicObjectType());
                            qualitystaentry.set("fxyz_amountreceivable", amounts.get(0));
                            qualitystaentry.set("fxyz_amountcollected", amounts.get(1));
                            qualitystaentry.set("fxyz_refundamount", amounts.get(2));
                            qualitystaentrys.add(qualitystaentry);
                            conventionalcontract.set("fxyz_qualitystaentry", qualitystaentrys);

                            // The contract parameter gets a matching row with the same three
                            // amounts.
                            DynamicObject performanceentry = new DynamicObject(performanceentrys.getDynamicObjectType());
                            performanceentry.set("fxyz_amountreceivable", amounts.get(0));
                            performanceentry.set("fxyz_amountcollected", amounts.get(1));
                            performanceentry.set("fxyz_refundamount", amounts.get(2));
                            performanceentrys.add(performanceentry);
                            contractparameter.set("fxyz_performanceentry", performanceentrys);

                            // Either branch sets the flag, so it is true after audit whenever at
                            // least one side added rows.
                            contractparameter.set("fxyz_additionalrecording",true);
                        }
                        if (cashpledges.size() != 0){
                            DynamicObject pick = new DynamicObject(picks.getDynamicObjectType());
                            pick.set("fxyz_amountpayablea", amounts.get(3));
                            pick.set("fxyz_paymentamount", amounts.get(4));
                            pick.set("fxyz_returnedamount", amounts.get(5));
                            picks.add(pick);
                            conventionalcontract.set("fxyz_pick", picks);

                            DynamicObject depositentry = new DynamicObject(depositentrys.getDynamicObjectType());
                            depositentry.set("fxyz_amountpayablea", amounts.get(3));
                            depositentry.set("fxyz_paymentamount", amounts.get(4));
                            depositentry.set("fxyz_returnedamount", amounts.get(5));
                            depositentrys.add(depositentry);
                            contractparameter.set("fxyz_depositentry", depositentrys);

                            contractparameter.set("fxyz_additionalrecording", true);
                        }
                        // The bill and the two contract records are saved one by one, in that
                        // order, after the rows are added.
                        bill.set("fxyz_isno",true);
                        SaveServiceHelper.save(new DynamicObject[]{bill});
                        SaveServiceHelper.save(new DynamicObject[]{conventionalcontract});
                        SaveServiceHelper.save(new DynamicObject[]{contractparameter});
                        break;
                    case unaudit:
                        // Unaudit removes the last row, the one audit appended.
                        if (colpayamountentrys.size() != 0){
                            // The same non-empty checks as on audit choose which sides lose a row,
                            // so a bill with only deposit rows leaves the receivable-side
                            // collections untouched.
                            qualitystaentrys.remove(qualitystaentrys.size() - 1);
                            performanceentrys.remove(performanceentrys.size() - 1);
                        }
                        if (cashpledges.size() != 0){
                            picks.remove(picks.size() - 1);
                            depositentrys.remove(depositentrys.size() - 1);
                        }
                        // The bill's flag goes back to false, and the same three saves follow.
                        bill.set("fxyz_isno",false);
                        SaveServiceHelper.save(new DynamicObject[]{bill});
                        SaveServiceHelper.save(new DynamicObject[]{conventionalcontract});
                        SaveServiceHelper.save(new DynamicObject[]{contractparameter});
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
