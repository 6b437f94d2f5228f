/*
 * After a bill is saved, looks up the bill named by its source bill type and source bill id,
 * gathers invoice serial numbers from payment request invoice rows, and posts them with the bill's
 * key, number and dates as a JSON "voucherSave" message. afterExecuteOperationTransaction picks
 * the branch by source type and collects the data. SaveInvoiceVoucher builds and sends one message
 * per call. The fields read in the later event are requested in onPreparePropertys so that they
 * are loaded on the operated bills.
 */
package lbht.contract.kqysh.draft.opplugin;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.util.HttpClientUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.contract.kqysh.draft.formplugin.InvoicePlugin;

public class SaveInvoiceVoucherOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sourcebilltype");
        e.getFieldKeys().add("sourcebill");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookeddate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        // One formatter serves every bill in this call and turns both dates into year-month-day
        // hour:minute:second text; each date must be present, since format is called on it
        // directly.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (DynamicObject bill : bills) {
            // New lists for each bill keep one bill's serial numbers and ids out of another bill's
            // message.
            ArrayList<String> serialNoList = new ArrayList<>();
            ArrayList<Object> expenseIdList = new ArrayList<>();
            // The primary key is sent as vouchId and also prefixes the resource tag, e.g. key 1001
            // gives "1001FKCL" in the payment bill branch and "1001FKSQ" in the payment request
            // branch.
            Object vouchId = bill.getPkValue();
            DynamicObject sourceBillType = bill.getDynamicObject("sourcebilltype");
            // A bill with no source bill type sends nothing.
            if (sourceBillType != null) {
                String number = sourceBillType.getString("number");
                long sourceBill = bill.getLong("sourcebill");
                String vouchNo = bill.getString("billno");
                String bizDate = dateFormat.format(bill.getDate("bizdate"));
                String bookedDate = dateFormat.format(bill.getDate("bookeddate"));

                // Payment bill source: the bill is loaded with its entry rows, and each row's
                // e_sourcebillid names a payment request whose invoice rows supply the serial
                // numbers.
                if ("cas_paybill".equals(number)) {
                    QFilter qFilter = new QFilter("id", "=", sourceBill);
                    DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,entry,entry.e_sourcebillid", new QFilter[]{qFilter});
                    if (casPayBill != null) {
                        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
                        for (DynamicObject dynamicObject : entry) {
                            // Each entry's message carries only its own request's serial numbers.
                            serialNoList.clear();
                            expenseIdList.clear();
                        Long eSourceBillId = dynamicObject.getLong("e_sourcebillid");
                            QFilter qFilterId = new QFilter("id", "=", eSourceBillId);
                            // A row whose payment request is not found is skipped and sends no
                            // message.
                            DynamicObject paymentReq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq", "id,fxyz_invoiceentry,fxyz_invoiceentry.fxyz_serialno", new QFilter[]{qFilterId});
                            if (paymentReq != null) {
                                DynamicObjectCollection invoiceEntry = paymentReq.getDynamicObjectCollection("fxyz_invoiceentry");
                                if (invoiceEntry != null) {
                                    for (DynamicObject invoiceRow : invoiceEntry) {
                                        String serialNo = invoiceRow.getString("fxyz_serialno");
                                        serialNoList.add(serialNo);
                                    }
                                    // The expense id here is the payment bill's id, so each
                                    // message from one payment bill carries the same id and
                                    // resource; e.g. three entry rows pointing to requests A, B
                                    // and C send three messages, each with one request's serial
                                    // numbers.
                                    long id = casPayBill.getLong("id");
                                    if (id > 0) {
                                        expenseIdList.add(id);
                                        SaveInvoiceVoucher(String.valueOf(vouchId), vouchNo, bookedDate, bizDate, vouchId + "FKCL", serialNoList, expenseIdList);
                                    }
                                }
                            }
                        }
                    }
                }


                // Payment request source: a single message carries every invoice row's serial
                // number and the request's own id.
                if ("fxyz_paymentreq".equals(number)) {
                    QFilter qFilter = new QFilter("id", "=", sourceBill);
                    DynamicObject paymentReq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq", "id,fxyz_invoiceentry,fxyz_invoiceentry.fxyz_serialno", new QFilter[]{qFilter});
                    if (paymentReq != null) {
                        DynamicObjectCollection invoiceEntry = paymentReq.getDynamicObjectCollection("fxyz_invoiceentry");
                        if (invoiceEntry != null) {
                            for (DynamicObject dynamicObject : invoiceEntry) {
                                String serialNo = dynamicObject.getString("fxyz_serialno");
                                serialNoList.add(serialNo);
                            }
                            long id = paymentReq.getLong("id");
                            if (id > 0) {
                                expenseIdList.add(id);
                                SaveInvoiceVoucher(String.valueOf(vouchId), vouchNo, bookedDate, bizDate, vouchId + "FKSQ", serialNoList, expenseIdList);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the arguments in {messageType, messageId "1", data}, where the two lists become JSON
     * arrays. The map is serialised with fastjson and posted with a JSON content type to the
     * client context path plus the message endpoint, with an access token taken from a new
     * InvoicePlugin on every call.
     */
    public void SaveInvoiceVoucher(String vouchId,String vouchNo,String accountDate,String businessDate,String resource,ArrayList<String> serialNoArray,ArrayList<Object> expenseIdArray){
        InvoicePlugin invoicePlugin = new InvoicePlugin();
        Map<String, Object> voucherMessage = new HashMap<>();

        voucherMessage.put("messageType", "voucherSave");
        voucherMessage.put("messageId", "1");
        Map<String, Object> voucherData = new HashMap<>();

        voucherData.put("vouchId",vouchId );
        voucherData.put("vouchNo",vouchNo );
        voucherData.put("accountDate",accountDate );
        voucherData.put("businessDate",businessDate );
        voucherData.put("resource",resource );
        voucherData.put("serialNoArray",serialNoArray );
        voucherData.put("expenseIdArray",expenseIdArray );

        voucherMessage.put("data", voucherData);
        Map<String, String> addHeader = new HashMap<>();
        addHeader.put("Content-Type", "application/json");
        String jsonString = JSONObject.toJSONString(voucherMessage);
        try {
            // The endpoint is appended without a separator, so the context path must end with a
            // slash.
            String clientUrl = RequestContext.get().getClientFullContextPath();
            String postJson = HttpClientUtil.postjson(clientUrl + "kapi/app/rim/message?access_token=" + invoicePlugin.getAccessToken(), addHeader, jsonString);
            // The response body is parsed into a Map with hutool to read its message field.
            Map map = JSONUtil.toBean(postJson, Map.class);
            String s = (String) map.get("message");
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

}
