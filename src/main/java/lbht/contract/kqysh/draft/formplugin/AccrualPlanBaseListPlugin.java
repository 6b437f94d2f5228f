/*
 * Makes a bill opened from the list by its number link open read-only: the link click leaves a
 * marker in the page cache, and the following show-bill event switches the bill to view status and
 * clears the marker.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class AccrualPlanBaseListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if(StringUtils.equals("modify" , formOperate.getOperateKey())){
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        //点击编号超链接时记录，打开单据时以查看状态显示
        if("number".equals(fieldName)){
            this.getView().getPageCache().put("opt" , "edit");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String opt = this.getView().getPageCache().get("opt");
        if("edit".equals(opt)){
            e.getParameter().setStatus(OperationStatus.VIEW);
            // Clearing the marker keeps later openings, such as through the modify button, in
            // their own status; only the next opening after a number click is affected.
            this.getView().getPageCache().put("opt" , "");
        }
    }
}
