/*
 * Two-step flow on the list for the pushsumcontract and pushcontract operations. The first attempt
 * has no contracttype option, so it is cancelled and a modal fxyz_selectcontracttype dialog opens.
 * When the dialog closes with an id, the same operation is invoked again with contracttype set,
 * and the conversion plugins then read it. A missing selection ends the flow with a tip.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class DailyApplyBillListPlugin extends AbstractListPlugin{
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("pushsumcontract".equals(operateKey) || "pushcontract".equals(operateKey)) {
			RefObject<String> afterConfirm = new RefObject<>();
			// The variable's presence marks the re-invoked call, so the second pass runs the
			// operation without reopening the dialog.
			if (!formOperate.getOption().tryGetVariableValue("contracttype", afterConfirm)) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("fxyz_selectcontracttype");
				StyleCss styleCss = new StyleCss();
				styleCss.setWidth("460");
				styleCss.setHeight("300");
				showParameter.getOpenStyle().setInlineStyleCss(styleCss);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				// The operation key serves as the callback id, so the close handler knows which of
				// the two operations to repeat.
				showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
				this.getView().showForm(showParameter);
				// Cancelled so the push does not run before a type is chosen.
				args.setCancel(true);
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String operateKey = closedCallBackEvent.getActionId();
		if (StringUtils.equals(operateKey, "pushsumcontract") || StringUtils.equals(operateKey, "pushcontract")) {
			if (null == closedCallBackEvent.getReturnData()) {
				this.getView().showTipNotification("未选择合同类型，无法生成合同!");
			} else {
				// The return data is cast to Long, so the dialog must return the bill type id as a
				// Long; it is passed on as a string.
				Long returnData = (Long) closedCallBackEvent.getReturnData();
				if (returnData != null) {
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("contracttype", returnData.toString());
					this.getView().invokeOperation(operateKey,operateOption);
				}else{
					this.getView().showTipNotification("未选择合同类型，无法生成合同!");
				}
			}
		} else {
			// Any other callback id that closes on this list also shows the missing-type tip.
			this.getView().showTipNotification("未选择合同类型，无法生成合同!");
		}
	}

}
