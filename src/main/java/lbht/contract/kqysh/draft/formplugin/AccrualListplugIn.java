/*
 * Configures the accrual bill list: the department filter starts preset to the current user's
 * departments, and save, submit, audit, unaudit and unsubmit run with the iswriteoff variable set
 * to false, matching the bill form.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 计提-列表
 */
public class AccrualListplugIn extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //获取过滤条件中的所属部门字段
        FilterColumn departmentfilter = args.getFilterColumn("fxyz_dept.name");
        // A set drops repeated department ids before they become the filter defaults.
        Set<String> orgIds = new HashSet<>();
        //调用系统方法获取当前登录用户所在部门
        DynamicObjectCollection userDepts = UserServiceHelper.getCurrentUserDepts("id", false);
        for (DynamicObject userDept : userDepts) {
            orgIds.add(userDept.getString("id"));
        }
        //默认设置当前用户所在部门
        departmentfilter.setDefaultValues(orgIds.toArray());

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //保存、提交、审核、反审核、撤销提交操作需要给隐藏参数值赋值为false
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) {
            operate.getOption().setVariableValue("iswriteoff", "false");
        }
    }
}
