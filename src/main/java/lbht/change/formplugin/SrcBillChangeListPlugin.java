package lbht.change.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

import lbht.change.util.ChangeModelHelper;
import lbht.change.util.ChangeResumeFormConst;

/**
 * 源单变更列表插件基类。
 * <p>
 * Before "bizchange" it puts the change model's option fxyz_enablechangeresume ("true"/"false") into
 * the page cache under {@link ChangeResumeFormConst#ENABLE_CHANGERESUME}, where the list reads it
 * when it opens the new change bills.
 */
public class SrcBillChangeListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("bizchange".equals(operate.getOperateKey())) {
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(((IListView) this.getView()).getBillFormId());
            boolean enable = changeModel != null && changeModel.getBoolean("fxyz_enablechangeresume");
            this.getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, String.valueOf(enable));
        }
    }
}
