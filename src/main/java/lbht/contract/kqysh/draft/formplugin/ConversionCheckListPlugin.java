/*
 * Guards two list operations, copytbbzj and refunddeposit. Before either runs, it loads each
 * selected row's bill and checks it; any failed check cancels the operation and shows a tip. Both
 * operations require status C and payment type number 07 on the entries. copytbbzj also rejects
 * bills flagged fxyz_iscopybill, and refunddeposit rejects bills flagged fxyz_convertedornot.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款登记列表：转换与退保证金操作前校验
 */
public class ConversionCheckListPlugin extends AbstractListPlugin {

	public static final String  copytbbzj            = "copytbbzj";
	final static String refunddeposit = "refunddeposit";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate opt = (FormOperate)args.getSource();
		String operateKey = opt.getOperateKey();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		if (copytbbzj.equals(operateKey) || refunddeposit.equals(operateKey)) {
				for (ListSelectedRow selectedRow : selectedRows) {
					Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
					// The full bill is loaded per selected row because the checks read header
					// flags and the fxyz_entryentity rows.
					DynamicObject payeeReg = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "fxyz_payeereg");
					String billstatus = payeeReg.getString("billstatus");
					boolean iscopybill = payeeReg.getBoolean("fxyz_iscopybill");
					boolean convertedornot = payeeReg.getBoolean("fxyz_convertedornot");
					DynamicObjectCollection entryentity = payeeReg.getDynamicObjectCollection("fxyz_entryentity");
					for (DynamicObject dynamicObject : entryentity) {
						// The checks run once per entry, so a bill with no entries is not checked
						// at all, and a failing header check raises its tip once for each entry.
						String number = dynamicObject.getDynamicObject("fxyz_paymenttype").getString("number");
						String name = dynamicObject.getDynamicObject("fxyz_paymenttype").getString("name");
						switch (operateKey) {
							case ConversionCheckListPlugin.copytbbzj:
								// Any status other than C is rejected with the not-yet-audited
								// message.
								if(!billstatus.equals("C")){
									args.setCancel(true);
									this.getView().showTipNotification("单据未审核，请提交审核后进行操作");
								}
								if(!number.equals("07")){
									args.setCancel(true);
									this.getView().showTipNotification("单据款项类型为"+name+"不允许转换");
								}
								// setCancel(true) is never reset, so one failure cancels the whole
								// operation; later rows and entries are still checked and can add
								// more tips.
								if(iscopybill){
									args.setCancel(true);
									this.getView().showTipNotification("此单据已经转换，不能继续转换");
								}
								break;
							case refunddeposit:
								if(!billstatus.equals("C")){
									args.setCancel(true);
									this.getView().showTipNotification("单据未审核，请提交审核后进行操作");
								}
								if(!number.equals("07")){
									args.setCancel(true);
									this.getView().showTipNotification("单据款项类型为"+name+"不允许进行操作");
								}
								// Unlike the copytbbzj branch, which tests fxyz_iscopybill, this
								// branch blocks on fxyz_convertedornot.
								if(convertedornot){
									args.setCancel(true);
									this.getView().showTipNotification("此单据已经转换，不允许进行操作");
								}
								break;
							}
					}
				}
		}
	}
}
