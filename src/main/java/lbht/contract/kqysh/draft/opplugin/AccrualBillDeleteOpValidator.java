/*
 * Blocks deleting an accrual bill when any fxyz_accrual record referenced by its entries has a
 * billstatus other than A. The error message is added against that bill alone, and every other
 * bill in the batch is judged separately.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提单批量删除校验器
 *
 */
public class AccrualBillDeleteOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 批量删除计提单，先判断该计提单对应的合同的客商分录
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection subConAccruals = bill.getDynamicObjectCollection("fxyz_subconaccrual");
            //遍历分录
            Set<Long> accrualIds = new HashSet<>();
            for (DynamicObject subConAccrual : subConAccruals) {
                if(subConAccrual.getDynamicObject("fxyz_accrual") != null){
                    accrualIds.add(subConAccrual.getDynamicObject("fxyz_accrual").getLong("id"));
                }
            }
            Boolean hasApproved = QueryServiceHelper.exists("fxyz_accrual", new QFilter[]{
                    new QFilter("id", "in",accrualIds),
                    new QFilter("billstatus","!=","A")
            });
            if(hasApproved){
                this.addMessage(data, ResManager.loadKDString("合同下付款计提存在已进行审批数据，不允许批量删除计提单!", "AccrualBillDeleteOpValidator_0", "lbht-kqysh-operate"), ErrorLevel.Error);
            }

        }

    }
}
