/*
 * Blocks submission of a contract bill whose bill type has a template-control record until a
 * template is chosen. onPreparePropertys loads the bill type and template fields, and
 * beforeExecuteOperationTransaction uses them to cancel the operation with a prompt.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 套用合同范本检查插件：当前合同单据的类型若进行套用范本控制，需要进行套用范本判断
 *               如果范本为空，则提示，非空，则允许提交
 */
public class TemplatecontrolCheckOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_billtype");
        e.getFieldKeys().add("fxyz_template");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only submit is checked; other operations pass unchanged.
        if (e.getOperationKey().equals("submit")) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObject billtype = bill.getDynamicObject("fxyz_billtype");
                // Finds a control record whose contract type's bill type equals this bill's type
                // number; with no record the template is optional. The bill type must be set,
                // since its number is read directly.
                QFilter q1 = new QFilter("fxyz_contracttype.fxyz_billtype", "=", billtype.get("number"));
                DynamicObject templatecontrol = BusinessDataServiceHelper.loadSingle("fxyz_templatecontrol", "fxyz_contracttype", new QFilter[]{q1});
                if (templatecontrol != null) {
                    DynamicObject template = bill.getDynamicObject("fxyz_template");
                    if (template == null) {
                        // One bill without a template cancels the operation for the whole batch.
                        e.setCancel(true);
                        e.setCancelMessage("未选择套用范本，请选择后再进行提交");
                    }
                }
            }
        }
    }
}
