/*
 * After a contract bill's audit or unaudit commits, each bill whose master/slave type is "1" moves
 * its main contract's count of sub-contracts by one. The main contract is the
 * fxyz_conventionalcontract whose fxyz_contractno equals the number on the bill's
 * fxyz_maincontractno reference. Only that number and the count are loaded, and the record is
 * saved straight away.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 副合同审核/反审核时增减主合同的副合同数量
 */
public class MasterSlaveContractOptPlugin extends AbstractOperationServicePlugIn {
    /**
     * Compile-time constants, which lets them serve as the switch case labels below.
     */
    static final String audit = "audit";
    static final String unaudit = "unaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_masterslave");
        e.getFieldKeys().add("fxyz_maincontractno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (operationKey.equals("audit") || operationKey.equals("unaudit") && e.getDataEntities() != null) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                // 主副合同类型
                String masterslave = bill.getString("fxyz_masterslave");
                // Bills with any other type value change no contract.
                if (masterslave.equals("1")) {
                    // 主合同编号
                    String contractno = bill.getDynamicObject("fxyz_maincontractno").getString("fxyz_contractno");
                    // 查询字段
                    QFilter q1 = new QFilter("fxyz_contractno", "=", contractno);
                    // 加载逻辑
                    DynamicObject srcconventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract","fxyz_contractno,fxyz_subcontractnum",new QFilter[]{q1});
                    // 副合同数量累计
                    BigDecimal subcontractnum = srcconventionalcontract.getBigDecimal("fxyz_subcontractnum");
                    // Example: a count of 2 becomes 3 on audit and goes back to 2 on unaudit.
                    BigDecimal step = new BigDecimal(1);
                    switch (operationKey) {
                        case audit:
                            srcconventionalcontract.set("fxyz_subcontractnum", subcontractnum.add(step));
                            break;
                        case unaudit:
                            srcconventionalcontract.set("fxyz_subcontractnum", subcontractnum.subtract(step));
                            break;
                        default:
                            break;
                    }
                    // Saved once per qualifying bill, so two sub-contracts of the same main
                    // contract in one batch load and save it twice.
                    SaveServiceHelper.save(new DynamicObject[]{srcconventionalcontract});
                }
            }
        }
    }

}
