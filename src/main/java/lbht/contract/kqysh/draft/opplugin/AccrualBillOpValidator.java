/*
 * On submit, rejects an accrual bill whose pre-accrued amount, added to the amounts of the other
 * accruals already recorded in its contract's summary, would exceed the contract amount. Bills
 * whose related contract has type B are not checked, and neither are contracts with no summary
 * bill.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提单
 *
 */
public class AccrualBillOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 提交计提单，先判断是否本次已预提超过合同的动态金额（不含税）
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        if(this.getOperateKey().equals("submit")){
            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject bill = data.getDataEntity();

                //合同类型为B时不校验
                if(!"B".equals(bill.getDynamicObject("fxyz_relatedcontract").getString("fxyz_contacttype") )){
                    BigDecimal accrualam = BigDecimal.ZERO;

                    Long relatedcontract = bill.getDynamicObject("fxyz_relatedcontract").getLong("id");
                    DynamicObject contractAccrual = QueryServiceHelper.queryOne("fxyz_contractaccrual", "id",
                            new QFilter[] { new QFilter("fxyz_relatedcontract", "=", relatedcontract) });
                    if(contractAccrual != null){
                        contractAccrual = BusinessDataServiceHelper.loadSingle(Long.valueOf(contractAccrual.getLong("id")),  "fxyz_contractaccrual");
                        DynamicObjectCollection subconaccruals = contractAccrual.getDynamicObjectCollection("fxyz_subconaccrual");
                        //遍历分录
                        for (DynamicObject subconaccrual : subconaccruals) {
                            // Entries carrying this bill's own number are skipped, so a bill
                            // already mirrored into the summary by an earlier save is not counted
                            // twice.
                            if(!bill.getString("billno").equals(subconaccrual.getString("fxyz_accrualbillno"))){
                                accrualam = accrualam.add(subconaccrual.getBigDecimal("fxyz_accrualam"));
                            }
                        }
                        // The sum is truncated to whole units before comparing. Example: others at
                        // 3000.00 plus this bill's 2500.70 gives 5500.70, cut to 5500. That passes
                        // against a contract amount of 5500 and fails against any amount below
                        // 5500.
                        accrualam = accrualam.add(bill.getBigDecimal("fxyz_accrualam")).setScale(0, RoundingMode.DOWN);
                        // The limit is read from the summary's related contract, and compareTo
                        // ignores scale, so 5500 and 5500.00 count as equal.
                        if(accrualam.compareTo(contractAccrual.getDynamicObject("fxyz_relatedcontract").getBigDecimal("fxyz_amount")) == 1){
                            this.addMessage(data, ResManager.loadKDString("合同计提单预提(不含税)金额大于合同动态金额(不含税)，无法执行当前操作,请修改预提(不含税)金额!", "AccrualBillOpValidator_0", "lbht-kqysh-operate"), ErrorLevel.Error);
                        }
                    }

                }

            }


        }

    }

}
