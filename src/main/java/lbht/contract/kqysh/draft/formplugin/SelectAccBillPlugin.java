/*
 * Handles loan write-off on a payment request bill. A toolbar item opens a modal loan picker,
 * passing the counterparty, department, cost company and organisation. When the picker closes,
 * each returned loan not already listed, matched by source id, becomes a loan reversal row. If the
 * bill then has exactly one reversal row and one payment detail row, the detail row's reversal,
 * paid, payable, unpaid and net amounts are recalculated. Deleting reversal rows gives their
 * amounts back to matching detail rows, and editing a row's reversal amount re-totals detail row
 * 0.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 付款申请单-借款单冲销
 */

public class SelectAccBillPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeItemClick receives no clicks from this toolbar.
        this.addItemClickListeners("fxyz_advcontoolbarap32");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, "fxyz_advconbaritemap62")) {
            // 构造封装类对象
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("fxyz_offsettingloan");
            // 窗口风格
            StyleCss style = new StyleCss();
            style.setWidth("720");
            style.setHeight("360");
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id set here is the one closedCallBack compares against, so both strings
            // must stay equal.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "fxyz_offsettingloan"));
            // 设置参数
            // 获取明细往来户、费用承担公司、成本部门
            DynamicObject otherside = (DynamicObject) getModel().getValue("fxyz_otherside",0);
            if(otherside != null){  // 明细往来户不能为空
                DynamicObject currBill = getModel().getDataEntity(true);
                // 传递明细往来户 (需要查找借款单往来户符合的， 然后加载数据)
                Long id = otherside.getLong("id");  // 往来户id
                // These keys are the names under which the values reach the picker form.
                formShowParameter.setCustomParam("XDF",id);
                // 传递成本部门
                formShowParameter.setCustomParam("dept",currBill.getDynamicObject("fxyz_dept").get("id"));
                // 传递费用承担公司
                formShowParameter.setCustomParam("costcompany",currBill.getDynamicObject("fxyz_costcompany").get("id"));
                // 传递组织
                formShowParameter.setCustomParam("org",currBill.getDynamicObject("org").get("id"));
                getView().showForm(formShowParameter);
                // The click is cancelled in both branches, so nothing further runs for this item
                // once the form or the tip is shown.
                evt.setCancel(true);
            }else{
                this.getView().showTipNotification("请填写明细往来户");
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection loanreversalentry = dataEntity.getDynamicObjectCollection("fxyz_loanreversalentry");

        if (closedCallBackEvent.getActionId().equals("fxyz_offsettingloan")) {
            ArrayList<Map<String, Object>> returnDatas =
                    (ArrayList<Map<String, Object>>) closedCallBackEvent.getReturnData();
            // A picker closed without choices leaves the bill unchanged.
            if (returnDatas == null || returnDatas.isEmpty()) return;
            Set<String> existingSrcIds = new HashSet<>();
            // Source ids already on the bill are gathered first, so a loan picked again is not
            // added twice.
            int existingReversalCount = loanreversalentry.size();
            for (int i = 0; i < existingReversalCount; i++) {
                Object srcIdObj = getModel().getValue("fxyz_srcid", i);
                if (srcIdObj != null) {
                    existingSrcIds.add(srcIdObj.toString());
                }
            }
            List<Integer> newLoanRows = new ArrayList<>();
            for (Map<String, Object> loan : returnDatas) {
                if (loan == null) continue; // 跳过空数据
                // 安全获取srcId（防空）
                Object srcIdObj = loan.get("srcId");
                // A returned map without a srcId cannot be deduplicated and is skipped.
                if (srcIdObj == null) continue;
                String srcId = srcIdObj.toString();
                // 检查是否重复
                if (existingSrcIds.contains(srcId)) {
                    continue;
                }

                // A failure on one loan is printed and the loop moves on. The row index is
                // recorded as soon as the row is created, so it counts as new even if a later
                // setValue fails.
                try {
                    // 新增借款单归类分录行
                    int row = this.getModel().createNewEntryRow("fxyz_loanreversalentry");
                    newLoanRows.add(row);
                    this.getModel().setValue("fxyz_loanno", loan.get("billNo"), row); // 单据编号（借款单）
                    this.getModel().setValue("fxyz_sourceentrycostdept", loan.get("dept"), row); // 费用承担部门（借款单）
                    this.getModel().setValue("fxyz_sourceentrycostcompa", loan.get("company"), row); // 费用承担公司（借款单）
                    this.getModel().setValue("fxyz_sourceexpenseitem", loan.get("item"), row); // 费用项目（借款单）
                    this.getModel().setValue("fxyz_loanperson", loan.get("loanperson"), row); // 借款人（借款单）
                    this.getModel().setValue("fxyz_payee", loan.get("person"), row); // 收款人（借款单）
                    this.getModel().setValue("fxyz_applicationdate", loan.get("applyDate"), row); // 申请日期（借款单）
                    this.getModel().setValue("fxyz_reason", loan.get("desc"), row); // 事由（借款单）
                    this.getModel().setValue("fxyz_beforecurrloan", loan.get("amount"), row); // 归还前本币
                    this.getModel().setValue("fxyz_srcid", srcId, row); // 来源借款单标识
                    existingSrcIds.add(srcId); // 防止本次循环重复添加

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 处理重复提示和业务规则校验
            if (!newLoanRows.isEmpty()) { // 有新增分录
                int rowIndexs = 0;
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");

                // Amounts are recalculated only when the reversal entry and the payment detail
                // entry each hold exactly one row. In any other case the new rows stay, but no
                // amount is filled in.
                if (loanreversalentry.size() == 1 && entryentity.size() == 1) {
                    // 明细付款分录独立校验
                    DynamicObject entrydata = entryentity.get(0);
                    BigDecimal reqamount = getSafeBigDecimal(entrydata, "fxyz_reqamount");
                    BigDecimal tax = getSafeBigDecimal(entrydata, "fxyz_taxdeductiontax");
                    BigDecimal deductionamount = getSafeBigDecimal(entrydata, "fxyz_deductionamount");
                    BigDecimal loanreversalamount = getSafeBigDecimal(entrydata, "fxyz_loanreversalamount");
                    BigDecimal amountpaida = getSafeBigDecimal(entrydata, "fxyz_amountpaida");

                    // Worked example: requested 1000, tax 60, deduction 40 and an existing
                    // reversal of 0 give an open amount of 900.
                    BigDecimal openAmount = reqamount.subtract(tax).subtract(deductionamount).subtract(loanreversalamount);
                    // 业务规则校验
                    if (openAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        this.getView().showTipNotification("实际应付金额（含税）-冲销金额（结款）< 0，无法新增冲借款分类信息！");
                        // 回滚我们刚新增的那一条分录
                        for (int row : newLoanRows) {
                            try {
                                this.getModel().deleteEntryRow("fxyz_loanreversalentry", row);
                            } catch (Exception ignored) {
                            }
                        }
                        return;
                    }
                    // The loan amount is taken from the first returned map.
                    Map<String, Object> loan = returnDatas.get(0);
                    if (loan == null) return;
                    BigDecimal amount = getSafeBigDecimal(loan, "amount");
                    int newLoanRow = newLoanRows.get(0);
                    // The reversal is capped at the open amount. With 900 open, a loan of 1200
                    // gives 900, while a loan of 500 gives 500.
                    BigDecimal reversalAmount = openAmount.compareTo(amount) >=0 ? amount : openAmount;
                    // A change to fxyz_accloanamount is also handled in propertyChanged, which
                    // rewrites fxyz_loanreversalamount on detail row 0; the totals below therefore
                    // start from the reversal and paid amounts read before these writes.
                    getModel().setValue("fxyz_loanreversalamount", reversalAmount, newLoanRow); // 回填冲销金额（结款）
                    getModel().setValue("fxyz_accloanamount", reversalAmount, newLoanRow); // 回填冲销金额（结款）
                    // 累加付款明细分录字段
                    BigDecimal reqamountAfter = getSafeBigDecimal(entrydata, "fxyz_reqamount");
                    BigDecimal taxAfter = getSafeBigDecimal(entrydata, "fxyz_taxdeductiontax");
                    BigDecimal deductionamountAfter = getSafeBigDecimal(entrydata, "fxyz_deductionamount");

                    // Continuing the example with paid 0: total reversal 900, total paid 900, and
                    // payable 1000 − 40 − 900 − 60 = 0, which is written to both the payable and
                    // the unpaid amount.
                    BigDecimal totalReversal = loanreversalamount.add(reversalAmount);
                    BigDecimal totalPaid = amountpaida.add(reversalAmount);
                    BigDecimal payable = reqamountAfter.subtract(deductionamountAfter).subtract(totalReversal).subtract(taxAfter);
                    // All detail writes target row 0, the single detail row this branch allows.
                    rowIndexs =0;
                    this.getModel().setValue("fxyz_loanreversalamount", totalReversal,rowIndexs); // 回填冲销金额（结款）
                    this.getModel().setValue("fxyz_amountpaida", totalPaid,rowIndexs); // 回填已付金额（含税）
                    this.getModel().setValue("fxyz_amountpayablea", payable,rowIndexs); // 本次应付金额（含税）
                    this.getModel().setValue("fxyz_unpaidamounts", payable,rowIndexs); // 未付金额

                    DynamicObject taxRateObj =(DynamicObject) entrydata.get("fxyz_taxrate");
                     // 应付金额（税率）
                    if (taxRateObj != null) {
                        // The rate is stored as a percentage. For example, a rate of 6 and a
                        // payable of 1060 give 1060 / 1.06 = 1000.0000, rounded half-up to 4
                        // places. Without a rate, the net amount equals the gross payable.
                        BigDecimal taxRate = getSafeBigDecimal(taxRateObj, "taxrate").multiply(new BigDecimal("0.01"));
                        BigDecimal noTaxAmount = payable.divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_UP);
                        this.getModel().setValue("fxyz_amountpayableaunrax", noTaxAmount,rowIndexs); // 本次应付金额 （不含税）
                    } else {
                        this.getModel().setValue("fxyz_amountpayableaunrax", payable,rowIndexs); // 本次应付金额 （不含税）
                    }
                } else {
                    return;
                }
            } else {
                // Reached when no row was created, for instance when every returned loan was
                // already on the bill or lacked a source id.
                this.getView().showTipNotification("所选借款单已存在，无需重复添加！");
            }
        }
    }


    // 安全取BigDecimal
    private BigDecimal getSafeBigDecimal(DynamicObject obj, String fieldName) {
        // A null object and a null field both read as zero, so callers can add and subtract
        // without null checks.
        if (obj == null) return BigDecimal.ZERO;
        BigDecimal value = obj.getBigDecimal(fieldName);
        return value == null ? BigDecimal.ZERO : value;
    }



    // 安全地从Map获取BigDecimal（防空+类型转换）
    private BigDecimal getSafeBigDecimal(Map<String, Object> map, String key) {
        if (map == null) return BigDecimal.ZERO;

        Object value = map.get(key);
        if (value == null) return BigDecimal.ZERO;

        // 兼容常见数值类型
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            // Other numeric types pass through their string form, so a Double 12.5 becomes exactly
            // 12.5 rather than its binary expansion.
            return new BigDecimal(value.toString());
        }
        // Values of any other type, such as a String, read as zero.
        return BigDecimal.ZERO;
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // 删除借款归类行前，回退对应付款明细行的金额
        String name = e.getEntryProp().getName();
        if (StringUtils.equals("fxyz_loanreversalentry", name)) {
            // Every row being deleted gives its amount back, not only the first.
            for (int rowIndex : e.getRowIndexs()) {
                // A detail row is adjusted only when its counterparty is the same record as the
                // reversal row's payee, compared by primary key.
                DynamicObject payee = (DynamicObject)getModel().getValue("fxyz_payee",rowIndex);
                BigDecimal accloanamount = (BigDecimal) getModel().getValue("fxyz_accloanamount",rowIndex);
                // Detail amounts are read from the data entity inside the loop, so a detail row
                // already adjusted for an earlier deleted row is read with its updated values.
                DynamicObject dataEntity = getModel().getDataEntity(true);
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
                for (int i =0;i< entryentity.size();i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    DynamicObject otherside = dynamicObject.getDynamicObject("fxyz_otherside");
                    if (otherside != null && payee != null && otherside.getPkValue().equals(payee.getPkValue())){
                        DynamicObject taxrate = dynamicObject.getDynamicObject("fxyz_taxrate");
                        if (taxrate != null){
                            BigDecimal unpaidamounts = dynamicObject.getBigDecimal("fxyz_unpaidamounts");
                            BigDecimal amountpayablea = dynamicObject.getBigDecimal("fxyz_amountpayablea");
                            BigDecimal loanreversalamount = dynamicObject.getBigDecimal("fxyz_loanreversalamount");
                            BigDecimal amountpaida = dynamicObject.getBigDecimal("fxyz_amountpaida");
                            BigDecimal amountpayableaunrax = dynamicObject.getBigDecimal("fxyz_amountpayableaunrax");
                            // Undoes what closedCallBack added. For example, removing a reversal
                            // of 900 lowers reversal and paid by 900 and raises unpaid and payable
                            // by 900.
                            getModel().setValue("fxyz_loanreversalamount",loanreversalamount.subtract( accloanamount),i);
                            getModel().setValue("fxyz_amountpaida",amountpaida.subtract(accloanamount),i);
                            getModel().setValue("fxyz_unpaidamounts",unpaidamounts.add(accloanamount),i);
                            getModel().setValue("fxyz_amountpayablea",amountpayablea.add(accloanamount),i);
                            BigDecimal taxRateFactor = taxrate.getBigDecimal("taxrate").multiply(new BigDecimal(0.01));
                            // The net share is the reversal amount divided by (1 + rate), to 4 decimals,
                            // half-up.
                            BigDecimal netShare = accloanamount.divide(new BigDecimal(1).add(taxRateFactor),4,BigDecimal.ROUND_HALF_UP);
                            // For example, 106 at a rate of 6 adds 100.0000 back to the net
                            // payable.
                            getModel().setValue("fxyz_amountpayableaunrax",amountpayableaunrax.add(netShare),i);
                        }else {
                            // 付款明细行税率为空时阻止删除
                            e.setCancel(true); // 阻止删除
                            // Cancelling keeps all selected rows. The tip appears once for each
                            // matching detail row that has no rate.
                            this.getView().showTipNotification("付款明细行税率不存在，请填写后在进行删除操作！");
                        }

                    }

                }
            }

            }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("fxyz_accloanamount".equals((e.getProperty().getName()))) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("fxyz_entryentity");
            // Only a bill with a single payment detail row is re-totalled, since the total is
            // always written to row 0.
            if (entryEntity.size() == 1) {
                BigDecimal num = BigDecimal.ZERO; // 初始化为零值
                // 获取fxyz_loanreversalentry（借款归类）的分录实体
                DynamicObjectCollection loanreversalentry = getModel().getEntryEntity("fxyz_loanreversalentry");
                // 遍历分录并累加金额
                for (DynamicObject loanEntry : loanreversalentry) {
                    // All reversal rows are summed, not only the edited one. For example, rows of
                    // 300 and 200 set row 0's reversal to 500, replacing any value written there
                    // before.
                    num = num.add(loanEntry.getBigDecimal("fxyz_accloanamount"));
                }
                getModel().setValue("fxyz_loanreversalamount", num, 0);
            }
        }

    }
}
