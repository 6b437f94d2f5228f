/*
 * Fills the department field from the applicant chosen in the applicant picker. registerListener
 * attaches this plugin to the applicant control. Before that picker opens, beforeF7Select clears
 * the department. After a row is chosen, afterF7Select looks up the chosen user's main
 * organizations through UserServiceHelper and writes the first one into fxyz_dept.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PayMentEdit extends AbstractBillPlugIn implements ClickListener, AfterF7SelectListener, BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(PayMentEdit.class);

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the applicant control is registered, so the picker events handled below come from
		// that field alone.
		BasedataEdit applicant = getControl("fxyz_applicant");
		applicant.addAfterF7SelectListener(this);
		applicant.addBeforeF7SelectListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if (StringUtils.equals(fieldKey, "fxyz_applicant")) {
			// The department is emptied as soon as the picker opens, so a department from an
			// earlier applicant never stays beside a new one. It is refilled only when a row is
			// chosen.
			this.getModel().setValue("fxyz_dept", null);
		}
	}

	public void afterF7Select(AfterF7SelectEvent event){
		ListSelectedRow selectedRow = event.getListSelectedRow();
		// The cast throws ClassCastException if the selected row's key is not a Long.
		Long pk = (Long) selectedRow.getPrimaryKeyValue();
		String fieldKey = ((BasedataEdit) event.getSource()).getFieldKey();
		if (StringUtils.equals(fieldKey, "fxyz_applicant")) {
			List<Long> userMainOrgIds = getUserMainOrgIds(pk);
			// A user with no main organization leaves the department empty, as cleared before the
			// picker opened. When there are several, only the first is used.
			if(userMainOrgIds.size() >0) {
				this.getModel().setValue("fxyz_dept", userMainOrgIds.get(0));
			}
		}
	}


	private double sumEntryField(String entryFormId, String filedId) {
		DynamicObjectCollection docs = this.getModel().getEntryEntity(entryFormId);
		double filedTotal = 0;
		if (docs != null) {
			for (DynamicObject doc : docs) {
				BigDecimal filedQty = doc.getBigDecimal(filedId);
				if (filedQty != null) {
					filedTotal += filedQty.doubleValue();
				}
			}
		}
		return filedTotal;
	}

	private static List<Long> getUserMainOrgIds(Long userId) {
		// The service takes a list of user ids, so the single id is wrapped in a one-element list.
		List<Long> userIds = new ArrayList<>(1);
		userIds.add(userId);

		List<Long> mainOrgIds = UserServiceHelper.getUserMainOrgIds(userIds);
		return mainOrgIds;
	}
}
