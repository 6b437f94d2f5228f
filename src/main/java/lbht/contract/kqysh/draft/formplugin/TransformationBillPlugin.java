/*
 * After a bill is copied, marks the copy as copied and sets the payment type of every payment
 * detail row to the payment type with status C and number "06".
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransformationBillPlugin extends AbstractBillPlugIn {


    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Flags the new bill as produced by copying.
        dataEntity.set("fxyz_iscopybill", true);

        //复制时赋值付款类型
        QFilter q1 = new QFilter("status", "=", "C");
        QFilter q2 = new QFilter("number", "=", "06");
        // One lookup serves all rows; if no matching type exists, every row gets a null payment
        // type.
        DynamicObject paymentType = BusinessDataServiceHelper.loadSingle("fxyz_typeofpayment", "id,number", new QFilter[]{q1, q2});

        //获取付款明细
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");

        // Every row is overwritten, whatever payment type was copied from the source bill.
        for (DynamicObject entry : entryentity) {
            entry.set("fxyz_paymenttype", paymentType);
        }

    }
}
