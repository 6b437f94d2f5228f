/*
 * Form plugin for a payment request bill that narrows and fills its lookup (F7) fields and keeps
 * budget amounts current. registerListener attaches this class to the allocation account,
 * department and reversal bill controls. beforeF7Select then filters each of their lookup lists,
 * and afterF7Select copies figures from the chosen reversal bills into the write-off rows.
 * afterBindData hides the payable accounting panel in several situations and builds budget amount
 * fields for two push types. propertyChanged rebuilds a row's budget amount when that row's
 * department, account or month changes, with the budget work done by QueryBudgetHelper.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

import lbht.contract.kqysh.draft.business.QueryBudgetHelper;

/**
 * 付款申请单表单插件
 */
public class PaymentReqBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener{
	private final static Log logger = LogFactory.getLog(PaymentReqBillPlugin.class);
	
	
	@Override
	public void registerListener(EventObject e) {
		// Attaching the listeners here is what routes lookups on these three fields to
		// beforeF7Select and afterF7Select below.
		super.registerListener(e);
		//分配科目监听-只能选择末级科目
		BasedataEdit allocataccount = this.getView().getControl("fxyz_allocationaccount");
        allocataccount.addBeforeF7SelectListener(this);
        //累计预提冲销单监听-根据合同带出累计预提冲销单
        RefBillEdit reversalbill = this.getView().getControl("fxyz_reversalbill");
        //预算部门监听-根据用户带出部门
        BasedataEdit dept = this.getView().getControl("fxyz_dept");
        dept.addBeforeF7SelectListener(this);
        
        reversalbill.addBeforeF7SelectListener(this);
        // The reversal bill is the only control given the after-select listener, so afterF7Select
        // receives events only from it within this class.
        reversalbill.addAfterF7SelectListener(this);
	}
	
    /**
    * @Description 界面加载后控制"应付金额核算"面板的显示及构建预算控制字段
    */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // First of four independent checks that each hide the same panel; none shows it again, so
        // any single match keeps it hidden. This one applies when the bill is neither in a
        // workflow process nor in status C.
        if (!WorkflowServiceHelper.inProcess(this.getModel().getDataEntity(true).getString("id")) && !"C".equals(this.getModel().getValue("billstatus").toString())){
//            单据不在流程中且未审核，则隐藏"应付金额核算"单据体
            this.getView().setVisible(false, new String[]{"fxyz_flexpanelap5"});
        }
//        第三方系统调用单据时（thirdpartysystems为true），隐藏"应付金额核算"单据体
        String appId = this.getView().getFormShowParameter().getAppId();
        // Hides the panel when the bill is opened from an app whose ID has no fxyz_ prefix and is
        // neither wf nor exp; a null app ID skips this check.
        if (appId != null && !appId.contains("fxyz_") && !"wf".equals(appId) && !"exp".equals(appId)){
//            单据由其他系统引入，隐藏"应付金额核算"单据体
            this.getView().setVisible(false, new String[]{"fxyz_flexpanelap5"});
        }
        // The flag is compared case-insensitively, so TRUE or True also hide the panel; a missing
        // parameter does not hide it.
        String thirdpartysystems = (String)this.getView().getFormShowParameter().getCustomParam("thirdpartysystems");
        if (thirdpartysystems != null && "true".equalsIgnoreCase(thirdpartysystems)) {
//            单据由其他系统引入，隐藏"应付金额核算"单据体
            this.getView().setVisible(false, new String[]{"fxyz_flexpanelap5"});
        }
        // The same flag is honoured when it is set on the parent view, which covers a bill opened
        // inside another form.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            String parentthirdpartysystems = (String)parentView.getFormShowParameter().getCustomParam("thirdpartysystems");
            if (parentthirdpartysystems != null && "true".equalsIgnoreCase(parentthirdpartysystems)) {
//            单据由其他系统引入，隐藏"应付金额核算"单据体
                this.getView().setVisible(false, new String[]{"fxyz_flexpanelap5"});
            }
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String pushType = dataEntity.getString("fxyz_combofield");
        // Only push types "0" and "1" get budget fields built over the fxyz_accountalentry rows,
        // keyed by allocation account; any other value, including null, skips this.
        if ("0".equals(pushType) || "1".equals(pushType)){
//            这两种类型需要构建预算控制字段
            QueryBudgetHelper.buildBudgetAmountFields(this.getView(),"fxyz_accountalentry",
                    "fxyz_allocationaccount");
        }

    }

    /**
     * @Description 预算控制相关字段变化-刷新预算金额
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // The row index is taken from the first entry of the change set, before the field name is
        // checked.
        int index = e.getChangeSet()[0].getRowIndex();
        switch (e.getProperty().getName()){
            case "fxyz_budgetdept":
            case "fxyz_allocationaccount":
            case "fxyz_apportimonth":
                // Each of these three fields rebuilds the budget amount for the changed row only;
                // any other field leaves the switch without action.
                QueryBudgetHelper.buildBudgetAmountField(this.getView(), index, true);
        }
    }

    //    F7控制
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
//        1、控制申请单分配科目的过滤items，只能拉末级科目
        if (StringUtils.equals(fieldKey, "fxyz_allocationaccount")) {
            ListShowParameter show = (ListShowParameter) e.getFormShowParameter();
            // Only leaf accounts are offered in the list.
            show.getListFilterParameter().setFilter(new QFilter("isleaf", "=", true));
        }
        if (StringUtils.equals(fieldKey, "fxyz_reversalbill")){
            DynamicObject contractnum = this.getModel().getDataEntity(true).getDynamicObject("fxyz_contractnum");
            // Without a contract there is nothing to filter by, so the lookup is cancelled and the
            // user is prompted.
            if (null == contractnum){
                this.getView().showTipNotification("请先选择合同!");
                e.setCancel(true);
            }else{
                Long contractId = contractnum.getLong("id");
//                过滤合同下未核销完成且提交的预提冲销单
                ListShowParameter show = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>();
                ArrayList<Long> usedReversalBillIds = new ArrayList<>();
//                查询是否已被其他未审核的付款申请单关联
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                long billId = dataEntity.getLong("id");
                // Selects other bills on the same contract that are not yet approved; leaving out
                // this bill's own id keeps the reversal bills it already references selectable.
                QFilter qFilter = new QFilter("fxyz_contractnum.id", "=", contractId).and("billstatus", "!=", "C").and("id","!=", billId);
                DynamicObject[] payBills = BusinessDataServiceHelper.load("fxyz_paymentreq",
                                                                          "fxyz_writeoff,fxyz_reversalbill",
                                                                          new QFilter[]{qFilter});
                if(payBills != null) {
                    for(DynamicObject payBill : payBills) {
                        DynamicObjectCollection writeoff = payBill.getDynamicObjectCollection("fxyz_writeoff");
                        // Every reversal bill referenced in those bills' write-off rows is
                        // collected so it can be excluded below; rows with no reversal bill are
                        // skipped.
                        for(DynamicObject dynamicObject : writeoff) {
                            DynamicObject reversalbill = dynamicObject.getDynamicObject("fxyz_reversalbill");
                            if(reversalbill != null) {
                                long id = reversalbill.getLong("id");
                                usedReversalBillIds.add(id);
                            }
                        }
                    }
                }
                // Candidates must be approved, belong to this contract, not be fully written off
                // (status C), have a usage status other than "0", and not be held by another
                // unapproved request.
                qFilters.add(new QFilter("billstatus", "=", "C"));
                qFilters.add(new QFilter("fxyz_relatedcontract", "=", contractId));
                qFilters.add(new QFilter("fxyz_writeoffstatus", "!=", "C"));
                qFilters.add(new QFilter("fxyz_usagestatus", "!=", "0"));
                qFilters.add(new QFilter("id", "not in", usedReversalBillIds));
                show.getListFilterParameter().setQFilters(qFilters);
            }

        }
        if (StringUtils.equals(fieldKey, "fxyz_dept")){
            ListShowParameter show = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            Set<Long> orgIds = new HashSet<>();
            Set<Long>superiorOrgIds = new HashSet<>();
            // The current user's departments drive two filters: the tree panel shows only their
            // superior organizations, and the list offers only the user's own departments.
            DynamicObjectCollection userDepts = UserServiceHelper.getCurrentUserDepts("id", false);
//            取出用户所属部门，根据部门及其上级组织控制部门范围
            for(DynamicObject userDept : userDepts){
                // Superior organizations of all the user's departments are merged into one set, so
                // an organization shared by several departments appears once.
                List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("01", userDept.getLong("id"));
                orgIds.add(userDept.getLong("id"));
                superiorOrgIds.addAll(superiorOrgs);
            }
            qFilters.add(new QFilter("id","in",superiorOrgIds.toArray()));
            show.getTreeFilterParameter().setQFilters(qFilters);
            show.getListFilterParameter().setFilter(new QFilter("id", "in", orgIds.toArray()));

        }

    }
    /**
    * @Description 关联累计预提冲销单
    */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // The source is cast to RefBillEdit; within this class only the reversal bill control
        // registers this listener.
        RefBillEdit rbe = (RefBillEdit) e.getSource();
        if ("fxyz_reversalbill".equals(rbe.getFieldKey())){
            DynamicObjectCollection writeoffs = this.getModel().getDataEntity(true).getDynamicObjectCollection("fxyz_writeoff");
            // i follows the row position so that each setValue writes to the same write-off row
            // being read.
            int i = 0;
            for(DynamicObject writeoff:writeoffs){
                if (writeoff.getDynamicObject("fxyz_reversalbill")!= null){
//                   若有上期预提金额，则金额不再刷新，否则就需要刷新
                    if(writeoff.getBigDecimal("fxyz_upreversalam").compareTo(BigDecimal.ZERO) == 0){
                        // The reversal bill supplies its period, tax rate and unwritten-off
                        // amounts with and without tax. Both the previous and the current reversal
                        // amounts start equal to those unwritten-off totals.
                        DynamicObject accrual = QueryServiceHelper.queryOne("fxyz_accrual", "id,billno,fxyz_bd_period," +
                                        "fxyz_totalunwriteoffam,fxyz_totalunwriteoffamtax,fxyz_taxratenew",
                                new QFilter[]{new QFilter("id", "=", writeoff.getDynamicObject("fxyz_reversalbill").getLong("id"))});
                        this.getModel().setValue("fxyz_bd_period",accrual.getLong("fxyz_bd_period"),i);
                        this.getModel().setValue("fxyz_upreversalam",accrual.getBigDecimal("fxyz_totalunwriteoffam"),i);
                        this.getModel().setValue("fxyz_upreversalamtax",accrual.getBigDecimal("fxyz_totalunwriteoffamtax"),i);
                        this.getModel().setValue("fxyz_reversalamount",accrual.getBigDecimal("fxyz_totalunwriteoffam"),i);
                        this.getModel().setValue("fxyz_reversalamounttax",accrual.getBigDecimal("fxyz_totalunwriteoffamtax"),i);
                        this.getModel().setValue("fxyz_rowtaxrate", accrual.getBigDecimal("fxyz_taxratenew"), i);
                    }
                }else{
                    // Rows without a reversal bill have all six copied values cleared.
                    this.getModel().setValue("fxyz_bd_period",null,i);
                    this.getModel().setValue("fxyz_upreversalam",null,i);
                    this.getModel().setValue("fxyz_upreversalamtax",null,i);
                    this.getModel().setValue("fxyz_reversalamount",null,i);
                    this.getModel().setValue("fxyz_reversalamounttax",null,i);
                    this.getModel().setValue("fxyz_rowtaxrate", null, i);
                }
                i++;
            }
            // Refreshes the write-off grid so the values set above are shown.
            this.getView().updateView("fxyz_writeoff");
        }

    }
}
