/*
 * Manages the accrual bills listed in the fxyz_subconaccrual entry of a contract accrual form.
 * "newaccrual" and "modifyaccr" open the fxyz_accrual form modally, and its close callback
 * refreshes this form. "enable", "disable" and "deleteaccrual" act in beforeDoOperation on the
 * first selected row: they run a fxyz_accrual operation or a delete and update the row's status in
 * the model. afterDoOperation then saves this form's data and redraws the entry. After each data
 * bind, calWriteOffInfo recomputes the write-off totals and the contract's write-off status from
 * the entry rows.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
*
* 类名：ContractAccrualBillplugIn
* 描述：合同计提单对计提单的操作
*/

public class ContractAccrualBillplugIn extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The totals are derived on every bind rather than kept up to date by edits, so they match
        // the rows just loaded.
        calWriteOffInfo();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate=(FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // These four operations act only on the first selected row of fxyz_subconaccrual. With no
        // row selected, a tip is shown and the operation is cancelled.
        if ("modifyaccr".equals(operateKey) || "enable".equals(operateKey) || "disable".equals(operateKey) || "deleteaccrual".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("fxyz_subconaccrual");
            //当前选中的行
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选择计提单数据!");
                args.setCancel(true);
            } else {
                // Only the first selected row is acted on, even when several rows are selected;
                // that row's fxyz_accrual value supplies the bill id.
                DynamicObject accrual = (DynamicObject) this.getModel().getValue("fxyz_accrual", selectRows[0]);
                switch (operateKey) {
                    case "modifyaccr":   // 变更计提单
                        // The existing bill opens in edit mode; this form changes only through the
                        // refresh in closedCallBack.
                        openAccrualBill(accrual.getLong("id"));
                        break;
                    case "enable":       // 启用计提单
                        OperateOption enableOption = OperateOption.create();
                        // The enableaccr operation changes the accrual bill. The row's usage
                        // status "1" is set only in this model and is saved in afterDoOperation;
                        // when enableaccr fails, its message is shown and the operation is cancelled.
                        OperationResult enableResult = OperationServiceHelper.executeOperate("enableaccr", "fxyz_accrual", new Object[]{accrual.getLong("id")}, enableOption);
                        if (!enableResult.isSuccess()) {
                            this.getView().showErrorNotification(enableResult.getMessage());
                            args.setCancel(true);
                            break;
                        }
                        this.getModel().setValue("fxyz_usagestatus", "1", selectRows[0]);
                        break;
                    case "disable":      // 禁用计提单
                        // Disabling is allowed only while the row's write-off status is "A"; any
                        // other value, including null, cancels the operation with a tip.
                        String writeoffstatus = (String) this.getModel().getValue("fxyz_writeoffstatus", selectRows[0]);
                        if (!"A".equals(writeoffstatus)) {
                            this.getView().showTipNotification("计提单已开始核销不能禁用!");
                            args.setCancel(true);
                        } else {
                            OperateOption disableOption = OperateOption.create();
                            // The operation key is "disenableaccr"; on failure its message is
                            // shown, and the usage-status update below is skipped.
                            OperationResult disableResult = OperationServiceHelper.executeOperate("disenableaccr", "fxyz_accrual", new Object[]{accrual.getLong("id")}, disableOption);
                            if (!disableResult.isSuccess()) {
                                this.getView().showErrorNotification(disableResult.getMessage());
                                args.setCancel(true);
                                break;
                            }
                            // As with enable, the "0" status is written only to the model here and
                            // is saved in afterDoOperation.
                            this.getModel().setValue("fxyz_usagestatus", "0", selectRows[0]);

                        }
                        break;
                    case "deleteaccrual":   // 删除计提单，只能删除处于暂存状态的计提单
                        String accrualbillstatus = (String) this.getModel().getValue("fxyz_accrualbillstatus", selectRows[0]);
                        // Only a row whose accrual bill status is "A" can be deleted; the bill is
                        // deleted in storage right away, and afterDoOperation then saves this form
                        // and redraws the entry.
                        if (!"A".equals(accrualbillstatus)) {
                            this.getView().showTipNotification("不能删除非暂存状态的计提单数据!");
                            args.setCancel(true);
                        } else
                            DeleteServiceHelper.delete("fxyz_accrual", new QFilter[]{
                                    new QFilter("id", "=", accrual.getLong("id"))});
                        break;
                }
            }
        }
        // newaccrual is checked apart from the four row operations, so it needs no selected row.
        if ("newaccrual".equals(operateKey)) {  // 新增计提单
            openAccrualBill(null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate=(FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("fxyz_subconaccrual");
            //当前选中的行
            int[] selectRows = entryGrid.getSelectRows();
            // The selection is read again here; with no row selected, nothing is saved and no tip
            // appears.
            if (selectRows.length > 0) {
                // This writes to storage the usage status set in the model during
                // beforeDoOperation, and the entry is then redrawn to show it.
                SaveServiceHelper.update(this.getModel().getDataEntity(true));
                this.getView().updateView("fxyz_subconaccrual");
                switch (operateKey) {
                    case "enable":
                        this.getView().showTipNotification("当前选中的计提单数据已启用!");
                        break;
                    case "disable":
                        this.getView().showTipNotification("当前选中的计提单数据已禁用!");
                        break;
                }
            }
        }
        // Unlike enable and disable, this runs whether or not a row is selected, saving the whole
        // form and redrawing the entry.
        if ("deleteaccrual".equals(operateKey)) {
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            this.getView().updateView("fxyz_subconaccrual");
            this.getView().showTipNotification("当前选中的计提单数据已删除!");
        }
    }

    /**
     * 打开计提单据界面
     * @param pkId
     */
    private void openAccrualBill(Long pkId){
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fxyz_accrual");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // An id opens that bill for editing; null opens a new bill, which gets context through
        // custom parameters.
        if (pkId != null) {
            showParameter.setPkId(pkId);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
        }
        else {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
            DynamicObject currBill = getModel().getDataEntity(true);
            Map<String, Object> openParams = new HashMap<String, Object>();
            // The contract and accrual plan ids reach the new accrual form under the keys
            // "contract" and "accrualplan", so both reference fields must be set on this bill
            // before newaccrual.
            openParams.put("contract", currBill.getDynamicObject("fxyz_contractbillno").getLong("id"));
            openParams.put("accrualplan", currBill.getDynamicObject("fxyz_accrualplan").getLong("id"));
            showParameter.setCustomParams(openParams);
        }
        // The action id "accrual" links the modal's closing to closedCallBack, which refreshes
        // this form.
        showParameter.setCloseCallBack(new CloseCallBack(this, "accrual"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        if ("accrual".equals(callBackId)) {
            // The refresh lets changes made in the modal accrual form show up in this form's
            // entry.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 计算计提单对合同的核销信息
     */
    private void calWriteOffInfo(){
        BigDecimal totalunwriteoffam = BigDecimal.ZERO;
        BigDecimal totalwriteoffam = BigDecimal.ZERO;
        // Both totals are summed over every row of fxyz_subconaccrual, from the unwritten-off and
        // written-off amounts.
        DynamicObjectCollection subconaccruals = this.getModel().getEntryEntity("fxyz_subconaccrual");
        for (DynamicObject subconaccrual : subconaccruals) {
            totalunwriteoffam = totalunwriteoffam.add(subconaccrual.getBigDecimal("fxyz_accrunwriteoffam"));
            totalwriteoffam = totalwriteoffam.add(subconaccrual.getBigDecimal("fxyz_accrwriteoffam"));
        }
        this.getModel().setValue("fxyz_totalunwriteoffam", totalunwriteoffam);
        this.getModel().setValue("fxyz_totalwriteoffam", totalwriteoffam);
        // Status: "C" when nothing is left unwritten-off, "A" when nothing is written off yet,
        // otherwise "B". Example: unwritten 0 gives C; unwritten 300 and written 0 gives A;
        // unwritten 300 and written 200 gives B. With no rows both totals are zero, so the status
        // is "C".
        if(totalunwriteoffam.compareTo(BigDecimal.ZERO) == 0){
            this.getModel().setValue("fxyz_conwriteoffstatus", "C");
        }
        else if(totalwriteoffam.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue("fxyz_conwriteoffstatus", "A");
        }
        else {
            this.getModel().setValue("fxyz_conwriteoffstatus", "B");
        }
    }
}
