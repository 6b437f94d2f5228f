/*
 * List plugin that, after an operation succeeds, opens the change-related forms for the bills
 * involved. The change bill form id comes from the change model that ChangeModelHelper finds for
 * the list's entity, through its fxyz_xbill reference. bizchange opens each affected change bill,
 * contractchangelist opens the change bill list for the selection, bizchangelog opens the
 * fxyz_xbilllog list and bizchangeresume opens one bill's change resume. A failed operation or one
 * with no result does nothing here.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import lbht.change.common.StatusEnum;
import lbht.change.formplugin.SrcBillChangeListPlugin;
import lbht.change.util.ChangeModelHelper;
import lbht.change.util.ChangeResumeFormConst;

/**
 *源单变更列表插件
 *
 */
public class ConventionalContractSrcBillChangeListPlugin extends SrcBillChangeListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        IListView listview = (IListView) this.getView();
        FormOperate operate = (FormOperate)args.getSource();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if (args.getOperateKey().equals("bizchange")) {   //变更
                OperationResult operationResult = args.getOperationResult();
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                JSONArray successIds = (JSONArray) args.getOperationResult().getSuccessPkIds();
                String entityName = listview.getListModel().getDataEntityType().getName();
                String xBillFormId = "";
                if (!successPkIds.isEmpty()) {
                    //获取当前有无启用变更模型
                    if (StringUtils.isEmpty(xBillFormId)) {
                        DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(entityName);
                        if (changeModel != null && changeModel.getDynamicObject("fxyz_xbill") != null) {
                            xBillFormId = changeModel.getDynamicObject("fxyz_xbill").getString("id");
                        }
                    }
                    Iterator<Object> pkIdIterator = successPkIds.iterator();

                    while(pkIdIterator.hasNext()) {
                        Object billId = pkIdIterator.next();
                        // For each successful source bill the change bill opened is the one whose
                        // fxyz_sourcebillid points to it, whose billstatus equals
                        // StatusEnum.SAVE's value and whose fxyz_changestatus is not "D"; each
                        // opens in its own main tab.
                        QFilter q1 = new QFilter("fxyz_sourcebillid","=",billId);
                        QFilter q2 = new QFilter("billstatus","=",StatusEnum.SAVE.getValue());
                        QFilter q3 = new QFilter("fxyz_changestatus","!=","D");
                        DynamicObject xbill = QueryServiceHelper.queryOne(xBillFormId,"id",new QFilter[]{q1,q2,q3});

                        BillShowParameter billShowParam = new BillShowParameter();
                        billShowParam.setFormId(xBillFormId);
                        billShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        billShowParam.setPkId(xbill.get("id"));
                        //是否需变更履历
                        billShowParam.setCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME, this.getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME));
                        this.getView().showForm(billShowParam);

                    }
                }
            } else if (args.getOperateKey().equals("contractchangelist")) {   //合同变更
                // The source ids come from the list's selected rows, not the operation result;
                // with nothing selected the list opens without the srcbillid param.
                Object[] selectedIds = this.getSelectedRows().getPrimaryKeyValues();
                String entityName = listview.getListModel().getDataEntityType().getName();
                String xBillFormId = "";
                //查询当前单据是否启用了变更模型, 已启用--取变更单Id，进行页面跳转；未启用--变更单不可用。
                DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(entityName);
                // Without a change model that names a change bill form, only a tip is shown and no
                // list opens.
                if (changeModel != null && changeModel.getDynamicObject("fxyz_xbill") != null) {
                    xBillFormId = changeModel.getDynamicObject("fxyz_xbill").getString("id");

                    ListShowParameter listShowParam = new ListShowParameter();
                    listShowParam.setBillFormId(xBillFormId);
                    // The caption is the entity's display name with "_变更单" appended.
                    listShowParam.setCaption(listview.getListModel().getDataEntityType().getDisplayName() + "_变更单");
                    listShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    if (selectedIds.length > 0) {
                        listShowParam.setCustomParam("srcbillid",selectedIds);
                    }
                    //传递变更单类型参数
                    String xBillTypeNumber = this.getView().getFormShowParameter().getCustomParam("xBillType");
                    if (xBillTypeNumber != null) {
                        listShowParam.setCustomParam("xBillTypeNumber",xBillTypeNumber);
                    }
                    this.getView().showForm(listShowParam);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据没有启用的变更模型，请联系开发服务人员维护变更模型数据。", "SrcBillChangeListPlugin_2", "lbht-htbg-changemodel", new Object[0]));
                }
            } else if (args.getOperateKey().equals("bizchangelog")) {
                StringBuilder idsBuilder = new StringBuilder();
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // With no bill the log is not opened, as the resume below.
                if (successPkIds.isEmpty()) {
                    return;
                }
                Iterator<Object> pkIdIterator = successPkIds.iterator();

                while(pkIdIterator.hasNext()) {
                    Object id = pkIdIterator.next();
                    // Each id is followed by a comma and the last comma is cut off: ids 101 and
                    // 102 give "101,102," and then "101,102"; the empty check above keeps the
                    // builder non-empty so the cut never goes negative.
                    idsBuilder.append(id).append(',');
                }

                ListShowParameter listShowParam = new ListShowParameter();
                listShowParam.setBillFormId("fxyz_xbilllog");
                listShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParam.setCustomParam("srcbillid", idsBuilder.substring(0, idsBuilder.length() - 1));
                this.getView().showForm(listShowParam);
            } else if (args.getOperateKey().equals("bizchangeresume")) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // More than one bill gets a tip, and zero bills does nothing.
                if (successPkIds.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持单张单据查看变更履历，请选择1张单据。", "SrcBillChangeListPlugin_3", "lbht-htbg-changemodel", new Object[0]));
                } else if (successPkIds.size() == 1) {
                    // The primary key is cast to Long, so the source bill's key must be a Long.
                    long srcBillId = (Long)successPkIds.get(0);
                    QFilter srcBillFilter = new QFilter("fxyz_srcbillid", "=", srcBillId);
                    // Only a resume record whose fxyz_currentchangenumber is not 0 counts; with
                    // none the user is told no change data has been recorded yet.
                    QFilter changeNumberFilter = new QFilter("fxyz_currentchangenumber", "!=", 0);
                    DynamicObject changeResume = BusinessDataServiceHelper.loadSingleFromCache("fxyz_changeresume", new QFilter[]{srcBillFilter, changeNumberFilter});
                    if (changeResume != null) {
                        FormShowParameter changeResumeParam = new FormShowParameter();
                        changeResumeParam.setFormId("fxyz_changeresumeform");
                        changeResumeParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        changeResumeParam.setStatus(OperationStatus.VIEW);
                        changeResumeParam.setCustomParam("srcbillid", srcBillId);
                        // The source bill number shown in the resume form is read from the resume
                        // record, not from the list.
                        changeResumeParam.setCustomParam("srcbillno", changeResume.get("fxyz_srcbillno"));
                        this.getView().showForm(changeResumeParam);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更履历信息。", "XBillChangeListPlugin_2", "lbht-htbg-changemodel", new Object[0]));
                    }
                }
            }
        }
    }


}
