/*
 * Hides the approval panel fxyz_flexpanelap5 after data binds whenever any one of four checks
 * fires: the bill is outside a workflow and not in status C, the form was opened from an app whose
 * id lacks fxyz_, or the form or its parent view carries the thirdpartysystems parameter set to
 * true. The checks run independently and only ever hide the panel, so a later check cannot undo an
 * earlier one.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 不在流程中或从外部系统打开时隐藏面板
 */
public class AccrualApprovalHideBillPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(AccrualApprovalHideBillPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //不在流程中且未审核时隐藏
        if (!WorkflowServiceHelper.inProcess(this.getModel().getDataEntity(true).getString("id")) && !"C".equals(this.getModel().getValue("billstatus").toString())) {
            this.getView().setVisible(false, "fxyz_flexpanelap5");
        }

        //流程中心能打开的
        String appId = this.getView().getFormShowParameter().getAppId();
        //appId不含fxyz_时表明是从流程中心等外部入口打开，需要隐藏
        logger.info("lbht-流程中心打开appid:" + appId);
        // A null app id skips this check rather than hiding the panel.
        if (appId != null && !appId.contains("fxyz_")) {
            logger.info("lbht-流程中心打开appid(进入):" + appId);
            this.getView().setVisible(false, "fxyz_flexpanelap5");
        }
        //第三方系统打开时隐藏
        String thirdpartysystems = this.getView().getFormShowParameter().getCustomParam("thirdpartysystems");
        if (thirdpartysystems != null) {
            // Compared ignoring case, so TRUE or True also hide; any other value leaves the panel
            // as it is.
            if ("true".equalsIgnoreCase(thirdpartysystems)) {
                this.getView().setVisible(false, "fxyz_flexpanelap5");
            }
        }
        //需要验证父页面是否传递了thirdpartysystems
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String parentthirdpartysystems = parentView.getFormShowParameter().getCustomParam("thirdpartysystems");
            if (parentthirdpartysystems != null) {
                if ("true".equalsIgnoreCase(parentthirdpartysystems)) {
                    this.getView().setVisible(false, "fxyz_flexpanelap5");
                }
            }
        }
    }
}
