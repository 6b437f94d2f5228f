package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Limits the related contract picker to contracts whose department is one the current user holds
 * permission on; a user with permission on all orgs sees every contract.
 */
public class AccrualContractFilterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
		
		BasedataEdit fieldEdit = this.getView().getControl("fxyz_relatedcontract");
        fieldEdit.addBeforeF7SelectListener(this);
		
    }
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey  = e.getProperty().getName();
		if(StringUtils.equals(fieldKey, "fxyz_relatedcontract")){
			// 过滤
			QFilter qFilter = buildFilter();
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			// The filter is appended, so it narrows whatever filters the list already has rather
			// than replacing them. A user with permission on all orgs gets none.
			if (qFilter != null) {
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		}
	}
	
	private QFilter buildFilter() {
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
		if (userHasPermOrgs.hasAllOrgPerm()) {
			return null;
		}
		List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        return new QFilter("fxyz_department.id", "in", hasPermOrgs);
	}

}
