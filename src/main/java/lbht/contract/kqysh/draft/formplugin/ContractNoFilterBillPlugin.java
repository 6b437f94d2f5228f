/*
 * Drives the bill's write-off entry and two F7 pickers. On every field change, propertyChanged
 * first reads the payment type and the fxyz_writeoff entry. Choosing a contract while the type is
 * "1" refills the entry from that contract's outstanding accruals, and clearing the contract
 * empties it. Clearing a row's budget department clears its allocation account. registerListener
 * hooks the contract and allocation-account pickers, and beforeF7Select narrows each one.
 * Contracts are filtered by the active payment validity setting and the payees' suppliers, and
 * accounts by the row's budget department and the bill's type.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据表单编辑页面控制插件（默认操作插件）
 */
public class ContractNoFilterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * 字段值更新事件
	 */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // These reads run before the switch for every field change, not only for fxyz_contractnum.
        super.propertyChanged(e);
    	//单据数据包
    	DynamicObject dataEntity = getModel().getDataEntity(true);
    	
    	//支付类型
    	String pushType = dataEntity.getString("fxyz_combofield");
    	//核销单据分录
    	DynamicObjectCollection writeoff = dataEntity.getDynamicObjectCollection("fxyz_writeoff");
    	
        // 具体的字段标识
        String changeKey = e.getProperty().getName();
        switch(changeKey){
            case "fxyz_contractnum":
            	// With any other payment type the write-off entry is left as it is.
            	if("1".equals(pushType)){//按合同
            		DynamicObject contractnum = (DynamicObject) e.getChangeSet()[0].getNewValue();
            		// Loads accruals linked to the chosen contract that are audited (billstatus
            		// "C") and whose write-off status is not "C", adding one write-off row each in
            		// place of the rows of the contract chosen before.
            		if (contractnum != null){
            			// Rows of a previously chosen contract are dropped before the new accruals
            			// are added.
            			writeoff.clear();
            			//应计单控制条件
                    	QFilter q1 = new QFilter("fxyz_relatedcontract","=",contractnum.getLong("id"));
                        QFilter q2 = new QFilter("fxyz_writeoffstatus","<>","C");
                        QFilter q3 = new QFilter("billstatus","=","C");
            			
        				// Only the fields copied into the rows are loaded. Each accrual becomes
        				// one new row built on the entry's own row type.
        				DynamicObject[] accruals = BusinessDataServiceHelper.load("fxyz_accrual","id,billno,fxyz_bd_period,fxyz_totalunwriteoffamtax,fxyz_totalunwriteoffam,fxyz_taxratenew",new QFilter[] {q1,q2,q3});
        				for (DynamicObject dynamicObject : accruals) {
        					DynamicObject entry = new DynamicObject(writeoff.getDynamicObjectType());
        					//应计单
        					entry.set("fxyz_reversalbill", dynamicObject);
        					//账期
        					entry.set("fxyz_bd_period", dynamicObject.getDynamicObject("fxyz_bd_period"));
        					//截至上期尚未冲减金额（含税）
        					entry.set("fxyz_upreversalamtax", dynamicObject.getBigDecimal("fxyz_totalunwriteoffamtax"));
        					//截至上期尚未冲减金额（不含税
        					entry.set("fxyz_upreversalam", dynamicObject.getBigDecimal("fxyz_totalunwriteoffam"));
        					//应计单税率
        					entry.set("fxyz_rowtaxrate", dynamicObject.getBigDecimal("fxyz_taxratenew"));
		                    writeoff.add(entry);
						}
	            	}else{
	            		//重置分录
		            	DynamicObjectCollection rows = new DynamicObjectCollection();
						// The rows are copied into a separate collection and then removed from the
						// entry, so the entry ends empty when the contract is cleared.
						rows.addAll(writeoff);
						if (!rows.isEmpty()){
							writeoff.removeAll(rows);
						}
	            	}
            	}
            	// The refresh runs for every contract change, whatever the payment type.
            	getView().updateView("fxyz_writeoff");
            	break;
            case "fxyz_budgetdept":
            	Object newValue = e.getChangeSet()[0].getNewValue();
			    //当前行号
            	int rowIndex = e.getChangeSet()[0].getRowIndex();
            	// Clearing the budget department empties the row's allocation account, whose
            	// picker is filtered by that department.
            	if(newValue == null){
            		getModel().setValue("fxyz_allocationaccount",null,rowIndex);
            	}
            	
            	break;
            default:
                break;
        }
    }

	/**
	 * 过滤条件
	 */

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		BasedataEdit fieldEdit = this.getView().getControl("fxyz_contractnum");
		BasedataEdit allocationaccount = this.getView().getControl("fxyz_allocationaccount");
		// Both pickers report to this same listener, and beforeF7Select tells them apart by field
		// key.
		fieldEdit.addBeforeF7SelectListener(this);
		allocationaccount.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg0) {
		QFilter contractFilter = null;
		String fieldKey = arg0.getProperty().getName();
		
		switch(fieldKey){
        case "fxyz_contractnum":
            //合同
            contractFilter = buildFilter(arg0);
            // The contract filter is added even when buildFilter has cancelled the picker; in that
            // case it is a filter that matches nothing.
            ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(contractFilter);
            break;
        case "fxyz_allocationaccount":
        	//分摊科目
        	DynamicObject budgetdept = (DynamicObject) getModel().getValue("fxyz_budgetdept", arg0.getRow());
        	// With no budget department on the row, the allocation-account list is not narrowed.
        	if (budgetdept != null) {
        		((ListShowParameter) arg0.getFormShowParameter()).getListFilterParameter().getQFilters().add(buildFilter(budgetdept));
        	}
            break;	
		}
	}

	/**
	 * 按付款有效期和收款方供应商构建合同的过滤条件
	 */

	private QFilter buildFilter(BeforeF7SelectEvent arg0) {
		// The calendar starts at the current date and time and is shifted back by the validity
		// term below.
		Calendar calendar = Calendar.getInstance();
		
		QFilter q1 = new QFilter("status","=","C");
        QFilter q2 = new QFilter("fxyz_contacttype","=","B");
        QFilter q3 = new QFilter("enable","=","1");
        
		// Reads one enabled validity setting with status "C" for contract type "B". Its term is
		// treated as a number of months.
		DynamicObject paymentTerm = QueryServiceHelper.queryOne("fxyz_paymenttermofvalid", "fxyz_contacttype,fxyz_termofvalidity", new QFilter[]{q1,q2,q3});
		if(paymentTerm!= null){
			//有效期
			int termofvalidity = paymentTerm.getInt("fxyz_termofvalidity");
			//合同类型
        	String contacttype = paymentTerm.getString("fxyz_contacttype");
        	
        	if (contacttype.equals("B")){
        		// Subtracting months can go below January, and the lenient Calendar rolls that
        		// into the prior year. For example, a current month of March with a 6-month term
        		// gives September of the previous year.
        		calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH)-termofvalidity);
        		Date dt = calendar.getTime();
	        	//付款申请
        		DynamicObject bill = getModel().getDataEntity(true);
        		//收款方分录
	        	DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("fxyz_entryentity");
	        	
	        	// The set keeps each supplier once even when several payee rows name it; rows
	        	// without a supplier are skipped.
	        	Set<Long> supplierIds = new HashSet<Long>();
	        	
	        	for (DynamicObject entry: entryEntity){
	        		DynamicObject supplier = entry.getDynamicObject("fxyz_otherside");//供应商
	        		if(supplier != null){
	        			supplierIds.add(supplier.getLong("id"));
	        		}
	        	}
	        	
	        	// Without any supplier, the picker is cancelled with a message and a filter
	        	// matching nothing is returned.
	        	if(supplierIds.isEmpty()){
	        		getView().showErrorNotification("没有供应商信息，请先维护收款方信息中的供应商信息");
	        		arg0.setCancel(true);
	        		return new QFilter("1","=","0");
	        	}
	        	
	        	// A contract qualifies when all of these hold: one of its payee rows names one of
	        	// these suppliers, the other-side number is "XDF_B", and its type equals the
	        	// setting's type. In addition, fxyz_delidatee must be on or after the cut-off
	        	// date, and fxyz_status must be neither "A" nor "D".
	        	QFilter filters = new QFilter("fxyz_entryentity.fxyz_otherside.id","in",supplierIds);
	        	filters.and(new QFilter("fxyz_entryentity.fxyz_theside.number","=","XDF_B"));
	        	filters.and(new QFilter("fxyz_contacttype","=",contacttype));
	        	filters.and(new QFilter("fxyz_delidatee",">=",dt));
	        	filters.and(new QFilter("fxyz_status","not in",new String[]{"A","D"}));
	        	return filters;
        	}
        	return null;
		 }else{
			 // When no validity setting is found, the picker is cancelled with a message and given
			 // a filter that matches nothing.
			 getView().showErrorNotification("请确认是否存在可用的付款有效期后进行操作");
			 arg0.setCancel(true);
			 return new QFilter("1","=","0");
		 }
	}

	/**
	 * 按单据类型取费用项目，再按预算部门筛选关联的费用项目
	 */
	private QFilter buildFilter(DynamicObject budgetdept) {
		
		// The bill's entity name is matched as the bill type number of the expense-item settings,
		// and each item found is then checked against its department relations.
		String name = getModel().getDataEntityType().getName();
		QFilter qFilter = new QFilter("billtype.number", "=", name);

		DynamicObject[] load = BusinessDataServiceHelper.load("er_expenseitembill", "expenseitem", new QFilter[] {qFilter});

		ArrayList<Long> expenseItemIds = new ArrayList<>();
		if(load != null){
			for (DynamicObject expenseitemedit : load) {
				long expenseItemId = expenseitemedit.getDynamicObject("expenseitem").getLong("id");
				QFilter q2 = new QFilter("expenseitem.id","=",expenseItemId);
				DynamicObject[] expitemreldepts = BusinessDataServiceHelper.load("bd_expitemreldept", "relorg", new QFilter[]{q2});
	            // A null relation result keeps the item for any department. Otherwise the item is
	            // kept once per relation whose relorg id equals the budget department's id, and is
	            // dropped when none match.
	            if (expitemreldepts == null){
	            	expenseItemIds.add(expenseItemId);
	            }else {
	            	for(DynamicObject expitemreldept : expitemreldepts){
	                    long relorgid = expitemreldept.getDynamicObject("relorg").getLong("id");
	                    if(relorgid == budgetdept.getLong("id")) {
	                        expenseItemIds.add(expenseItemId);
	                    }
	                }
	            }
			}

		}

		// An item can appear more than once in this id list when several of its relations match.
		return new QFilter("id", "in", expenseItemIds);
	}

}
