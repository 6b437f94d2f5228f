/*
 * Keeps a contract's parameter record in step with its payment bills after submit, unsubmit,
 * audit, unaudit and delete. For push types 0 and 1 it loads the parameter record by contract
 * number and works on its payment-info entry. Submit inserts or updates the row whose stored id
 * matches the bill. The status operations copy the bill status onto rows with the same bill
 * number, and delete removes those rows. The header values come from one map built per bill, and
 * the record is saved once per bill.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractPayDataSyncOptPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // These keys make the header values read by getData available on the bills passed to the
        // operation.
        e.getFieldKeys().add("fxyz_combofield");//推送类型
        e.getFieldKeys().add("fxyz_contractnum");//合同编号
        //合同参数
        e.getFieldKeys().add("billno");//付款单编号
        e.getFieldKeys().add("fxyz_contractname");//支付名称
        e.getFieldKeys().add("fxyz_totalamount");//本次申请付款合计申请金额（含税）
        e.getFieldKeys().add("fxyz_amountlower");//申请金额（大写）
        e.getFieldKeys().add("fxyz_deductions");//违约扣款
        e.getFieldKeys().add("fxyz_sumtaxdeductiontax");//税差扣款
        e.getFieldKeys().add("fxyz_amountpayables");//应付金额
        e.getFieldKeys().add("fxyz_accpaidamount");//已付款金额
        e.getFieldKeys().add("fxyz_unpaidamount");//未付款金额
        e.getFieldKeys().add("fxyz_fksqdaterangestart");//资金申请所属期间开始时间
        e.getFieldKeys().add("fxyz_fksqdaterangeend");//资金申请所属期间结束时间
        e.getFieldKeys().add("billstatus");//单据状态
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        //提交、撤销、审核、反审核、删除 ：同步付款明细，合同参数表对应的付款单信息
        if (StringUtils.equals("submit", operationKey)||StringUtils.equals("unsubmit", operationKey)||StringUtils.equals("audit", operationKey)||StringUtils.equals("unaudit", operationKey)||StringUtils.equals("delete", operationKey))
        {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                String pushtype = bill.getString("fxyz_combofield");
                // Bills with any other push type are not synced.
                if ("0".equals(pushtype) || "1".equals(pushtype)) {
                    DynamicObject contractnum = bill.getDynamicObject("fxyz_contractnum");//合同编号
                    if(contractnum!=null){
                        String contractno = contractnum.getString("fxyz_contractno");
                        QFilter q1=new QFilter("fxyz_contractno","=",contractno);
                        // If no parameter record matches the contract number, nothing is synced
                        // for this bill.
                        DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", new QFilter[]{q1});
                        if (contractparameter!=null){
                            DynamicObjectCollection paymentinfor = contractparameter.getDynamicObjectCollection("fxyz_paymentinfor");//付款信息分录
                            //1 如果付款单不存在 自动赋值，如果本次提交新增
                            //2  需判断合同参数表中相同的付款单是否存在 ，存在，则更新，不存在，则新增
                            //撤销 3 当前操作单据状态为撤销则，则合同参数表中的的付款单的【单据状态】同步撤销单据状态
                            //删除 4 当前操作单据状态为删除则，则合同参数表中的的付款单删除后，合同参数表中的的付款单也需要删除对应的付款单
                            Map<String, Object> data = getData(bill);
                            switch (operationKey) {
                                //提交
                                case "submit":
                                    DynamicObject item=null;
                                    // Submit matches on the stored bill id compared as text (id
                                    // 123 matches payid "123"); the loop has no break, so when
                                    // several rows share the id the last one is updated.
                                    for (DynamicObject dynamicObject : paymentinfor) {
                                        String payid = dynamicObject.getString("fxyz_payid");
                                        if (payid.equals(data.get("id").toString())){
                                            item=dynamicObject;
                                        }
                                    }
                                    if (item!=null){//如果存在相同的付款单，则更新
                                        item.set("fxyz_payno",data.get("billno"));
                                        item.set("fxyz_payname",data.get("billname"));
                                        item.set("fxyz_contractreqamount",data.get("reqamount"));
                                        item.set("fxyz_payduction",data.get("deduction"));
                                        item.set("fxyz_realyamount",data.get("realyamount"));
                                        item.set("fxyz_paidamount",data.get("accamount"));
                                        item.set("fxyz_unpaidamount",data.get("unpaidamount"));
                                        item.set("fxyz_starttime",data.get("starttime"));
                                        item.set("fxyz_endtime",data.get("endtime"));
                                        item.set("fxyz_paystatus",data.get("billstatus"));
                                        // Updating also rewrites payid with the same id, now as
                                        // the Long from the map.
                                        item.set("fxyz_payid",data.get("id"));                                  }
                                    else {//不存在，则新增
                                        // A new row is built from the entry's own type so it
                                        // carries the same fields as existing rows.
                                        DynamicObject entry = new DynamicObject(paymentinfor.getDynamicObjectType());
                                        entry.set("fxyz_payno",data.get("billno"));
                                        entry.set("fxyz_payname",data.get("billname"));
                                        entry.set("fxyz_contractreqamount",data.get("reqamount"));
                                        entry.set("fxyz_payduction",data.get("deduction"));
                                        entry.set("fxyz_realyamount",data.get("realyamount"));
                                        entry.set("fxyz_paidamount",data.get("accamount"));
                                        entry.set("fxyz_unpaidamount",data.get("unpaidamount"));
                                        entry.set("fxyz_starttime",data.get("starttime"));
                                        entry.set("fxyz_endtime",data.get("endtime"));
                                        entry.set("fxyz_paystatus",data.get("billstatus"));
                                        entry.set("fxyz_payid",data.get("id"));
                                        paymentinfor.add(entry);
                                    }
                                    break;
                                //撤销、审核、反审核
                                case "unsubmit":
                                case "audit":
                                case "unaudit":
                                    // Status operations match on bill number rather than id and
                                    // update every row with that number.
                                    for (DynamicObject dynamicObject : paymentinfor) {
                                        String payno = dynamicObject.getString("fxyz_payno");
                                        //付款单编号相同则同步单据状态
                                        if (payno.equals(data.get("billno"))){
                                            dynamicObject.set("fxyz_paystatus",data.get("billstatus"));
                                        }
                                    }
                                    break;
                                //删除
                                case "delete":
                                    // Matches are gathered first and removed after the loop, so
                                    // paymentinfor is not changed while the for-each loop is
                                    // walking it.
                                    DynamicObjectCollection removedRows = new DynamicObjectCollection();
                                    for (DynamicObject dynamicObject : paymentinfor) {
                                        String payno = dynamicObject.getString("fxyz_payno");
                                        //付款单编号相同则删除
                                        if (payno.equals(data.get("billno"))){
                                            removedRows.add(dynamicObject);
                                        }
                                    }
                                    if (removedRows.size()>0){
                                        paymentinfor.removeAll(removedRows);
                                    }
                                    break;
                            }
                            contractparameter.set("fxyz_paymentinfor",paymentinfor);
                            // The whole record is saved for every synced bill, even when a status
                            // operation or delete matched no row.
                            SaveServiceHelper.save(new DynamicObject[]{contractparameter });
                        }
                    }
                }
            }
        }
    }
    /**
     * Copies the bill's header values into a map keyed by short names; deduction is penalty plus
     * tax-difference deduction, e.g. 50 + 10 = 60.
     */
    private static Map<String, Object> getData(DynamicObject bill) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("billno",bill.getString("billno"));//付款单编号
        data.put("billname",bill.getString("fxyz_contractname"));//付款单名称
        data.put("reqamount",bill.getBigDecimal("fxyz_totalamount"));//按合同申请金额(含税)
        data.put("deduction",bill.getBigDecimal("fxyz_deductions").add(bill.getBigDecimal("fxyz_sumtaxdeductiontax")));//扣款   违约扣款合计+税差扣款合计
        data.put("realyamount",bill.getBigDecimal("fxyz_amountpayables"));//实际应付金额（不含税）
        data.put("accamount",bill.getBigDecimal("fxyz_accpaidamount"));//累计已付金额（不含税）
        data.put("unpaidamount",bill.getBigDecimal("fxyz_unpaidamount"));//未付款金额
        data.put("starttime",bill.getDate("fxyz_fksqdaterangestart"));//所属期间开始时间
        data.put("endtime",bill.getDate("fxyz_fksqdaterangeend"));//所属期间结束时间
        data.put("billstatus",bill.getString("billstatus"));//单据状态
        // The id is stored as a Long; submit compares its string form with fxyz_payid.
        data.put("id",bill.getLong("id"));//付款单的id
        return data;
    }
}
