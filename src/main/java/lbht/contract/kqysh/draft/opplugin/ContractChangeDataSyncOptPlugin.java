/*
 * Mirrors the state of a change application into the change entry of the matching contract
 * parameter record after submit, unsubmit, audit, unaudit, delete and bizvalid. For each bill, the
 * record whose fxyz_contractno equals the bill's is loaded; bills without such a record are
 * skipped. getData condenses the bill into a map of header values and summed entry amounts. The
 * operation key then decides what happens to the entry rows keyed by fxyz_changeno: submit inserts
 * or refreshes a row, the status operations update status columns, and delete removes rows. Audit
 * and unaudit also add to or subtract from the record's fxyz_changeamount, so they must stay
 * paired. The record is saved once per bill.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同变更申请单提交、撤销、审核、反审核、作废、删除后,同步数据到合同变更页签
 */
public class ContractChangeDataSyncOptPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("fxyz_contractno");
        e.getFieldKeys().add("fxyz_bdw");
        e.getFieldKeys().add("fxyz_reqamount");
        e.getFieldKeys().add("fxyz_changeamount");
        e.getFieldKeys().add("fxyz_requestedamounta");
        e.getFieldKeys().add("fxyz_changeamountnotax");
        e.getFieldKeys().add("fxyz_changereason");
        e.getFieldKeys().add("fxyz_changedate");
        e.getFieldKeys().add("fxyz_requestor");
        e.getFieldKeys().add("fxyz_validstatus");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // Any other operation key leaves the contract parameter record untouched and unsaved.
        if (StringUtils.equals("submit", operationKey) ||
                StringUtils.equals("unsubmit", operationKey) ||
                StringUtils.equals("audit", operationKey) ||
                StringUtils.equals("unaudit", operationKey) ||
                StringUtils.equals("delete", operationKey) ||
                StringUtils.equals("bizvalid", operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                String contractno = bill.getString("fxyz_contractno");  //对应的合同编号
                QFilter q1 = new QFilter("fxyz_contractno", "=", contractno);
                // Looks up one contract parameter record by contract number. A bill whose contract
                // has no record is skipped and nothing is saved for it.
                DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", new QFilter[]{q1});
                if (contractparameter == null) {
                    continue;
                }
                DynamicObjectCollection changeentitys = contractparameter.getDynamicObjectCollection("fxyz_changeentity");

                // Built before the switch so that every branch reads the same values.
                Map<String, Object> data = getData(bill);
                switch (operationKey) {
                    case "submit": {
                        // Collecting the existing change numbers makes repeated submits update the
                        // bill's existing row rather than append a second one.
                        Set<String> billnos = new HashSet<>();
                        for (DynamicObject dynamicObject : changeentitys) {
                            billnos.add(dynamicObject.getString("fxyz_changeno"));
                        }
                        //判断当前需要回写单据是否已同步过数据
                        if (billnos.contains(String.valueOf(data.get("billNo")))) {
                            // Every row whose change number matches gets the same nine values that
                            // a new row would receive.
                            for (DynamicObject changeentity : changeentitys) {
                                String changeno = String.valueOf(data.get("billNo"));
                                if (changeno.equals(changeentity.getString("fxyz_changeno"))) {
                                    changeentity.set("fxyz_changereson", data.get("changereason"));
                                    changeentity.set("fxyz_changedate", data.get("changedate"));
                                    changeentity.set("fxyz_requestor", data.get("requestor"));
                                    changeentity.set("fxyz_beforechangereq", data.get("beforechangereq"));
                                    changeentity.set("fxyz_nowchangereq", data.get("nowchangereq"));
                                    changeentity.set("fxyz_afterchangereq", data.get("afterchangereq"));
                                    changeentity.set("fxyz_nowchangereqtax", data.get("nowchangereqtax"));
                                    changeentity.set("fxyz_changetakestatus", data.get("changetakestatus"));
                                    changeentity.set("fxyz_changestatus", data.get("changestatus"));
                                }
                            }
                        }else {
                            // The new row is created from the entry's own type so it carries the
                            // columns the collection expects. It is then filled with the same
                            // values as the update branch.
                            DynamicObject entry = new DynamicObject(changeentitys.getDynamicObjectType());
                            entry.set("fxyz_changeno", data.get("billNo"));
                            entry.set("fxyz_changereson", data.get("changereason"));
                            entry.set("fxyz_changedate", data.get("changedate"));
                            entry.set("fxyz_requestor", data.get("requestor"));
                            entry.set("fxyz_beforechangereq", data.get("beforechangereq"));
                            entry.set("fxyz_nowchangereq", data.get("nowchangereq"));
                            entry.set("fxyz_afterchangereq", data.get("afterchangereq"));
                            entry.set("fxyz_nowchangereqtax", data.get("nowchangereqtax"));
                            entry.set("fxyz_changetakestatus", data.get("changetakestatus"));
                            entry.set("fxyz_changestatus", data.get("changestatus"));
                            changeentitys.add(entry);
                        }
                        break;
                    }
                    case "unsubmit": {
                        for (DynamicObject dynamicObject : changeentitys) {
                            // 撤销提交后同步单据状态
                            String changeno = dynamicObject.getString("fxyz_changeno");
                            // Matches on bill.getString("billno"), the same value getData stores
                            // under billNo.
                            if (changeno.equals(bill.getString("billno"))) {
                                dynamicObject.set("fxyz_changestatus", data.get("changestatus"));
                            }
                        }
                        break;
                    }
                    case "audit": {
                        for (DynamicObject dynamicObject : changeentitys) {
                            String changeno = dynamicObject.getString("fxyz_changeno");
                            // String.equals against the Object taken from the map works because
                            // billNo was stored as a String.
                            if (changeno.equals(data.get("billNo"))) {
                                dynamicObject.set("fxyz_changetakestatus", data.get("changetakestatus"));
                                dynamicObject.set("fxyz_changestatus", data.get("changestatus"));
                                //审核通过后 在主表中 "变更金额" 增加 变更申请单-本次变更金额（含税）
                                BigDecimal changeamount = contractparameter.getBigDecimal("fxyz_changeamount");
                                // Example: an fxyz_changeamount of 1000 and a summed change amount
                                // of -200 give 800. Unaudit subtracts the same sum and brings it
                                // back to 1000. The addition runs once for each matching row.
                                contractparameter.set("fxyz_changeamount", changeamount.add((BigDecimal) data.get("nowchangereq")));
                            }
                        }
                        break;
                    }
                    case "unaudit": {
                        for (DynamicObject dynamicObject : changeentitys) {
                            // 反审核时 在主表中 "变更金额" 减去 变更申请单-本次变更金额（含税）
                            String changeno = dynamicObject.getString("fxyz_changeno");
                            if (changeno.equals(bill.getString("billno"))) {
                                dynamicObject.set("fxyz_changestatus", data.get("changestatus"));
                                //数据有效标识变为A
                                dynamicObject.set("fxyz_changetakestatus", "A");
                                BigDecimal changeamount = contractparameter.getBigDecimal("fxyz_changeamount");
                                contractparameter.set("fxyz_changeamount", changeamount.subtract((BigDecimal) data.get("nowchangereq")));
                            }
                        }
                        break;
                    }
                    case "bizvalid": {
                        //作废后同步变更申请单的数据有效标识
                        for (DynamicObject dynamicObject : changeentitys) {
                            String changeno = dynamicObject.getString("fxyz_changeno");
                            // Only the validity column is copied; the row's document status stays
                            // as it was.
                            if (changeno.equals(data.get("billNo"))) {
                                dynamicObject.set("fxyz_changetakestatus", data.get("changetakestatus"));
                            }
                        }
                        break;
                    }
                    case "delete": {
                        // Matches are gathered first and removed afterwards, because removing from
                        // changeentitys while iterating over it would disturb the loop.
                        DynamicObjectCollection removedRows = new DynamicObjectCollection();
                        for (DynamicObject dynamicObject : changeentitys) {
                            if (dynamicObject.getString("fxyz_changeno").equals(data.get("billNo"))) {
                                removedRows.add(dynamicObject); //选择出所有 删除的同步数据
                            }
                        }
                        // Deleting a bill that was never submitted finds no rows, so the entry is
                        // unchanged, but the record is still saved below.
                        if (removedRows.size() > 0) {
                            changeentitys.removeAll(removedRows); //将removedRows中数据在changeentitys中剔除
                        }
                        break;
                    }
                }

                // Reassigns the collection, whether or not any row changed, and saves the record
                // for each bill that found one, including operations where no row matched.
                contractparameter.set("fxyz_changeentity", changeentitys);
                SaveServiceHelper.save(new DynamicObject[]{contractparameter});
            }
        }
    }

    /**
     * Sums four amount columns across the bill's subject-matter rows and pairs them with header
     * values under the keys the switch reads. Each sum starts from zero, so an empty entry gives
     * zero amounts. Example: rows with fxyz_changeamount of 50 and -20 give nowchangereq 30.
     */
    private static Map<String, Object> getData(DynamicObject bill) {
        HashMap<String, Object> data = new HashMap<>();
        DynamicObjectCollection bdw = bill.getDynamicObjectCollection("fxyz_bdw");
        ArrayList<BigDecimal> srcreqamount = new ArrayList<>();
        ArrayList<BigDecimal> tgtchangeamount = new ArrayList<>();
        ArrayList<BigDecimal> tgtreqamount = new ArrayList<>();
        ArrayList<BigDecimal> tgtchangeamountnotax = new ArrayList<>();
        for (DynamicObject dynamicObject : bdw) {
            BigDecimal reqamount = dynamicObject.getBigDecimal("fxyz_reqamount");
            BigDecimal changeamount = dynamicObject.getBigDecimal("fxyz_changeamount");
            BigDecimal requestedamounta = dynamicObject.getBigDecimal("fxyz_requestedamounta");
            BigDecimal changeamountnotax = dynamicObject.getBigDecimal("fxyz_changeamountnotax");
            srcreqamount.add(reqamount);
            tgtchangeamount.add(changeamount);
            tgtreqamount.add(requestedamounta);
            tgtchangeamountnotax.add(changeamountnotax);
        }
        BigDecimal srcreqsum = srcreqamount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal tgtchangesum = tgtchangeamount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal tgtreqsum = tgtreqamount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal tgtchangenotaxsum = tgtchangeamountnotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);

        data.put("billNo", bill.getString("billno"));  //合同变更申请单号
        data.put("changereason", bill.getString("fxyz_changereason")); //变更原因
        // Stored as the field's string form, not as a Date.
        data.put("changedate", bill.getString("fxyz_changedate"));  //变更时间
        // Stores the referenced object itself, which is then set directly onto the contract
        // parameter row.
        data.put("requestor", bill.getDynamicObject("fxyz_requestor")); //申请人
        data.put("beforechangereq", srcreqsum);  //变更前申请金额（含税）
        data.put("nowchangereq", tgtchangesum); //本次变更金额（含税）
        data.put("afterchangereq", tgtreqsum); //变更后申请金额（含税）
        data.put("nowchangereqtax", tgtchangenotaxsum);  //本次变更金额（不含税）
        // Both status values are read from the bill as it stands after the operation, so they
        // carry whatever state the operation left.
        data.put("changetakestatus", bill.getString("fxyz_validstatus")); //数据有效标识
        data.put("changestatus", bill.getString("billstatus")); //变更状态
        return data;
    }
}
