/*
 * Before a submit runs, each bill's write-off rows are checked for a reversal bill referenced more
 * than once, compared by its id, and any repeat cancels the submit with a message. Ids are
 * gathered per bill, so the same reversal bill on two different bills is not flagged.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 提交时，若冲销分录中存在重复的冲销单号，阻止提交
 */
public class PaymentIsBudgetCheckOptPlugin extends AbstractOperationServicePlugIn
{

    @Override public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_writeoff");
        e.getFieldKeys().add("fxyz_reversalbill");
    }

    @Override public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("submit".equals(operationKey))
        {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills)
            {
                //取到冲销编号的数据
                DynamicObjectCollection writeoff = bill.getDynamicObjectCollection("fxyz_writeoff");
                // A fresh list for each bill, holding the reversal bill ids seen so far in row
                // order.
                ArrayList<Long> reversalBillIds = new ArrayList<>();
                for (DynamicObject dynamicObject : writeoff)
                {
                    long reversalBillId = dynamicObject.getDynamicObject("fxyz_reversalbill").getLong("id");
                    // 判断冲销单是否重复
                    if (reversalBillIds.contains(reversalBillId))
                    {
                        // Example: ids 5, 7, 5 cancel on the third row; the loop keeps going, so
                        // every later repeat cancels again.
                        e.setCancel(true);
                        e.setCancelMessage("冲销权责计提分录中存在重复的冲销单号，不允许提交");
                    }else{
                        reversalBillIds.add(reversalBillId);
                    }
                }
            }
        }
    }
}
