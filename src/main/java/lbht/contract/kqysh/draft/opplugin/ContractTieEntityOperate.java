/*
 * Runs a document information-extraction flow for the bill being edited and writes the extracted
 * values back onto that bill. Before the operation runs, beforeInvokeOperation checks the license,
 * that the bill is saved, that an enabled extraction plan exists and that the bill's entity has a
 * relation config. It then opens the cvp_ie_info form modally and always cancels the operation
 * itself. When that form closes, closedCallBack passes its JSON result to rewriteBill, which fills
 * header fields from the extracted text and rebuilds the party entry from matching fxyz_otherside
 * records. Unmatched party names are gathered into a comma-separated message that decides which
 * notification is shown.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.ai.cvp.entity.ResultData;
import kd.bos.ext.ai.cvp.entity.distinguish.AlgoData;
import kd.bos.ext.ai.cvp.utils.AiLicenseUtils;
import kd.bos.ext.ai.cvp.utils.DataConversionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合同提取操作插件
 *
 */
public class ContractTieEntityOperate extends FormOperate implements ICloseCallBack {
    private static Log logger = LogFactory.getLog(ContractTieEntityOperate.class);

    /**
     * Each check stops the operation at its first failure; the helper checks show their own tip
     * notification, and an unsaved bill is also logged as an error.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // 前台校验
        boolean passed = super.beforeInvokeOperation(result);
        if (!passed) {
            return false;
        }

        boolean licenseValid = AiLicenseUtils.validLicense(this.getView());
        if (!licenseValid) {
            return false;
        }

        // 保存校验
        boolean isSaved = isSaved();
        if (!isSaved) {
            logger.error("未保存单据，不允许开始提取。");
            return false;
        }

        // 单据对应的对象 id
        String entityId = this.getEntityId();
        // 第一个可用的提取模板
        final DynamicObject mouldObj = queryMould();

        if (mouldObj == null) {
            return false;
        }

        // 校验是否存在提取配置方案
        boolean relateConfigFlag = validRelationConfig(entityId);

        if (!relateConfigFlag) {
            return false;
        }

        final String billName = getBillName(getView().getModel());
        final Object billNumber = getBillNumber(getView().getModel());

        // The custom parameters tell the extraction form which bill, entity and page started it,
        // and that it is creating a task rather than viewing one.
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("cvp_ie_info");
        // 用于子表单区分是发起事件，还是从列表去查看；
        formShow.setCustomParam("ie_operate_type", "ie_create_task");
        // 设置当前单据主键
        formShow.setCustomParam("billid", this.getView().getModel().getDataEntity().getPkValue());
        // 设置当前单据名称
        formShow.setCustomParam("billName", billName);
        // 设置当前单据编号
        formShow.setCustomParam("billNumber", billNumber);
        // 设置当前表单
        formShow.setCustomParam("businessobject", entityId);
        // 设置调用界面层次
        formShow.setCustomParam("pageId", getView().getPageId());
        // 设置模板ID
        formShow.setCustomParam("mouldId", mouldObj.getPkValue());

        formShow.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        formShow.getOpenStyle().setInlineStyleCss(styleCss);
        // The callback is registered under this class's name with action id infoExtract, which is
        // the id closedCallBack checks before handling any returned data.
        formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "infoExtract"));

        this.getView().showForm(formShow);

        // Returning false keeps the operation from running here; the extraction result arrives
        // later through closedCallBack.
        return false;
    }

    /**
     * 判断业务对象是否存在提取关联设置
     *
     * @param entityKey 表单实体类型
     * @return 是否存在提取配置的关联设置。
     */
    private boolean validRelationConfig(String entityKey) {
        // Reports whether any cvp_ie_relateconfig record names this entity as its business object,
        // and shows a tip when none exists.
        QFilter filter = new QFilter("businessobj", "=", entityKey);
        boolean relateConfigExist = QueryServiceHelper.exists("cvp_ie_relateconfig", new QFilter[]{filter});
        if (!relateConfigExist) {
            getView().showTipNotification(ResManager.loadKDString("业务对象未做提取关联设置，请先设置。", "ContractTieEntityOperate_0",
                    "lbht-contract-conm-opplugin", new Object[]{}));
            return false;
        }

        return true;
    }

    /**
     * 查询单据编号的key
     *
     * @param model
     * @return 单据编码字段
     */
    private Object getBillNumber(IDataModel model) {
        String number;
        try {
            // Any exception while reading the number field, such as the field not existing on this
            // entity, yields an empty string instead of failing the whole check.
            number = String.valueOf(model.getValue("number"));
        } catch (Exception ex) {
            number = "";
            logger.info("该单据无编码number属性");
        }
        return number;
    }

    /**
     * 查询单据名称的key
     *
     * @param model
     * @return 单据名字段
     */
    private String getBillName(IDataModel model) {
        String billName;
        try {
            Object billNameLocal = model.getValue("name");
            // 单据名称字段值
            if (billNameLocal instanceof OrmLocaleValue) {
                billName = ((OrmLocaleValue) billNameLocal).getLocaleValue();
            } else {
                billName = String.valueOf(billNameLocal);
            }
        } catch (Exception ex) {
            billName = "";
            logger.info("该单据无名称name属性");
        }
        return billName;
    }

    /**
     * 查询可用模板方案
     *
     * @return
     */
    private DynamicObject queryMould() {
        QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", true)};
        // Loads only id and number of the enabled plans; with none found, the user is told and
        // null makes beforeInvokeOperation stop.
        DynamicObject[] moulds = BusinessDataServiceHelper.load("cvp_ie_mouldplan", "id,number", qFilters);

        if (moulds == null || moulds.length < 1) {
            getView().showTipNotification(ResManager.loadKDString("不存在任何可用信息提取方案，请联系管理员处理。",
                    "ContractTieEntityOperate_1", "lbht-contract-conm-opplugin", new Object[]{}));
            return null;
        }
        logger.info("返回模板的id:{}", moulds[0].getPkValue());
        return moulds[0];
    }

    /**
     * 是否已经保存
     *
     * @return
     */
    private boolean isSaved() {
        Object billId = this.getView().getModel().getDataEntity().getPkValue();
        String entityKey = this.getEntityId();

        // The bill counts as saved only when a record with its primary key already exists in
        // storage for this entity.
        boolean billExist = QueryServiceHelper.exists(entityKey, billId);

        if (!billExist) {
            getView().showTipNotification(ResManager.loadKDString("当前单据内容未保存，请先保存", "ContractTieEntityOperate_2",
                    "lbht-contract-conm-opplugin", new Object[]{}));
            return false;
        }

        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        IFormView view = evt.getView();
        try {

            // Only the infoExtract callback is handled, and a form closed without return data
            // changes nothing on the bill.
            if ("infoExtract".equals(actionId)) {
                Object returnData = evt.getReturnData();
                if (returnData != null) {
                    // 当前单据模型
                    BillModel model = (BillModel) view.getModel();
                    String xdferrmsg = rewriteBill(model, returnData);
                    // 更新视图
                    view.invokeOperation("tenant_update");
                    // An empty or lone-comma message means every party name matched; otherwise the
                    // text up to the last comma is shown, e.g. "ACo,BCo," becomes "ACo,BCo".
                    if ("".equals(xdferrmsg) || ",".equals(xdferrmsg)) {
                        view.showSuccessNotification(ResManager.loadKDString("提取成功,并导入数据",
                                "ContractTieEntityOperate_3", "lbht-contract-conm-opplugin", new Object[]{}));
                    } else {
                        view.showTipNotification(
                                ResManager.loadKDString("提取成功并导入部分数据；存在问题：相对方(" + xdferrmsg.substring(0, xdferrmsg.lastIndexOf(",")),
                                        "ContractTieEntityOperate_4", "lbht-contract-conm-formplugin-components", new Object[]{}),
                                2000);
                    }
                }

            }
        } catch (Exception ex) {
            // Any failure while parsing or writing back is logged with its stack trace and shown
            // to the user only as a short tip.
            view.showTipNotification("Tie Exception");
            logger.error("TIE,文档信息提取异常,操作异常: " + ex.getMessage(), ex);
        }

    }

    /**
     * Returns the unmatched party names, each followed by a comma, or an empty string when every
     * party name matched.
     */
    private String rewriteBill(BillModel model, Object returnData) throws IOException {
        String xdferrmsg = "";
        DynamicObject billObj = model.getDataEntity();
        // 用于转换后数据的接收
        ResultData info = SerializationUtils.fromJsonString(String.valueOf(returnData), ResultData.class);
        AlgoData data = info.getData();
        // 抽取的文本字段处理
        Map<String, String> textOcr = data.getTextOcr();

        // 取对应单据的实体类型
        DataEntityPropertyCollection properties = billObj.getDataEntityType().getProperties();
        Set<Map.Entry<String, String>> textEntries = textOcr.entrySet();
        Map<String, Long> xdftypeMap = new HashMap<>();
        // The party entry is cleared only when the first matching party is found, so a result with
        // no matching party keeps the existing rows.
        boolean firstMatch = true;
        for (Iterator<Map.Entry<String, String>> iterator = textEntries.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> textEntry = iterator.next();
            // 类型转换器：获取单据转换后的数据
            Object propValue = DataConversionUtils.getPropValueToType(properties, textEntry.getKey(), textEntry.getValue());
            if ("kq_partya".equals(textEntry.getKey()) || "kq_partyb".equals(textEntry.getKey()) || "kq_partyc".equals(textEntry.getKey()) || "kq_partyd".equals(textEntry.getKey())) {
                // 根据名字到相对方查找数据
                DynamicObject otherside = BusinessDataServiceHelper.loadSingle("fxyz_otherside", new QFilter[]{new QFilter("name", "=", propValue)});
                if (otherside != null) {
                    if (firstMatch) {
                        model.deleteEntryData("fxyz_entryentity");
                    }
                    int row = model.createNewEntryRow("fxyz_entryentity");
                    firstMatch = false;

                    //查找干系人的值及主键
                    DynamicObjectCollection xdftype = QueryServiceHelper.query("fxyz_side", "id,number,name", new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
                    xdftype.forEach(e -> xdftypeMap.put(e.getString("number"), e.getLong("id")));
                    switch (textEntry.getKey()) {
                        case "kq_partya":
                            // Each party key maps to one fixed side number; a number missing from
                            // the map leaves the side field set to null.
                            model.setValue("fxyz_side", xdftypeMap.get("XDF_A"), row);
                            break;
                        case "kq_partyb":
                            model.setValue("fxyz_side", xdftypeMap.get("XDF_B"), row);
                            break;
                        case "kq_partyc":
                            model.setValue("fxyz_side", xdftypeMap.get("XDF_C"), row);
                            break;
                        case "kq_partyd":
                            model.setValue("fxyz_side", xdftypeMap.get("XDF_D"), row);
                            break;
                        default:
                            break;
                    }
                    // Copies the counterpart's own details into the new row next to the extracted
                    // name.
                    model.setValue("fxyz_party", otherside, row);
                    model.setValue("fxyz_counterpart_name", propValue, row);
                    model.setValue("fxyz_addres", otherside.getString("fxyz_place"), row);
                    model.setValue("fxyz_codes", otherside.getString("fxyz_codes"), row);
                    model.setValue("fxyz_agent", otherside.getString("fxyz_authorpersona"), row);
                    model.setValue("fxyz_legal", otherside.getString("fxyz_legalpersona"), row);
                    model.setValue("fxyz_phone", otherside.getString("fxyz_phone"), row);
                    model.setValue("fxyz_bank", otherside.getString("fxyz_bank"), row);
                    model.setValue("fxyz_account", otherside.getString("fxyz_accounta"), row);
                } else {
                    // A name with no matching counterpart adds no row; it is recorded for the
                    // partial-success message.
                    xdferrmsg += propValue + ",";
                }
            } else {
                // Other keys are set as header fields named by the text before the first dot, e.g.
                // "abc.def" sets field "abc".
                model.setValue(textEntry.getKey().split("\\.")[0], propValue);
            }
        }
        return xdferrmsg;
    }
}
