/*
 * Handles the invoice entry grid of a form through three actions. A toolbar item checks the one
 * selected row remotely and marks it as checked on success. A link on the invoice number opens a
 * viewer page once the bill is saved. A dialog closed with action "con" appends the returned
 * invoices whose numbers are not yet in the grid. Each remote call first posts for an app token,
 * then trades it together with the current user's username for an access token; every request is
 * JSON posted under the client's full context path. After the "importinvoices" operation the
 * selected grid rows are deleted.
 */
package lbht.contract.kqysh.draft.formplugin;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.util.HttpClientUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 发票分录：查验、查看及回填发票
 */
public class InvoicePlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        // The item click listener covers toolbar "fxyz_advcontoolbarap31". The hyperlink listener
        // on the entry grid is what routes clicks on its link fields to hyperLinkClick below.
        super.registerListener(e);
        this.addItemClickListeners("fxyz_advcontoolbarap31");
        EntryGrid entryGrid = this.getView().getControl("fxyz_invoiceentry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the check item is handled here; other toolbar items get nothing beyond the base
        // class behaviour.
        if (StringUtils.equals("fxyz_invoicevalidate_spec", evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl("fxyz_invoiceentry");
            // 获取当前操作单据体行
            int[] selectRows = entryGrid.getSelectRows();
            // Both an empty selection and a multi-row selection are rejected, because the request
            // below reads every field from selectRows[0] alone.
            if (1 != selectRows.length){
                this.getView().showTipNotification("选择一条发票数据进行查验!");
                return;
            }
            // "1" in the status field means the row is already checked. This method writes that
            // same value on success, and rows added in closedCallBack copy it from the returned
            // checkStatus.
            if ("1".equals(this.getModel().getValue("fxyz_ie_validatest", selectRows[0]))){
                this.getView().showSuccessNotification("该票已查验！无需再次查验！");
                return;
            }
            //查验开始
            //json类型请求体
            Map<String, Object> inspectionMessage = new HashMap<>();
            //消息类型
            inspectionMessage.put("messageType","invoiceCheck");
            //消息id
            inspectionMessage.put("messageId","1");
            //消息data
            Map<String, Object> inspectionData = new HashMap<>();
            //发票代码
            inspectionData.put("invoiceCode",this.getModel().getValue("fxyz_invoicecode", selectRows[0]));
            //发票号码
            inspectionData.put("invoiceNo",this.getModel().getValue("fxyz_invoiceno", selectRows[0]));
            //发票日期
            inspectionData.put("invoiceDate",this.getModel().getValue("fxyz_invoice_date", selectRows[0]));
            //校验码
            inspectionData.put("checkCode",this.getModel().getValue("fxyz_checkcode", selectRows[0]));
            //发票金额
            inspectionData.put("invoiceAmount",this.getModel().getValue("fxyz_totaloftaxamount", selectRows[0]));
            // The row values are nested under "data", beside the fixed messageType "invoiceCheck"
            // and messageId "1".
            inspectionMessage.put("data",inspectionData);
            //请求头
            Map<String,String> addHeader = new HashMap<>();
            addHeader.put("Content-Type","application/json");
            //类型转化
            String jsonString = JSONObject.toJSONString(inspectionMessage);
            try {
                //调用认证发票API
                String clientUrl = RequestContext.get().getClientFullContextPath();//获取当前云平台云路径
                // Each check fetches a new access token, which costs two extra posts (app token,
                // then login) before this one. The token travels as a query parameter here, while
                // getSelectEventCode sends it as a header.
                String postjson = HttpClientUtil.postjson(clientUrl+"kapi/app/rim/message?access_token="+getAccessToken(), addHeader, jsonString);
                // Only the reply's "message" field is read. If it is absent, message is null, and
                // the tip shows "查验失败!null" through string concatenation.
                Map map = JSONUtil.toBean(postjson, Map.class);
                String message = (String) map.get("message");
                // Only the exact message "请求成功" counts as passed and marks the row as checked. Any
                // other reply leaves the row unchanged and is reported as a failed check with its message.
                if ("请求成功".equals(message)){
                    this.getView().showSuccessNotification("该票已通过验证!");
                    this.getModel().setValue("fxyz_ie_validatest", "1", selectRows[0]);
                }else {
                    this.getView().showTipNotification("查验失败!" + message);
                }
            } catch (IOException e) {
                // Only an IOException from this post ends up here. The RuntimeException thrown by
                // the token helpers is not an IOException, so it leaves this method uncaught.
                this.getView().showTipNotification("响应失败!");
            }
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only links on the invoice number column are handled.
        if(StringUtils.equals("fxyz_invoiceno",evt.getFieldName())){
            int rowIndex = evt.getRowIndex();
            //条件参数eventcode
            String fxyzSerialno = (String) this.getModel().getValue("fxyz_serialno", rowIndex);
            // The id is 0 until the bill is saved, so the viewer is refused for an unsaved bill.
            Long id = (Long) this.getModel().getValue("id");
            if (id != 0){
                try {
                    String clientUrl = RequestContext.get().getClientFullContextPath();//获取当前云平台云路径
                    // The event code request fetches its own access token, and the URL then asks
                    // for another one, so each click runs the token exchange twice.
                    this.getView().openUrl(clientUrl+"index.html?formId=rim_view_invoice&eventCode=" + getSelectEventCode(String.valueOf(id), fxyzSerialno) + "&access_token=" + getAccessToken());
                } catch (Exception e) {
                    this.getView().showTipNotification("查看失败!");
                }
            }else {
                this.getView().showTipNotification("请先保存单据在进行查看发票!");
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Boolean isNewInvoice = true;
        // Only dialogs closed with action id "con" are processed. Their return data is read as a
        // fastjson object holding an "invoiceData" array.
        if ("con".equals(actionId)) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                JSONArray invoiceData = returnData.getJSONArray("invoiceData");
                for (int i = 0; i < invoiceData.size(); i++) {
                    JSONObject rimInvoices = invoiceData.getJSONObject(i);
                    // The entry collection is read again for each returned invoice. Rows created
                    // for earlier invoices in the same batch are therefore compared too, so a
                    // number repeated within one batch is added once.
                    DynamicObjectCollection data = this.getModel().getDataEntity(true).getDynamicObjectCollection("fxyz_invoiceentry");//发票集合
                    for (int j = 0; j < data.size(); j++) {
                        DynamicObject dynamicObject = data.get(j);
                        // Duplicates are detected by invoice number alone; code, date and amount
                        // are not compared.
                        if (rimInvoices.getString("invoiceNo").equals(dynamicObject.getString("fxyz_invoiceno"))) {
                            isNewInvoice = false;
                            break;
                        } else {
                            isNewInvoice = true;
                        }
                    }
                    if (isNewInvoice == true) {
                        // The row is created before the type is looked at; a missing type or one
                        // matching no case below removes it again.
                        int newEntryRow = this.getModel().createNewEntryRow("fxyz_invoiceentry");
                        String invoiceType = rimInvoices.getString("invoiceType");
                        // A null type is switched as "", so it reaches default, and the row just
                        // created is deleted.
                        switch (invoiceType == null ? "" : invoiceType) {
                            case "1":
                            case "2":
                            case "3":
                            case "4":
                            case "5":
                            case "12":
                            case "15":
                            case "26":
                            case "27":
                            case "30":
                                // This first group fills every field the other groups fill, and it
                                // is the only group that also computes a tax rate.
                                this.getModel().setValue("fxyz_invoicetype", invoiceType, newEntryRow);//发票类型
                                this.getModel().setValue("fxyz_invoicecode", rimInvoices.getString("invoiceCode"), newEntryRow);//发票代码
                                this.getModel().setValue("fxyz_invoiceno", rimInvoices.getString("invoiceNo"), newEntryRow);//发票号码
                                // The tax amount is stored as returned, even null. Only the rate
                                // calculation below substitutes 0 for it.
                                this.getModel().setValue("fxyz_tax", rimInvoices.getBigDecimal("totalTaxAmount"), newEntryRow);//税额
                                this.getModel().setValue("fxyz_totaloftaxamount", rimInvoices.getBigDecimal("totalAmount"), newEntryRow);//价税合计
                                this.getModel().setValue("fxyz_ie_validatest", rimInvoices.getString("checkStatus"), newEntryRow);//查验状态
                                this.getModel().setValue("fxyz_makeoutcompname", rimInvoices.getString("salerName"), newEntryRow);//开票单位名称
                                this.getModel().setValue("fxyz_resource", rimInvoices.getString("resource"), newEntryRow);//发票来源
                                //税率
                                BigDecimal num = new BigDecimal("100");
                                BigDecimal totalTaxAmount = rimInvoices.getBigDecimal("totalTaxAmount");//合计税额
                                totalTaxAmount = totalTaxAmount == null ? BigDecimal.ZERO : totalTaxAmount;//如果税额未空设置0
                                // The rate is in percent: tax divided by invoiceAmount, rounded
                                // HALF_UP to 2 places, then times 100. For example, 13.00 / 100.00
                                // = 0.13, giving 13.00 and then 13. Also 6.50 / 100.00 = 0.065,
                                // which rounds to 0.07 and gives 7. setScale(0) needs no rounding
                                // mode because a 2-place value times 100 has only zero decimals. A
                                // missing tax counts as 0, which gives a rate of 0; a missing or zero
                                // invoiceAmount leaves the rate empty.
                                BigDecimal invoiceAmount = rimInvoices.getBigDecimal("invoiceAmount");
                                if (invoiceAmount != null && invoiceAmount.signum() != 0) {
                                    this.getModel().setValue("fxyz_rates", totalTaxAmount.divide(invoiceAmount, 2, RoundingMode.HALF_UP).multiply(num).setScale(0), newEntryRow);//税率
                                }
                                //发票校验码
                                this.getModel().setValue("fxyz_checkcode", rimInvoices.getString("checkCode"), newEntryRow);
                                //发票日期
                                this.getModel().setValue("fxyz_invoice_date", rimInvoices.getString("invoiceDate"), newEntryRow);
                                //序事号
                                this.getModel().setValue("fxyz_serialno", rimInvoices.getString("serialNo"), newEntryRow);
                                break;
                            // Same fields as the first group, except that no tax rate is computed.
                            case "7":
                            case "8":
                            case "9":
                            case "10":
                            case "16":
                            case "17":
                            case "20":
                            case "23":
                                this.getModel().setValue("fxyz_invoicetype", invoiceType, newEntryRow);//发票类型
                                this.getModel().setValue("fxyz_invoicecode", rimInvoices.getString("invoiceCode"), newEntryRow);//发票代码
                                this.getModel().setValue("fxyz_invoiceno", rimInvoices.getString("invoiceNo"), newEntryRow);//发票号码
                                this.getModel().setValue("fxyz_tax", rimInvoices.getBigDecimal("totalTaxAmount"), newEntryRow);//税额
                                this.getModel().setValue("fxyz_totaloftaxamount", rimInvoices.getBigDecimal("totalAmount"), newEntryRow);//价税合计
                                this.getModel().setValue("fxyz_ie_validatest", rimInvoices.getString("checkStatus"), newEntryRow);//查验状态
                                this.getModel().setValue("fxyz_makeoutcompname", rimInvoices.getString("salerName"), newEntryRow);//开票单位名称
                                this.getModel().setValue("fxyz_resource", rimInvoices.getString("resource"), newEntryRow);//发票来源
                                //发票校验码
                                this.getModel().setValue("fxyz_checkcode", rimInvoices.getString("checkCode"), newEntryRow);
                                //发票日期
                                this.getModel().setValue("fxyz_invoice_date", rimInvoices.getString("invoiceDate"), newEntryRow);
                                //序事号
                                this.getModel().setValue("fxyz_serialno", rimInvoices.getString("serialNo"), newEntryRow);
                                break;
                            // Only type, code, number and total amount are filled; tax, status,
                            // seller, date and serial stay empty.
                            case "11":
                            case "19":
                                this.getModel().setValue("fxyz_invoicetype", invoiceType, newEntryRow);//发票类型
                                this.getModel().setValue("fxyz_invoicecode", rimInvoices.getString("invoiceCode"), newEntryRow);//发票代码
                                this.getModel().setValue("fxyz_invoiceno", rimInvoices.getString("invoiceNo"), newEntryRow);//发票号码
                                this.getModel().setValue("fxyz_totaloftaxamount", rimInvoices.getBigDecimal("totalAmount"), newEntryRow);//价税合计
                                break;
                            // Like the first group without tax, rate, source and check code.
                            // Without a serial number, a row would give the viewer link nothing to
                            // look up.
                            case "13":
                                this.getModel().setValue("fxyz_invoicetype", invoiceType, newEntryRow);//发票类型
                                this.getModel().setValue("fxyz_invoicecode", rimInvoices.getString("invoiceCode"), newEntryRow);//发票代码
                                this.getModel().setValue("fxyz_invoiceno", rimInvoices.getString("invoiceNo"), newEntryRow);//发票号码
                                this.getModel().setValue("fxyz_totaloftaxamount", rimInvoices.getBigDecimal("totalAmount"), newEntryRow);//价税合计
                                this.getModel().setValue("fxyz_ie_validatest", rimInvoices.getString("checkStatus"), newEntryRow);//查验状态
                                this.getModel().setValue("fxyz_makeoutcompname", rimInvoices.getString("salerName"), newEntryRow);//开票单位名称
                                //发票日期
                                this.getModel().setValue("fxyz_invoice_date", rimInvoices.getString("invoiceDate"), newEntryRow);
                                //序事号
                                this.getModel().setValue("fxyz_serialno", rimInvoices.getString("serialNo"), newEntryRow);
                                break;

                            // Same as the previous case but without the invoice date.
                            case "14":
                                this.getModel().setValue("fxyz_invoicetype", invoiceType, newEntryRow);//发票类型
                                this.getModel().setValue("fxyz_invoicecode", rimInvoices.getString("invoiceCode"), newEntryRow);//发票代码
                                this.getModel().setValue("fxyz_invoiceno", rimInvoices.getString("invoiceNo"), newEntryRow);//发票号码
                                this.getModel().setValue("fxyz_totaloftaxamount", rimInvoices.getBigDecimal("totalAmount"), newEntryRow);//价税合计
                                this.getModel().setValue("fxyz_ie_validatest", rimInvoices.getString("checkStatus"), newEntryRow);//查验状态
                                this.getModel().setValue("fxyz_makeoutcompname", rimInvoices.getString("salerName"), newEntryRow);//开票单位名称
                                //序事号
                                this.getModel().setValue("fxyz_serialno", rimInvoices.getString("serialNo"), newEntryRow);
                                break;

                            // Same fields as case "13", set in a different order.
                            case "21":
                                this.getModel().setValue("fxyz_invoicetype", invoiceType, newEntryRow);//发票类型
                                this.getModel().setValue("fxyz_invoicecode", rimInvoices.getString("invoiceCode"), newEntryRow);//发票代码
                                this.getModel().setValue("fxyz_invoiceno", rimInvoices.getString("invoiceNo"), newEntryRow);//发票号码
                                this.getModel().setValue("fxyz_totaloftaxamount", rimInvoices.getBigDecimal("totalAmount"), newEntryRow);//价税合计
                                this.getModel().setValue("fxyz_ie_validatest", rimInvoices.getString("checkStatus"), newEntryRow);//查验状态
                                this.getModel().setValue("fxyz_makeoutcompname", rimInvoices.getString("salerName"), newEntryRow);//开票单位名称
                                //序事号
                                this.getModel().setValue("fxyz_serialno", rimInvoices.getString("serialNo"), newEntryRow);
                                //发票日期
                                this.getModel().setValue("fxyz_invoice_date", rimInvoices.getString("invoiceDate"), newEntryRow);
                                break;

                            // Type, code, number, total amount and invoice date only.
                            case "24":
                            case "25":
                                this.getModel().setValue("fxyz_invoicetype", invoiceType, newEntryRow);//发票类型
                                this.getModel().setValue("fxyz_invoicecode", rimInvoices.getString("invoiceCode"), newEntryRow);//发票代码
                                this.getModel().setValue("fxyz_invoiceno", rimInvoices.getString("invoiceNo"), newEntryRow);//发票号码
                                this.getModel().setValue("fxyz_totaloftaxamount", rimInvoices.getBigDecimal("totalAmount"), newEntryRow);//价税合计
                                //发票日期
                                this.getModel().setValue("fxyz_invoice_date", rimInvoices.getString("invoiceDate"), newEntryRow);
                                break;
                            default:
                                // newEntryRow is still the index of the row created above, because
                                // nothing else was added in between, so exactly that row is
                                // removed.
                                this.getModel().deleteEntryRow("fxyz_invoiceentry", newEntryRow);
                                break;
                        }
                    }
                }
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs after the "importinvoices" operation has completed. It deletes whichever grid rows
        // are selected at that moment.
        if (args.getOperateKey().equals("importinvoices")){
            EntryGrid entryGrid = this.getControl("fxyz_invoiceentry");//发票集合
            int [] selectRows =  entryGrid.getSelectRows();
            this.getModel().deleteEntryRows("fxyz_invoiceentry",selectRows);
        }

    }
    /**
     * 获取应用令牌（AppToken）
     */
    public String getAppToken(){
        //当前数据中心ID
        String accountId = RequestContext.get().getAccountId();
        //json类型请求体
        Map<String, Object> login = new HashMap<>();
        login.put("appId","YOUR_APP_ID");//应用ID
        login.put("appSecuret","YOUR_APP_SECRET");//app密钥
        // The request is scoped to the data center of the current request context.
        login.put("accountId",accountId);
        //类型转化
        String jsonString = JSONObject.toJSONString(login);
        //请求头
        Map<String,String> addHeader = new HashMap<>();
        addHeader.put("Content-Type","application/json");
        try {
            //调用获取AppToken请求
            String clientUrl = RequestContext.get().getClientFullContextPath();//获取当前云平台云路径
            // The app token is taken from the "app_token" field of the reply's "data" object. An
            // IOException is shown as a tip and rethrown unchecked, so the caller's flow stops.
            String postjson = HttpClientUtil.postjson(clientUrl+"api/getAppToken.do", addHeader, jsonString);
            Map map = JSONUtil.toBean(postjson, Map.class);
            // The nested "data" value is cast to a hutool JSONObject and then turned into a map to
            // read the token.
            cn.hutool.json.JSONObject data = (cn.hutool.json.JSONObject) map.get("data");
            Map<String, Object> linkedTreeMap = JSONUtil.toBean(data, Map.class);
            String appToken = (String) linkedTreeMap.get("app_token");
            return appToken;
        } catch (IOException e) {
            this.getView().showTipNotification("获取AppToken失败!");
            throw new RuntimeException(e);
        }
    }
    /**
     * 获取访问令牌（AccessToken）
     */
    public String getAccessToken(){
        //当前数据中心ID
        String accountId = RequestContext.get().getAccountId();
        //json类型请求体
        Map<String , String> atData = new HashMap<>();
        // Only the username field of the current user is loaded. load[0] assumes the lookup finds
        // that user.
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", currentUserId);
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_user", "username", new QFilter[]{qFilter});
        atData.put("user", load[0].getString("username"));
        // A new app token is requested on every call, so getting an access token always takes two
        // posts in order: getAppToken.do, then login.do.
        atData.put("apptoken",getAppToken());//应用令牌
        atData.put("accountId",accountId);
        // "UserName" declares that the "user" value above is a username.
        atData.put("usertype","UserName");
        //类型转化
        String jsonString = JSONObject.toJSONString(atData);
        //请求头
        Map<String,String> addHeader = new HashMap<>();
        addHeader.put("Content-Type","application/json");
        try {
            String clientUrl = RequestContext.get().getClientFullContextPath();//获取当前云平台云路径
            // The access token is read from "access_token" inside the reply's "data" object.
            // Failures are rethrown as RuntimeException after a tip.
            String postjson = HttpClientUtil.postjson(clientUrl+"api/login.do", addHeader, jsonString);
            Map maps = JSONUtil.toBean(postjson, Map.class);
            cn.hutool.json.JSONObject datas = (cn.hutool.json.JSONObject) maps.get("data");
            Map<String, Object> linkedTreeMaps = JSONUtil.toBean(datas, Map.class);
            String accessToken = (String) linkedTreeMaps.get("access_token");
            return accessToken;
        } catch (IOException e) {
            this.getView().showTipNotification("获取AccessToken失败!");
            throw new RuntimeException(e);
        }
    }
    /**
     * 获取预览发票事件码（EventCode）
     */
    public String getSelectEventCode(String id,String serialNo){
        //json类型请求体
        Map<String , Object > selectEc = new HashMap<>();
        // Uses the same message envelope as the check in itemClick, with its own message type and
        // id.
        selectEc.put("messageType","getEventCode");//消息类型
        selectEc.put("messageId","2");//消息id
        Map<String , Object > selectEcData =  new HashMap<>();
        // The bill id is sent as its decimal string, because hyperLinkClick passes
        // String.valueOf(id).
        selectEcData.put("billId",id);//单据主键id
        selectEcData.put("resource","123");//发票来源
        selectEcData.put("billType","普通单");//单据类型
        // The serial list always holds exactly one entry: the serial number of the clicked row.
        ArrayList<String> list = new ArrayList<>();
        list.add(serialNo);
        selectEcData.put("serialList",list);
        selectEc.put("data",selectEcData);
        //类型转化
        String jsonString = JSONObject.toJSONString(selectEc);
        //请求头
        Map<String,String> addHeader = new HashMap<>();
        addHeader.put("Content-Type","application/json");
        // This call carries the access token in an "accessToken" header rather than in the URL.
        addHeader.put("accessToken",getAccessToken());
        try {
            //调用获取EventCode请求
            String clientUrl = RequestContext.get().getClientFullContextPath();//获取当前云平台云路径
            // Posts to the same message path as the invoice check.
            String postjson = HttpClientUtil.postjson(clientUrl+"kapi/app/rim/message", addHeader, jsonString);
            Map map = JSONUtil.toBean(postjson, Map.class);
            cn.hutool.json.JSONObject data = (cn.hutool.json.JSONObject) map.get("data");
            Map<String, Object> linkedTreeMap = JSONUtil.toBean(data, Map.class);
            // The event code is read from "eventCode" in the reply's "data" object, and
            // hyperLinkClick places it in the viewer URL.
            String selectEventCode = (String) linkedTreeMap.get("eventCode");
            System.out.println();
            return selectEventCode;
        } catch (IOException e) {
            this.getView().showTipNotification("获取EventCode失败!");
            throw new RuntimeException(e);
        }
    }

}
