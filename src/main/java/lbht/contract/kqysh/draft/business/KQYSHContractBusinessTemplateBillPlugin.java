/*
 * Checks certain operations on contract template bills before they run, cancelling the operation
 * with a tip when a check fails. draw needs an organization. contracttext needs a saved bill whose
 * stored record has a template, and then opens the contract text in web office. submit skips
 * cancel-contract bills. Otherwise sample contracts need a saved text URL and others at least one
 * attachment. The override does not call super, so the parent's handling of this event is not
 * invoked from here.
 */
package lbht.contract.kqysh.draft.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.basic.business.formplugin.ContractBusinessTemplateBillPlugin;
import lbht.common.util.TKContractOfficeUtil;

public class KQYSHContractBusinessTemplateBillPlugin extends ContractBusinessTemplateBillPlugin {
    public KQYSHContractBusinessTemplateBillPlugin() {
    }

    /**
     * 操作前校验：起草需选择组织，合同正文需已保存并套用范本，提交需有正文或附件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        DynamicObject contract;
        IFormView cview;
        switch(operateKey) {
            case "draw":
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                if (null == org) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择组织", "ContractCancelBillPlugin_0", "lbht-basic-business-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case "contracttext":
                // Only a bill loaded from the database passes; a new, unsaved bill falls through
                // to the "save current contract" tip below.
                if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                    // Reloading by id and form id checks the template on the stored record, so a
                    // template chosen but not yet saved does not count.
                    contract = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), this.getView().getFormShowParameter().getFormId());
                    if (contract.getDynamicObject("fxyz_template") == null) {
                        this.getView().showTipNotification("请先保存套用范本!");
                        args.setCancel(true);
                    } else {
                        cview = this.getView();
                        // Status "A" opens the file with false and every other status with true as
                        // the last argument.
                        if ("A".equals(this.getModel().getValue("billstatus"))) {
                            TKContractOfficeUtil.OpenContractWebOfficeFile(cview, contract, this.getView().getFormShowParameter().getFormId(), false);
                        } else {
                            TKContractOfficeUtil.OpenContractWebOfficeFile(cview, contract, this.getView().getFormShowParameter().getFormId(), true);
                        }
                    }
                    break;
                }

                this.getView().showTipNotification("请先保存当前合同！");
                args.setCancel(true);
                break;
            case "submit":
                contract = this.getModel().getDataEntity(true);
                String billType = "fxyz_cancelcon";
                // Cancel-contract bills return here and skip both the text and attachment checks.
                if (billType.equals(contract.getDataEntityType().getName())) {
                    return;
                }

                // Sample contracts are checked only for the text URL; a null or empty value
                // cancels, and attachments are not looked at.
                if (contract.getBoolean("fxyz_issample")) {
                    String contdocurl = contract.getString("fxyz_contdocurl");
                    if (contdocurl != null && !"".equals(contdocurl)) {
                        break;
                    }

                    this.getView().showTipNotification("请保存合同正文附件!");
                    args.setCancel(true);
                    break;
                }

                String key = "attachmentpanel";

                // Looks up attachments in the "attachmentpanel" panel of this entity and primary
                // key; an empty list cancels the submit.
                List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments(contract.getDataEntityType().getName(), contract.getPkValue(), key);

                if (atts.size() == 0) {
                    this.getView().showTipNotification("请上传附件!");
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
}
