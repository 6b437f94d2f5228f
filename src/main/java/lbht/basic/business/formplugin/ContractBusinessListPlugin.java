package lbht.basic.business.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同列表业务操作插件基类。
 * <p>
 * Business operations start a business bill from one selected contract: "cancelcon" (合同作废,
 * bill fxyz_cancelcon) and "termagree" (协议终结, bill fxyz_termagree). Before such an operation the
 * new business bill opens in a new tab with the custom params srcbillid and srcbillentity. The list
 * operations "cancelconlist" and "termagreelist" open the business bills of the selected contracts
 * (see the subclasses).
 */
public class ContractBusinessListPlugin extends AbstractListPlugin {

    /** 业务操作：操作标识 → 业务名称 */
    public Map<String, String> getBusinessOp() {
        Map<String, String> ops = new LinkedHashMap<>();
        ops.put("cancelcon", "合同作废");
        ops.put("termagree", "协议终结");
        return ops;
    }

    /** 业务单列表操作：操作标识（业务操作标识 + "list"）→ 列表标题 */
    public Map<String, String> getBusinessOpList() {
        Map<String, String> ops = new LinkedHashMap<>();
        ops.put("cancelconlist", "合同作废");
        ops.put("termagreelist", "协议终结");
        return ops;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        String caption = this.getBusinessOp().get(operateKey);
        if (caption == null) {
            return;
        }
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (rows == null || rows.size() != 1) {
            this.getView().showTipNotification("请选择一条合同数据进行" + caption + "。");
            args.setCancel(true);
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fxyz_" + operateKey);
        showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("srcbillid", rows.getPrimaryKeyValues()[0]);
        showParameter.setCustomParam("srcbillentity", ((IListView) this.getView()).getBillFormId());
        this.getView().showForm(showParameter);
    }
}
