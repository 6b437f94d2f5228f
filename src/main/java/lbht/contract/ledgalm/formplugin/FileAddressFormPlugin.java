package lbht.contract.ledgalm.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 合同台账归档表单插件基类。
 * <p>
 * After the data is bound it keeps fxyz_attachmentcountfield at the number of files in the
 * attachment panel "attachmentpanel" (the sealed scans the archive check asks for); a ledger not
 * yet saved has 0. The archive checks and write-back are the subclasses' part.
 */
public class FileAddressFormPlugin extends AbstractBillPlugIn {
    public static final String ATTACHMENT_PANEL = "attachmentpanel";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject ledger = this.getModel().getDataEntity();
        Object pk = ledger.getPkValue();
        int count = 0;
        if (pk != null && !"0".equals(pk.toString())) {
            List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments(ledger.getDataEntityType().getName(), pk, ATTACHMENT_PANEL);
            count = atts == null ? 0 : atts.size();
        }
        this.getModel().setValue("fxyz_attachmentcountfield", count);
    }
}
