/*
 * Template list that preselects the department filter with the current user's departments and
 * narrows rows by the srcbillids and billTypeNumber params set by the opening business list.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

import lbht.basic.business.formplugin.ContractBusinessTemplateListPlugin;

public class ConventionalContractBussinessTemplateListPlugin extends ContractBusinessTemplateListPlugin {

	 @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    	FilterColumn departmentfilter = args.getFilterColumn("fxyz_dept.name");
        Set<String> orgIds = new HashSet<>();
        // Each department id is added as a string, and the set drops duplicates before becoming
        // the filter's default values.
        DynamicObjectCollection userDepts = UserServiceHelper.getCurrentUserDepts("id",false);
        for (DynamicObject userDept : userDepts) {
        	orgIds.add(userDept.getString("id"));
        }
        departmentfilter.setDefaultValues(orgIds.toArray());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    	Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params.get("srcbillids") != null) {
            // Keeps only rows whose fxyz_srcbillid is in the passed array of selected ids.
            QFilter qFilter = new QFilter("fxyz_srcbillid", QCP.in,params.get("srcbillids"));
            e.getQFilters().add(qFilter);
        }
        if (params.get("billTypeNumber") != null) {
        	 QFilter qFilter = new QFilter("fxyz_srcbilltype", QCP.equals,params.get("billTypeNumber"));
             e.getQFilters().add(qFilter);
        }
    }
    
}
