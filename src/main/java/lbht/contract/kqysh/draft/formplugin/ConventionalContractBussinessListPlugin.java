/*
 * After a successful list operation whose key appears in getBusinessOpList but not in
 * getBusinessOp, opens the matching bill list in a new main tab. It passes the selected row ids as
 * srcbillids and the list's billType as billTypeNumber.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

import lbht.basic.business.formplugin.ContractBusinessListPlugin;

public class ConventionalContractBussinessListPlugin  extends ContractBusinessListPlugin {

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        IListView listview = (IListView) this.getView();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            Map<String, String> businessOp = this.getBusinessOp();
            Map<String, String> businessOpList = this.getBusinessOpList();
            if (businessOp.get(args.getOperateKey()) == null && businessOpList.get(args.getOperateKey()) != null) {
                Object[] selectedIds = getSelectedRows().getPrimaryKeyValues();
                // The form id is the key minus its last four characters with "fxyz_" prefixed,
                // e.g. "paymentlist" gives "fxyz_payment".
                String billFormId = "fxyz_" + args.getOperateKey().substring(0, args.getOperateKey().length() - 4);
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billFormId);
                showParameter.setCaption(businessOpList.get(args.getOperateKey()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // srcbillids is set only when rows are selected; the template list's setFilter
                // filters on it and on billTypeNumber only when they are present.
                if (selectedIds.length > 0) {
                    showParameter.setCustomParam("srcbillids", selectedIds);
                }
                String billTypeNumber = this.getView().getFormShowParameter().getCustomParam("billType");
                if (billTypeNumber != null) {
                	showParameter.setCustomParam("billTypeNumber", billTypeNumber);
                }
                getView().showForm(showParameter);
            }
        } 
    }
}
