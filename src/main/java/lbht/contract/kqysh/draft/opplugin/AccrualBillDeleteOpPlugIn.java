/*
 * Handles deletion of accrual bills. A validator first rejects bills whose linked accrual records
 * are past status A. Once a delete has gone through, each deleted bill's linked fxyz_accrual
 * records are deleted as well, and its related contract parameter has fxyz_isgenaccrual reset to
 * false. The two field keys are preloaded so the entries' accrual references and the related
 * contract are on the data entities in the after-transaction step.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计提单批量删除操作插件
 *
 */
public class AccrualBillDeleteOpPlugIn extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 预置要查询的属性
        e.getFieldKeys().add("fxyz_accrual");
        e.getFieldKeys().add("fxyz_relatedcontract");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 添加自定义校验器
        e.addValidator(new AccrualBillDeleteOpValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 事务提交后触发
        if ("delete".equals(e.getOperationKey()) && e.getDataEntities() != null ) {

            DynamicObject[] bills = e.getDataEntities();
            for(int i=0;i<bills.length;i++){
                DynamicObject bill = bills[i];
                DynamicObjectCollection subConAccruals = bill.getDynamicObjectCollection("fxyz_subconaccrual");
                //遍历分录
                Set<Long> accrualIds = new HashSet<>();
                for (DynamicObject subConAccrual : subConAccruals) {
                    if(subConAccrual.getDynamicObject("fxyz_accrual") != null){
                        accrualIds.add(subConAccrual.getDynamicObject("fxyz_accrual").getLong("id"));
                    }
                }
                //对计提子单据进行删除
                DeleteServiceHelper.delete("fxyz_accrual", new QFilter[]{
                        new QFilter("id", "in",accrualIds)});
                // The contract parameter is loaded by the related contract's id with only the
                // fields needed to flip the flag, then written back with update.
                DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
                        "id,fxyz_contractno,fxyz_isgenaccrual", new QFilter[] { new QFilter("id", "=", Long.valueOf(bill.getDynamicObject("fxyz_relatedcontract").getLong("id"))) });
                contractparameter.set("fxyz_isgenaccrual",false);
                SaveServiceHelper.update(contractparameter);
            }
        }

    }

}
