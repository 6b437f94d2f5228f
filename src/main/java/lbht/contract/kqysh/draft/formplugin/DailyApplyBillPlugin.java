/*
 * Single-bill counterpart of DailyApplyBillListPlugin that handles only pushcontract. Without a
 * contracttype option, the operation is cancelled and a modal fxyz_selectcontracttype dialog
 * opens. On close, a selected id re-invokes pushcontract with contracttype set. Here the callback
 * id is the dialog's form id rather than the operation key.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;

import org.apache.commons.lang3.StringUtils;

public class DailyApplyBillPlugin extends AbstractBillPlugIn{

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Only pushcontract is handled; other keys pass through the switch untouched.
		switch (operateKey) {
			case "pushcontract":
				RefObject<String> afterConfirm = new RefObject<>();
				if (!formOperate.getOption().tryGetVariableValue("contracttype", afterConfirm)) {
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("fxyz_selectcontracttype");
					StyleCss styleCss = new StyleCss();
					styleCss.setWidth("460");
					styleCss.setHeight("300");
					showParameter.getOpenStyle().setInlineStyleCss(styleCss);
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					// A fixed callback id is enough because only one operation opens this dialog
					// here.
					showParameter.setCloseCallBack(new CloseCallBack(this, "fxyz_selectcontracttype"));
					this.getView().showForm(showParameter);
					// Cancelled so the push waits for a type; the re-invoked call carries the
					// variable and skips this branch.
					args.setCancel(true);
				}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (StringUtils.equals(closedCallBackEvent.getActionId(),"fxyz_selectcontracttype")) {
			if (null == closedCallBackEvent.getReturnData()) {
				this.getView().showTipNotification("未选择合同类型，无法生成合同!");
			} else {
				// The dialog must return a Long bill type id, which is sent on as the string that
				// DailyApplyBillGenContract reads with getVariableValue.
				Long returnData = (Long) closedCallBackEvent.getReturnData();
				if (returnData != null) {
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("contracttype", returnData.toString());
					this.getView().invokeOperation("pushcontract",operateOption);
				}else{
					this.getView().showTipNotification("未选择合同类型，无法生成合同!");
				}
			}
		} else {
			// Any other child form that closes on this bill also triggers the missing-type tip.
			this.getView().showTipNotification("未选择合同类型，无法生成合同!");
		}
	}
}
