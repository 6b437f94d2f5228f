/*
 * Narrows the change-bill list inherited from XBillChangeListPlugin. After the parent's filters
 * are applied, it hides rows whose change status is D. When the opening form passed the matching
 * custom parameters, it also limits rows to the given source bill ids and to one bill type number.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

import lbht.change.common.CommonUtils;
import lbht.change.formplugin.XBillChangeListPlugin;

public class ConventionalContractXBillChangeListPlugin extends XBillChangeListPlugin {
	
	@Override
	public void setFilter(SetFilterEvent e) { 
		super.setFilter(e);
		List<QFilter> listFilter = e.getQFilters();
		QFilter f = new QFilter("fxyz_changestatus","!=","D");
		listFilter.add(f);
		Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (!CommonUtils.isNull(params.get("srcbillid"))) {
			// The in operator lets srcbillid carry one id or a collection of ids.
			QFilter qFilter = new QFilter("fxyz_sourcebillid","in",params.get("srcbillid"));
			listFilter.add(qFilter);	
		}
		if (!CommonUtils.isNull(params.get("xBillTypeNumber"))) {
			QFilter qFilter = new QFilter("fxyz_billtype.number","=",params.get("xBillTypeNumber"));
			listFilter.add(qFilter);	
		}
	}

}
