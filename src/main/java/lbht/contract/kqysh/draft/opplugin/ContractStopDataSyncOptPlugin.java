/*
 * Copies the data of a contract-termination bill into the settlement entry rows of the contract
 * parameter record that has the same contract number, after each bill operation commits. For each
 * bill, the plugin loads that contract parameter and snapshots the bill's fields through getData.
 * It then edits the fxyz_sumsettlemententity rows whose fxyz_agreementno equals the bill number,
 * according to the operation key. Audit and unaudit also move the fxyz_sumsettlement running total
 * by the bill's settlement amount. Every processed contract parameter is saved once per bill,
 * whatever the operation.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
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
 * @Description: 合同终止单据操作后，同步协议信息到合同参数的结算分录
 */
public class ContractStopDataSyncOptPlugin extends AbstractOperationServicePlugIn {

    /**
     * Adds each bill field that getData and the contract lookup read to the property list, so
     * these values are loaded on the bills handed to afterExecuteOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_contractnum");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("fxyz_billname");
        e.getFieldKeys().add("fxyz_biztime");
        e.getFieldKeys().add("fxyz_requestor");
        e.getFieldKeys().add("fxyz_consettle");
        e.getFieldKeys().add("fxyz_settlementadjustment");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only these five operation keys are handled; any other operation leaves the contract
        // parameter untouched.
        if (StringUtils.equals("submit", operationKey) || StringUtils.equals("unsubmit", operationKey)
                || StringUtils.equals("audit", operationKey) || StringUtils.equals("unaudit", operationKey)
                || StringUtils.equals("delete", operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                String contractnum = bill.getString("fxyz_contractnum");
                // A bill whose contract number matches no contract parameter is skipped;
                // loadSingle then yields null.
                QFilter q1 = new QFilter("fxyz_contractno", "=", contractnum);
                DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", new QFilter[]{q1});
                if (contractparameter != null) {
                    DynamicObjectCollection sumsettlemententity = contractparameter.getDynamicObjectCollection("fxyz_sumsettlemententity");
                    // The bill values are read once here and shared by every branch below, keyed
                    // by the short names set in getData.
                    Map<String, Object> data = getData(bill);
                    switch (operationKey) {
                        case "submit": {
                            // Maps each existing agreement number to its zero-based row index; if
                            // a number appears on two rows, the later row's index overwrites the
                            // earlier one, e.g. rows seq 2 and 5 for the same number keep index 4.
                            HashMap<String, Object> rowIndexes = new HashMap<>();
                            for (DynamicObject dynamicObject : sumsettlemententity) {
                                String agreementno = dynamicObject.getString("fxyz_agreementno");
                                int seq = dynamicObject.getInt("seq");
                                // seq 从 1 开始，转换为分录集合下标
                                rowIndexes.put(agreementno, seq - 1);
                            }
                            Set<String> billnos = rowIndexes.keySet();
                            // A matching row is refreshed in place and the break leaves the
                            // switch, skipping the append below; the save after the switch still
                            // runs.
                            if (billnos.contains(String.valueOf(data.get("billno")))) {
                                for (String billno : billnos) {
                                    if (billno.equals(data.get("billno"))) {
                                        // Each setter re-reads the stored index, so all seven
                                        // fields land on the same row found for this bill number.
                                        sumsettlemententity.get((Integer) rowIndexes.get(billno)).set("fxyz_agreementno", data.get("billno"));
                                        sumsettlemententity.get((Integer) rowIndexes.get(billno)).set("fxyz_agreementname", data.get("billname"));
                                        sumsettlemententity.get((Integer) rowIndexes.get(billno)).set("fxyz_agreementdate", data.get("biztime"));
                                        sumsettlemententity.get((Integer) rowIndexes.get(billno)).set("fxyz_agreerequestor", data.get("requestor"));
                                        sumsettlemententity.get((Integer) rowIndexes.get(billno)).set("fxyz_settlementamount", data.get("consettle"));
                                        sumsettlemententity.get((Integer) rowIndexes.get(billno)).set("fxyz_nowsettlement", data.get("settlementadjustment"));
                                        sumsettlemententity.get((Integer) rowIndexes.get(billno)).set("fxyz_agreementstatus", data.get("billstatus"));
                                    }
                                }
                                break;
                            }
                            // No row carries this bill number, so a new row of the entry's own
                            // type is built and appended with the same seven fields.
                            DynamicObject entry = new DynamicObject(sumsettlemententity.getDynamicObjectType());
                            entry.set("fxyz_agreementno", data.get("billno"));
                            entry.set("fxyz_agreementname", data.get("billname"));
                            entry.set("fxyz_agreementdate", data.get("biztime"));
                            entry.set("fxyz_agreerequestor", data.get("requestor"));
                            entry.set("fxyz_settlementamount", data.get("consettle"));
                            entry.set("fxyz_nowsettlement", data.get("settlementadjustment"));
                            entry.set("fxyz_agreementstatus", data.get("billstatus"));
                            sumsettlemententity.add(entry);
                            break;
                        }
                        case "unsubmit":
                            // Unsubmit only rewrites the status column of matching rows; amounts
                            // and the running total stay as they were.
                            for (DynamicObject dynamicObject : sumsettlemententity) {
                                String agreementno = dynamicObject.getString("fxyz_agreementno");
                                if (agreementno.equals(data.get("billno"))) {
                                    dynamicObject.set("fxyz_agreementstatus", data.get("billstatus"));
                                }
                            }
                            break;
                        case "audit":
                            for (DynamicObject dynamicObject : sumsettlemententity) {
                                String agreementno = dynamicObject.getString("fxyz_agreementno");
                                if (agreementno.equals(data.get("billno"))) {
                                    dynamicObject.set("fxyz_agreementstatus", data.get("billstatus"));
                                    // The bill's settlement amount is added to the contract total
                                    // once per matching row, e.g. total 1000 and settlement 250
                                    // give 1250 for a single matching row.
                                    BigDecimal srcsumsettlement = contractparameter.getBigDecimal("fxyz_sumsettlement");
                                    contractparameter.set("fxyz_sumsettlement", srcsumsettlement.add((BigDecimal) data.get("consettle")));
                                }
                            }
                            break;
                        case "unaudit":
                            for (DynamicObject dynamicObject : sumsettlemententity) {
                                String agreementno = dynamicObject.getString("fxyz_agreementno");
                                if (agreementno.equals(data.get("billno"))) {
                                    dynamicObject.set("fxyz_agreementstatus", data.get("billstatus"));
                                    // Unaudit subtracts the same amount that audit added, e.g.
                                    // 1250 minus 250 returns the total to 1000.
                                    BigDecimal sumsettlement = contractparameter.getBigDecimal("fxyz_sumsettlement");
                                    contractparameter.set("fxyz_sumsettlement", sumsettlement.subtract((BigDecimal) data.get("consettle")));
                                }

                            }
                            break;
                        case "delete": {
                            // Matching rows are gathered first and removed after the loop, so the
                            // entry collection is not changed while it is being iterated.
                            DynamicObjectCollection removedRows = new DynamicObjectCollection();
                            for (DynamicObject dynamicObject : sumsettlemententity) {
                                if (dynamicObject.getString("fxyz_agreementno").equals(data.get("billno"))) {
                                    removedRows.add(dynamicObject);
                                }
                            }
                            if (removedRows.size() > 0) {
                                sumsettlemententity.removeAll(removedRows);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Writes the entry back and saves the whole contract parameter; this runs for
                    // every handled operation, even when no row matched.
                    contractparameter.set("fxyz_sumsettlemententity", sumsettlemententity);
                    SaveServiceHelper.save(new DynamicObject[]{contractparameter});
                }
            }
        }
    }

    /**
     * Builds the shared snapshot of the bill: the date as a Date, the requestor as a
     * DynamicObject, both amounts as BigDecimal and the rest as strings.
     */
    private static Map<String, Object> getData(DynamicObject bill) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("billno", bill.getString("billno"));
        data.put("billname", bill.getString("fxyz_billname"));
        data.put("biztime", bill.getDate("fxyz_biztime"));
        data.put("requestor", bill.getDynamicObject("fxyz_requestor"));
        data.put("consettle", bill.getBigDecimal("fxyz_consettle"));
        data.put("settlementadjustment", bill.getBigDecimal("fxyz_settlementadjustment"));
        data.put("billstatus", bill.getString("billstatus"));
        return data;
    }
}
