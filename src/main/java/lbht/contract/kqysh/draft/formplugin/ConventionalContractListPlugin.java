/*
 * List of conventional contracts narrowed to the bill type passed in the billType param. Before
 * pushpayment it checks every selected contract and cancels the whole operation if any fails.
 * After a successful genaccrual it opens the accrual bill. New bills get the bill type forwarded
 * or are blocked without it. The new and copy buttons are enabled only when an enabled contract
 * type control exists for that bill type.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.basic.formplugin.ContractDraftingTemplateListPlugin;
import lbht.contract.kqysh.draft.business.ContractAccrualBussinessHelper;

/**
 * 常规类合同签订管理 list插件
 */
public class ConventionalContractListPlugin extends ContractDraftingTemplateListPlugin {

	@Override
    public void setFilter(SetFilterEvent e) {
    	super.setFilter(e);
    	String billTypeNumber = this.getView().getFormShowParameter().getCustomParam("billType");
        if (billTypeNumber != null) {
            // Without a billType param the list shows every bill type.
            e.getQFilters().add(new QFilter("fxyz_billtype.number", QCP.equals, billTypeNumber));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	 super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "pushpayment":
            	IListView ilv = (IListView) this.getView();
            	// Each selected row is checked on its own; one failing row cancels the operation
            	// for all of them.
            	for (ListSelectedRow row : this.getSelectedRows()) {
            		DynamicObject currBill = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(),ilv.getBillFormId());
                    // The deadline is fxyz_delidatee plus 3 months. Calendar clamps the day when
                    // the target month is shorter, e.g. the 31st becomes the 30th. Without the
                    // date there is no deadline to be within.
                    Date delidatee = currBill.getDate("fxyz_delidatee");
                    // Starts at now; when delidatee is null, cal stays at now plus 3 months, but
                    // the check below then rejects because it requires delidatee.
                    Calendar cal = Calendar.getInstance();
                    if (delidatee != null) {
                        cal.setTime(delidatee);
                    }
                    cal.add(Calendar.MONTH, 3); 
            		// Only fxyz_contacttype "A" may push payment; any other value is rejected
            		// outright.
            		if ("A".equals(currBill.getString("fxyz_contacttype"))) {
            			boolean rejected = true;

            			BigDecimal unpaidamount = currBill.getBigDecimal("fxyz_unpaidamount");
            			// Stays zero when no template row has payment type number "05"; the first
            			// matching row wins.
            			BigDecimal amountpayable = BigDecimal.ZERO;
            			DynamicObjectCollection thetemplatentry = currBill.getDynamicObjectCollection("fxyz_thetemplatentry");
            			for (DynamicObject thetemplat : thetemplatentry) {
            				DynamicObject paymenttype = thetemplat.getDynamicObject("fxyz_paymenttype");
            				if (paymenttype != null && "05".equals(paymenttype.getString("number"))) {
            					amountpayable = thetemplat.getBigDecimal("fxyz_amountpayable");
            					break;
            				}
            			}
            			// If unpaid exceeds that amount, e.g. 1000 against 200, the contract
            			// passes only with delidatee set and today strictly before the deadline.
            			// If unpaid is at or below it, e.g. 200 against 200, it passes regardless
            			// of date.
            			if (unpaidamount.compareTo(amountpayable) == 1 ) {
            				if (delidatee != null && new Date().before(cal.getTime())) {
            					rejected = false;
            				} 
            			}
            			else {
            				rejected = false;
            			}
            			
            			
            			if (rejected) {
            				this.getView().showTipNotification("单号为:'" + row.getBillNo() + "'的合同不满足条件(合同未付金额大于质保金金额且有效期3个月内，或合同未付金额小于等于质保金金额),无法发起合同付款申请!");
            				args.setCancel(true); 
            			}
            		}
            		else {
            			this.getView().showTipNotification("单号为:'" + row.getBillNo() + "'的合同,合同分类不为总价合同,无法发起合同付款申请!");
            			args.setCancel(true); 
            		}
            	}
                break;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey(); //按钮标识
        switch (operateKey) {
        
            case "genaccrual":
            	//打开合同暂估业务单
            	if(args.getOperationResult().isSuccess()){
            		ContractAccrualBussinessHelper.openContractAccrualBill(args,this.getView());
            	}
            	break;
                     
            default:
                break;
        }
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The bill form takes the list's own caption.
        e.getParameter().setCaption(this.getView().getFormShowParameter().getCaption());
        // Only new bills need the bill type; a missing billType blocks creation with a tip.
        if (BillOperationStatus.ADDNEW.equals(e.getParameter().getBillStatus())) {
            String billTypeNumber = this.getView().getFormShowParameter().getCustomParam("billType");
            if (billTypeNumber != null) {
            	e.getParameter().setCustomParam("billTypeNumber", billTypeNumber);
            } else {
            	this.getView().showTipNotification("请先配置'"+ this.getView().getFormShowParameter().getFormName() + "'合同的单据类型!");
            	e.setCancel(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without a billType param the new and copy buttons keep their default state.
        String billType = this.getView().getFormShowParameter().getCustomParam("billType");
        if (billType != null) {
            // Looks for a control record whose contract type entries carry this bill type, with
            // status "C" and enable "1".
            DynamicObject contracttypecontrol = BusinessDataServiceHelper.loadSingle("fxyz_contracttypecontrol", new QFilter[] {
            		new QFilter("fxyz_contracttype.fbasedataid.fxyz_billtype", "=", billType).and("status", QCP.equals, "C").and("enable", QCP.equals, "1")
            });
            // With no such record new and copy are disabled; with one they are enabled again.
            if (contracttypecontrol == null) {
            	this.getView().setEnable(false, "tblnew");
            	this.getView().setEnable(false, "tblcopy");
            }else {
            	this.getView().setEnable(true, "tblnew");
            	this.getView().setEnable(true, "tblcopy");
            }
        }
    }
}
