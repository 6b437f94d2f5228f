/*
 * Opens the contract's document in the embedded online office control once the form's data is
 * bound, and saves it back when the save-document operation runs. With no template id, the file
 * comes from a bos_attachment record of the contract, and the model's document url and name are
 * set from that record. With a template, the template's file is opened the first time; after that,
 * the stored file is opened if it is still an attachment of the contract, and the template's
 * bookmarks are filled and marked editable. Both methods read the template id and the control
 * fxyz_webofficeap from the same model, and saving switches revision tracking off before the save
 * and back on afterward.
 */
package lbht.contract.kqysh.draft.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

import lbht.common.doc.TKContractBillDesign;
import lbht.common.util.TKContractOfficeUtil;

/**
 * 合同起草打开在线文档界面
 *
 * @ClassName ConventionalContractBillDesign
 **/
public class ConventionalContractBillDesign extends TKContractBillDesign {
    /**
     * Records URL-encoding failures of the document name in either open branch.
     */
    private static final Log logger = LogFactory.getLog(ConventionalContractBillDesign.class);
    /**
     * Runs after binding, so the model already holds the contract id, the template id and the
     * stored document url and name that decide which file opens.
     */
    @Override
    public void afterBindData(EventObject e) {
        //定义逻辑： 默认新增态数据，打开模板编号的文件
        //先用合同的附件，如果有修改文档，则用修改文档展示
        Object contractId =this.getModel().getValue("fxyz_contractid");
        String billDocUrl = this.getModel().getDataEntity().getString("fxyz_contdocurl");
        String billDocName = this.getModel().getDataEntity().getString("fxyz_contdocname");
        WebOffice webOffice =(WebOffice) this.getControl("fxyz_webofficeap");
        // existOnCont is true when a bos_attachment row ties the stored file id to this contract;
        // only the template branch uses it.
        QFilter fInterIdFilter1 = new QFilter("FInterID", "=", contractId.toString());
        QFilter fUrlFilter1 = new QFilter("FFileId", "=",this.getModel().getDataEntity().getString("fxyz_contdocurl"));
        boolean existOnCont = QueryServiceHelper.exists("bos_attachment", new QFilter[]{fInterIdFilter1,fUrlFilter1});
        //取模板文档文件
        Object contTempId = this.getModel().getValue("fxyz_conttempid");
        // A null template id and a value of 0 both mean no template; the id is parsed as a long,
        // so a non-numeric value throws here.
        if (contTempId == null || Long.parseLong(contTempId.toString()) == 0){
            // 无模板时从合同附件打开
            QFilter fInterIdFilter = new QFilter("FInterID", "=", contractId.toString());
            QFilter fUrlFilter2 = new QFilter("FFileId", "=", this.getModel().getDataEntity().getString("fxyz_contdocurl"));
            // With no stored url, the filter matches on contract id alone and loadSingle returns
            // one of the contract's attachments; with a stored url, the match is narrowed to that
            // exact file id.
            DynamicObject attachment  = BusinessDataServiceHelper.loadSingle("bos_attachment"
                    , "fid,FInterID,FFileId,FAttachmentName", StringUtils.isBlank(billDocUrl) ? new QFilter[]{fInterIdFilter} : new QFilter[]{fInterIdFilter,fUrlFilter2});
            // With no matching attachment, saving is disabled, the user is asked to upload one,
            // and nothing opens.
            if (attachment == null){
                this.getView().setEnable(false, "fxyz_bar_save");
                this.getView().showTipNotification("请先上传附件!");
                return;
            }
            // Writing the found file back into the model gives the later save its document name.
            this.getModel().setValue("fxyz_contdocurl", attachment.getString("FFileId"));
            this.getModel().setValue("fxyz_contdocname", attachment.getString("FAttachmentName"));
            boolean isFirst = false;
            // A blank stored url marks a first open; the local variables were read before the
            // setValue calls above, so they are refreshed here from the attachment.
            if (StringUtils.isBlank(billDocUrl)) {
                isFirst = true;
                billDocName = attachment.getString("FAttachmentName");
                billDocUrl = attachment.getString("FFileId");
            }
            // Turns the stored file id into a real file-service path, then into a full URL the
            // control can load.
            billDocUrl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(billDocUrl);
            String newDocUrl = UrlService.getAttachmentFullUrl(billDocUrl);
            // An empty URL leaves the control unopened and shows no message.
            if (!StringUtils.isEmpty(newDocUrl)) {
                String encode = "";
                try {
                    encode = URLEncoder.encode(billDocName, "utf-8");
                } catch (UnsupportedEncodingException ex) {
                    logger.error(ex);
                }
                // Swaps the raw name inside the URL for its UTF-8 URL-encoded form; for example
                // "my contract.docx" becomes "my+contract.docx".
                newDocUrl = newDocUrl.replace(billDocName, encode);
                webOffice.open(newDocUrl);
                //设置修订参数
                String userName = RequestContext.get().getUserName();// 签名
                // A first open turns current-edit tracking on and then no-trace, while a reopen
                // only sets no-trace; both paths end in full edit tracking under the current
                // user's name.
                if (isFirst) {
                    webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_CURRENT_EDIT);
                    webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
                } else {
                    webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
                }
                webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);

                // The onlyView parameter only has to be present; any non-null value disables
                // saving.
                Object onlyViewParam = this.getView().getFormShowParameter().getCustomParam("onlyView");
                if (onlyViewParam != null) {
                    this.getView().setEnable(false, "fxyz_bar_save");
                }
            }
        }else {
            boolean isFirst = false;
            DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, "fxyz_contracttemplate");
            // The template's file replaces the stored one when nothing is stored yet or when the
            // stored file id is not an attachment of this contract.
            if (StringUtils.isBlank(billDocUrl) || !existOnCont) {
                isFirst = true;
                billDocName = contTemp.getString("fxyz_tempdocname");
                billDocUrl = contTemp.getString("fxyz_tempdocurl");
            }
            billDocUrl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(billDocUrl);
            String newDocUrl = UrlService.getAttachmentFullUrl(billDocUrl);
            if (!StringUtils.isEmpty(newDocUrl)) {
                String encode = "";
                try {
                    encode = URLEncoder.encode(billDocName, "utf-8");
                } catch (UnsupportedEncodingException e2) {
                    logger.error(e2);
                }
                newDocUrl = newDocUrl.replace(billDocName, encode);
                webOffice.open(newDocUrl);
                // The contract is loaded with the form id held in fxyz_contdocbillformid and
                // passed to renderContract together with the template.
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, this.getModel().getDataEntity().getString("fxyz_contdocbillformid"));
                String userName = RequestContext.get().getUserName();// 签名
                if (isFirst) {
                    webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_CURRENT_EDIT);
                    webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
                } else {
                    webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
                }
                //显示书签并填充
                DynamicObjectCollection bookMarkEntryCol = contTemp.getDynamicObjectCollection("fxyz_bookmarkentry");
                Object onlyViewParam = this.getView().getFormShowParameter().getCustomParam("onlyView");
                // Bookmarks are filled only when the template has bookmark entries; editable areas
                // cover just the entries flagged fxyz_canedit and are skipped in view-only mode.
                if (bookMarkEntryCol.size() > 0) {
                    TKContractOfficeUtil.renderContract(this.getView(),webOffice,contTemp,contract);
                    List<String> canEditBookMarkList = bookMarkEntryCol.stream()
                            .filter(entry -> entry.getBoolean("fxyz_canedit"))
                            .map(entry -> entry.getString("fxyz_bookmarkkey"))
                            .collect(Collectors.toList());
                    //仅查看情况不设置可编辑区域
                    if(onlyViewParam == null){
                        webOffice.setEditableAreas(canEditBookMarkList, "123456");
                    }
                }
                //强制进入编辑状态
                webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);

                //设置仅查看属性
                if (onlyViewParam != null) {
                    this.getView().setEnable(false,  "fxyz_bar_save");
                }
            }
        }

    }

    /**
     * Handles only the savebilldoc operation; every other operation passes through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("savebilldoc", operateKey)) {
            WebOffice webOffice = (WebOffice) this.getControl("fxyz_webofficeap");
            String userName = RequestContext.get().getUserName();// 签名
            // Tracking is switched off and traces hidden before the save, then full tracking is
            // restored, so the save itself records no tracked change.
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
            webOffice.showAllTraces(false);
            String contDocName =  (String)this.getModel().getValue("fxyz_contdocname");
            //设置书签可编辑区域
            Object contTempId = this.getModel().getValue("fxyz_conttempid");
            // Editable bookmark areas are applied again only for template-based contracts that
            // have at least one bookmark entry, as on open, but here regardless of onlyView.
            if (contTempId != null && Long.parseLong(contTempId.toString()) != 0) {
                DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, "fxyz_contracttemplate");
                DynamicObjectCollection bookMarkEntryCol = contTemp.getDynamicObjectCollection("fxyz_bookmarkentry");
                List<String> canEditBookMarkList = bookMarkEntryCol.stream()
                        .filter(entry -> entry.getBoolean("fxyz_canedit"))
                        .map(entry -> entry.getString("fxyz_bookmarkkey"))
                        .collect(Collectors.toList());
                if (bookMarkEntryCol.size() > 0) {
                    webOffice.setEditableAreas(canEditBookMarkList, "123456");
                }
            }
            // Saves under the name held in the model, which afterBindData sets from the attachment
            // when there is no template.
            webOffice.save(contDocName);
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
        }
    }
}
