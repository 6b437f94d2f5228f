/*
 * Blocks deleting an accrual bill while a payment request still points at it through its write-off
 * entry. The check runs only for the "delete" operation key. For each bill it looks up at most one
 * fxyz_paymentreq that matches on the bill's related contract and also has this bill's id in its
 * write-off entry. Any match attaches an error to that bill, naming both bill numbers.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 删除计提单时校验是否已被付款申请单的冲销权责计提分录引用
 */
public class AccrualDeleteOptValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (dataEntities==null|| dataEntities.length==0)
            return;
        if (getOperateKey().equals("delete")) {
            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject bill = data.getDataEntity();
                // The related contract must be filled in, since its id is read straight off the
                // referenced object.
                Long relatedcontract = bill.getDynamicObject("fxyz_relatedcontract").getLong("id");
                // The two filters are combined, so a payment request on another contract that
                // cites this bill does not block the delete. queryOne returns null when nothing
                // matches.
                DynamicObject paymentreq = QueryServiceHelper.queryOne("fxyz_paymentreq", "id,billno", new QFilter[]{
                        new QFilter("fxyz_contractnum", "=", relatedcontract),
                        new QFilter("fxyz_writeoff.fxyz_reversalbill", "=", bill.getLong("id")),
                });
                if (paymentreq != null) {
                    addMessage(data, ResManager.loadKDString("当前计提单("+ bill.getString("billno") + ")已被付款申请单("+ paymentreq.getString("billno") +")(冲销权责计提分录)引用，无法删除!", "AccrualDeleteOptValidator_0", "lbht-kqysh-operate"), ErrorLevel.Error);
                    continue;
                }
            }
        }
    }
}
