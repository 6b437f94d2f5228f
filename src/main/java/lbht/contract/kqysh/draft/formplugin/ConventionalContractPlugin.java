/*
 * Form plugin for the general contract drafting bill that adds defaults, picker filters, field
 * reactions and operation checks on top of ContractDraftingTemplate. When a new bill is created it
 * fills bill type, buyer, handling department and org. After binding it locks the bill type,
 * titles the form with its name and has QueryBudgetHelper fill the budget-allocation amount
 * fields. Field changes recompute tax rates, the amount in words, the dynamic totals, counterparty
 * risk notices and per-row budget amounts. Before an operation runs it gates the payment push and
 * checks dates and the contract number on save and submit.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import lbht.basic.common.MoneyUtil;
import lbht.basic.formplugin.ContractDraftingTemplate;
import lbht.contract.kqysh.draft.business.QueryBudgetHelper;

/**
 * 一般合同草拟模板表单插件.
 */
public class ConventionalContractPlugin extends ContractDraftingTemplate {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //预算科目F7
        BasedataEdit allocataccount = getView().getControl("fxyz_allocataccount");
        if (allocataccount != null) {
            allocataccount.addBeforeF7SelectListener(this);
        }
        //采购员
        BasedataEdit userEdit = getControl("fxyz_buyer");
        userEdit.addBeforeF7SelectListener(this);
        //经办部门
        BasedataEdit department = getView().getControl("fxyz_department");
        if (department != null) {
            department.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置单据类型默认值
        String billTypeNumber = this.getView().getFormShowParameter().getCustomParam("billTypeNumber");
        if (billTypeNumber != null) {
            DynamicObject billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[]{new QFilter("number", "=", billTypeNumber), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
            if (Objects.nonNull(billType)) {
                this.getModel().setValue("fxyz_billtype", billType.getPkValue());
            }
        }

        //设置采购员默认值
        this.getModel().setValue("fxyz_buyer", UserServiceHelper.getCurrentUserId());
        //设置经办部门默认值
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        // Appending "" turns the main org id into a String so it can be compared with the
        // department's getString("id") below.
        String userMainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId) + "";
        List<Long> userIds = new ArrayList<>();
        userIds.add(currentUserId);
        String departmentId = null;
        DynamicObject currBill = this.getModel().getDataEntity(true);
        // A department already on the new bill is compared with the user's main org; with no
        // department the main org itself stands in, so the check below is false and nothing is
        // overwritten.
        if (currBill.getDynamicObject("fxyz_department") != null) {
            departmentId = currBill.getDynamicObject("fxyz_department").getString("id");
        } else {
            departmentId = userMainOrgId;
        }
        // The department and org are reset to the user's main org and its company only while the
        // page cache lacks the "initComplete" marker written below, so a later afterCreateNewData
        // on the same page leaves the department alone; e.g. department 200 against main org 100
        // becomes 100 on the first pass only.
        if (!departmentId.equals(userMainOrgId) && this.getView().getPageCache().get("fxyz_department") == null) {
            this.getModel().setValue("fxyz_department", userMainOrgId);
            // getCompanyByUserIds returns a map keyed by user id, and the current user's entry is
            // the company written to org.
            this.getModel().setValue("org", UserServiceHelper.getCompanyByUserIds(userIds).get(currentUserId));
        }
        if (this.getView().getPageCache().get("fxyz_department") == null) {
            this.getView().getPageCache().put("fxyz_department", "initComplete");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //单据类型设置成不可编辑
        this.getView().setEnable(false, "fxyz_billtype");

        //设置标题为单据类型名称
        BillTypeProp billTypeProp = (BillTypeProp) this.getModel().getProperty("fxyz_billtype");
        // The title is only changed when the form has the bill type property and a bill type is
        // filled in; its name becomes the form caption.
        if (billTypeProp != null) {
            DynamicObject billtypefield = (DynamicObject) this.getModel().getValue("fxyz_billtype");
            if (billtypefield != null) {
                this.getView().setFormTitle(new LocaleString(billtypefield.get("name").toString()));
            }
        }
        /*设置预算分摊分录中的预算金额*/
        QueryBudgetHelper.buildBudgetAmountFields(this.getView(), "fxyz_budgetallocat", "fxyz_allocataccount");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read; its row index drives the per-row budget refresh
        // in the last case.
        String filedName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int index = e.getChangeSet()[0].getRowIndex();
        switch (filedName) {
            case "fxyz_material":
                //一般合同物品字段改变，税率自动带出物品基础资料税率信息
                DynamicObjectCollection docs = this.getModel().getEntryEntity("fxyz_bdw");
                // Any material change rescans every row of fxyz_bdw, not just the changed one;
                // each row whose material has a tax rate gets that rate reloaded from bd_taxrate
                // and written to fxyz_rowrate at the same index, and rows without a material or
                // rate keep their current rate.
                for (int i = 0; i < docs.size(); i++) {
                    DynamicObject material = docs.get(i).getDynamicObject("fxyz_material");
                    if (material != null && material.getDynamicObject("taxrate") != null) {
                        DynamicObject taxrate = BusinessDataServiceHelper.loadSingle(material.getDynamicObject("taxrate").getPkValue(), "bd_taxrate");
                        if (taxrate != null)
                            this.getModel().setValue("fxyz_rowrate", taxrate.getPkValue(), i);
                    }
                }
                break;
                //合同总金额
            case "fxyz_totalamount":
                if (Objects.nonNull(newValue)) {
                    BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("fxyz_totalamount");
                    // compareTo == 1 means strictly above zero: a total of 1250.50 is turned into
                    // capitalised Chinese words by MoneyUtil, while 0, a negative total or a
                    // cleared total empties fxyz_amountlower.
                    if (totalAmount.compareTo(new BigDecimal(0)) == 1) {
                        String amountLower = MoneyUtil.toChinese(totalAmount.toString());
                        this.getModel().setValue("fxyz_amountlower", amountLower);
                    } else {
                        this.getModel().setValue("fxyz_amountlower", null);
                    }
                }else {
                    this.getModel().setValue("fxyz_amountlower", null);
                }
                //草稿、非变更可修改总价、总金额为动态总价、总金额
                if ("A".equals(this.getModel().getDataEntity(true).getString("billstatus")) && !this.getModel().getDataEntity(true).getBoolean("fxyz_changecontract")){
                    this.getModel().setValue("fxyz_dynamicamount",this.getModel().getValue("fxyz_totalamount"));
                    this.getModel().setValue("fxyz_dynamicamounts",this.getModel().getValue("fxyz_amount"));
                }
                break;
            //相对方
            case "fxyz_party":
                ChangeData[] changeData = e.getChangeSet();
                DynamicObject partyData = (DynamicObject) changeData[0].getNewValue();
                // Clearing the counterparty gives null and shows nothing; otherwise each non-empty
                // risk collection adds its label, and the labels are joined with commas into one
                // message, e.g. dishonest and lawsuit records give "失信人,法律诉讼".
                if (partyData != null) {
                    List<String> riskTypes = new ArrayList<>();
                    //失信人
                    DynamicObjectCollection dishonest = partyData.getDynamicObjectCollection("fxyz_dishonest");
                    if (dishonest != null && dishonest.size() > 0) {
                        riskTypes.add("失信人");
                    }
                    //行政处罚
                    DynamicObjectCollection punishmentinfo = partyData.getDynamicObjectCollection("fxyz_punishmentinfo");
                    if (punishmentinfo != null && punishmentinfo.size() > 0) {
                        riskTypes.add("行政处罚");
                    }
                    //经营分析
                    DynamicObjectCollection abnormal = partyData.getDynamicObjectCollection("fxyz_abnormal");
                    if (abnormal != null && abnormal.size() > 0) {
                        riskTypes.add("经营分析");
                    }
                    //法律诉讼
                    DynamicObjectCollection lawsuit = partyData.getDynamicObjectCollection("fxyz_lawsuit");
                    if (lawsuit != null && lawsuit.size() > 0) {
                        riskTypes.add("法律诉讼");
                    }
                    if (riskTypes.size() > 0) {
                        this.getView().showMessage("平台检测到此相对方有" + riskTypes.stream().collect(Collectors.joining(",")) + ",具体信息请查看详情！");
                    }
                }
                break;
                //部门,预算科目,用款月份
            case "fxyz_apportdepart":
            case "fxyz_allocataccount":
            case "fxyz_apportmonth":
                // Only the budget amount of the row that changed is recalculated, using the index
                // taken from the change set.
                QueryBudgetHelper.buildBudgetAmountField(this.getView(), index, false);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The switch only handles pushpayment; the save and submit checks after it run on their
        // own.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "pushpayment": //合同推送付款条件
                DynamicObject currBill = this.getModel().getDataEntity(true);
                Date delidatee = currBill.getDate("fxyz_delidatee");
                Calendar cal = Calendar.getInstance();
                // Without the date there is no 3-month window to be within.
                if (delidatee != null) {
                    cal.setTime(delidatee);
                }
                // The window end is fxyz_delidatee plus three calendar months; with no date the
                // calendar stays at the current time, but the check below also requires the date,
                // so such a bill cannot pass through that branch.
                cal.add(Calendar.MONTH,3);
                //该合同必须是 总价合同 , 合同未付金额大于质保金金额 且有效期3个月内,或合同未付金额小于等于质保金金额 才能发起合同付款申请
                if ("A".equals(currBill.getString("fxyz_contacttype"))){
                    boolean rejected = true;
                    BigDecimal unpaidamount = currBill.getBigDecimal("fxyz_unpaidamount");  //合同未付款金额
                    BigDecimal amountpayable = BigDecimal.ZERO;
                    DynamicObjectCollection thetemplatentry = currBill.getDynamicObjectCollection("fxyz_thetemplatentry");  //付款方式分录
                    // The retention amount is taken from the first payment-method row whose
                    // payment type number is "05"; with no such row it stays zero, so any positive
                    // unpaid amount must meet the date window.
                    for (DynamicObject thetemplat : thetemplatentry) {
                        DynamicObject paymenttype = thetemplat.getDynamicObject("fxyz_paymenttype");
                        if (Objects.nonNull(paymenttype) && "05".equals(paymenttype.getString("number"))) { //取质保金金额
                            amountpayable = thetemplat.getBigDecimal("fxyz_amountpayable");
                            break;
                        }
                    }
                    // Example: unpaid 3000 against retention 1000 is allowed only before the
                    // window end, while unpaid 800 or exactly 1000 against retention 1000 is
                    // allowed at once.
                    if (unpaidamount.compareTo(amountpayable) == 1){ // >
                        Date now = new Date();
                        if (delidatee != null && now.before(cal.getTime())){//当前时间在 质保期开始时间至3个月内,可发起付款申请
                            rejected = false;
                        }
                    }else {
                        rejected = false;
                    }
                    if (rejected){
                        this.getView().showTipNotification( "合同未付金额大于质保金金额且有效期3个月内，或合同未付金额小于等于质保金金额,才发起合同付款申请!" );
                        args.setCancel(true);
                    }
                }else {
                    this.getView().showTipNotification( "只有总价合同,才可发起合同付款申请!" );
                    args.setCancel(true);
                }
                break;
        }
        if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) {

            //1.签订日期不能大于生效日期
            Date chargedate = (Date) this.getModel().getValue("fxyz_chargedate");
            Date delidates = (Date) this.getModel().getValue("fxyz_delidates");
            if (delidates != null && chargedate != null) {
                // Saving is blocked when the effective date is earlier than the signing date;
                // equal dates pass, and a missing date skips the check.
                if (delidates.before(chargedate)){
                    this.getView().showErrorNotification("合同的签订日期不能大于生效日期！");
                    args.setCancel(true);
                }
            }
            //合同编码默认填充编号
            if (!this.getModel().getDataEntity(true).getBoolean("fxyz_changecontract")) {
                //非变更合同 默认将单据编号的值填充到合同编码
                // 给合同编号编码编码赋值单据编号
                this.getModel().setValue("fxyz_contractno", this.getModel().getValue("billno"));
            }

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        //合同种类、范本过滤
        if (StringUtils.equals(fieldKey, "fxyz_template") || StringUtils.equals(fieldKey, "fxyz_types")) {
            ListShowParameter show = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList();
            //只带入合同类型及父级符合单据类型的合同种类、范本信息
            DynamicObject billtype = this.getModel().getDataEntity(true).getDynamicObject("fxyz_billtype");
            // The bill type's number selects its mapped contract type in fxyz_contracttype; that
            // type's number and its parent's number are then both allowed, as tree nodes by number
            // and as list rows by group.number.
            DynamicObject contracttype = billtype == null ? null : QueryServiceHelper.queryOne("fxyz_contracttype", "number,parent.number parentnumber", new QFilter[]{new QFilter("fxyz_billtype", "=", billtype.getString("number"))});
            // Without a bill type, or a contract type mapped to it, the picker is cancelled and the
            // user is told to configure one.
            if (contracttype != null) {
                String contracttypenumber = contracttype.getString("number");
                String contracttypeparentnumber = contracttype.getString("parentnumber");
                qFilters.add(new QFilter("number", "in", new String[]{contracttypenumber, contracttypeparentnumber}));

                show.getTreeFilterParameter().setQFilters(qFilters);

                show.getListFilterParameter().setFilter(new QFilter("group.number", "in", new String[]{contracttypenumber, contracttypeparentnumber}));
            } else {
                this.getView().showTipNotification("当前合同'" + this.getModel().getDataEntityType().getDisplayName() + "'未设置合同对应的单据类型,请前往合同类型设置!");
                event.setCancel(true);
            }
        }
        //预算科目过滤非明细
        if (StringUtils.equals(fieldKey, "fxyz_allocataccount")) {
            ListShowParameter show = (ListShowParameter) event.getFormShowParameter();
            // Only leaf budget accounts (isleaf true) can be picked.
            show.getListFilterParameter().setFilter(new QFilter("isleaf", "=", true));
        }
        //采购员过滤
        if (org.apache.commons.lang3.StringUtils.equals(fieldKey, "fxyz_buyer")) {
            DynamicObject rootOrg = (DynamicObject) this.getModel().getValue("org");
            // The bill's org id is passed as initRootOrgId to root the user picker; with no org
            // the picker opens without it.
            if (rootOrg != null) {
                event.getFormShowParameter().setCustomParam("initRootOrgId", rootOrg.getPkValue());
            }
        }
        //经办部门
        if (StringUtils.equals(fieldKey, "fxyz_department")) {
            ListShowParameter show = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList();
            Set<Long> orgIds = new HashSet<>();
            Set<Long> allSuperiorOrgIds = new HashSet<>();
            // The tree is limited to the superior orgs returned for each of the current user's
            // departments with "01", while the list only offers the user's own department ids, so
            // only those departments can be chosen.
            DynamicObjectCollection userDepts = UserServiceHelper.getCurrentUserDepts("id", false);
            for (DynamicObject userDept : userDepts) {
                List<Long> superiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("01", userDept.getLong("id"));
                orgIds.add(userDept.getLong("id"));
                allSuperiorOrgIds.addAll(superiorOrgIds);
            }
            qFilters.add(new QFilter("id", "in", allSuperiorOrgIds.toArray()));
            show.getTreeFilterParameter().setQFilters(qFilters);
            show.getListFilterParameter().setFilter(new QFilter("id", "in", orgIds.toArray()));
        }
    }
}
