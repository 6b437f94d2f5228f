/*
 * Restricts the F7 picker of fxyz_contracttype to leaf records: registerListener attaches this
 * plugin, and beforeF7Select adds an isleaf = true filter to the list that opens.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ContractTypeControlFilterBillPlugin extends  AbstractBillPlugIn implements BeforeF7SelectListener{
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit contracttype = this.getControl("fxyz_contracttype");
		contracttype.addBeforeF7SelectListener(this);
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if (e.getProperty().getName().equals("fxyz_contracttype")) {
			QFilter qFilter = new QFilter("isleaf","=",true);
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// The filter is added to the picker's existing filter list, so any other filters still
			// apply.
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}

	
}
