/*
 * Dialog for choosing a contract type when drafting a contract. Pressing OK returns the chosen
 * type's primary key to the parent form and closes the dialog; with no type chosen, it shows a tip
 * and cancels the click.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 合同起草-新增，选择合同类型窗口
 */

public class SelectContractTypePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are registered, but beforeClick acts only on OK.
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // 获取选择合同类型
            DynamicObject contracttype = this.getModel().getDataEntity(true).getDynamicObject("fxyz_contracttype");
            if (contracttype == null) {
                this.getView().showTipNotification("请选择合同类型!");
                // Cancelling keeps the dialog open so a type can still be picked.
                evt.setCancel(true);// 取消按钮的动作
            } else {
                this.getView().returnDataToParent(contracttype.getPkValue());
                this.getView().close();
            }
        }

    }
}
