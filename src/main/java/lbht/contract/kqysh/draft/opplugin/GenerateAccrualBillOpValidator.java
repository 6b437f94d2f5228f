/*
 * Checks each contract before accrual generation. It adds an error when no accrual plan matches
 * the contract type and type id, or when a fxyz_contractaccrual record already points at the
 * contract through fxyz_relatedcontract.fxyz_srcbillid.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import lbht.contract.kqysh.draft.business.ContractAccrualBussinessHelper;

/**
 * @类: GenerateAccrualBillOpValidator
 * @描述: 校验
 */
public class GenerateAccrualBillOpValidator extends AbstractValidator{
    public void validate() {
        // An empty or null batch adds no messages.
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        for (ExtendedDataEntity data : dataEntities){
            DynamicObject bill = data.getDataEntity();
            String contacttype = bill.getString("fxyz_contacttype");
            // fxyz_types must be filled in, since its id is read without a null check.
            Long typeId = bill.getDynamicObject("fxyz_types").getLong("id");
            Boolean isHave = ContractAccrualBussinessHelper.isHaveAccrualPlan(contacttype, typeId);
            if(!isHave){
                this.addMessage(data, ResManager.loadKDString("找不到对应的计提方案，请先录入计提方案数据!","GenerateAccrualBillOpValidator_0", "lbht-kqysh-operate", new Object[0]), ErrorLevel.Error);
            } else {
                // The duplicate check runs only once a plan exists, so a bill gets at most one of
                // the two errors.
                QFilter[] filters = new QFilter[]{new QFilter("fxyz_relatedcontract.fxyz_srcbillid", "=", bill.getString("id"))};
                Boolean isHaveContractAccrual = QueryServiceHelper.exists("fxyz_contractaccrual", filters);
                if(isHaveContractAccrual){
                    this.addMessage(data, ResManager.loadKDString("对应计提单已生成，请前往合同计提查看!","GenerateAccrualBillOpValidator_2", "lbht-kqysh-operate", new Object[0]), ErrorLevel.Error);
                }
            }

        }
    }
}
