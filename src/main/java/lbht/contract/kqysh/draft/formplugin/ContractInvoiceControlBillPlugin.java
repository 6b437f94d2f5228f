/*
 * Keeps the bill's amounts, tax fields and field locks consistent as the user edits it, and
 * narrows the account picker on each row. propertyChanged dispatches field changes by key. The
 * invoicing mode either forces a zero tax rate across header and rows or unlocks the row rates.
 * The payable amount is copied to the unpaid deposit, and contract type "B" resets the header
 * totals. Clearing a row's department clears its account. registerListener hooks the account
 * field's F7 picker so that beforeF7Select can add a filter built from the row's department and
 * this bill's type.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;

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

/**
 * 单据表单编辑页面控制插件（默认操作插件）
 */
public class ContractInvoiceControlBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * 字段值更新事件
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        // 具体的字段标识
        String changeKey = e.getProperty().getName();
        // Each case reads only the first entry of the change set.
        switch(changeKey){
            case "fxyz_invoiceway":
            	//单据数据包
	    		DynamicObject dataEntity = getModel().getDataEntity(true);
	    		//开票方式
	    		String newValue = (String) e.getChangeSet()[0].getNewValue();
	    		//开票方式分录
            	DynamicObjectCollection bdw = dataEntity.getDynamicObjectCollection("fxyz_bdw");
            	// Mode "0" removes tax. The header fields are written straight into the data
            	// package, and fxyz_dynamicamounts is copied from fxyz_amount only after
            	// fxyz_amount has taken the total, so both end up equal to the taxed total.
            	if("0".equals(newValue)){
            		//默认税率
		            QFilter q1 = new QFilter("number","=","0");
            		// The bd_taxrate record numbered "0" is loaded once, and the loop below sets
            		// it on every row. Each row's untaxed amount is set to its taxed amount, its
            		// tax to zero, and its rate control is locked. seq is 1-based and the model's
            		// row index is 0-based, so seq 3 is written at index 2.
            		DynamicObject taxrate = BusinessDataServiceHelper.loadSingle("bd_taxrate", new QFilter[]{q1});
            		//申请金额_未税
		            dataEntity.set("fxyz_amount",dataEntity.getBigDecimal("fxyz_totalamount"));
            		//开票税率
		            dataEntity.set("fxyz_taxrate",BigDecimal.ZERO);
            		//未税金额合计
		            dataEntity.set("fxyz_dynamicamounts",dataEntity.getBigDecimal("fxyz_amount"));
            		//税额合计
		            dataEntity.set("fxyz_amountfield1",BigDecimal.ZERO);
		            //遍历分录
		            for (DynamicObject dynamicObject : bdw){
		            	//序号
		            	int seq = dynamicObject.getInt("seq");
		            	//行税率
		            	getModel().setValue("fxyz_rowrate",taxrate,seq-1);
		            	//未税
		            	getModel().setValue("fxyz_requestedamountb",dynamicObject.getBigDecimal("fxyz_requestedamounta"),seq-1);
		            	//税额
		            	getModel().setValue("fxyz_amountfield",BigDecimal.ZERO,seq-1);
		            	//控件禁用
		            	getView().setEnable(false,seq-1,"fxyz_rowrate");
		            }
		            
		            // Header values set through dataEntity.set reach the page through these
		            // explicit refreshes.
		            getView().updateView("fxyz_bdw");
		            getView().updateView("fxyz_amount");
		            getView().updateView("fxyz_taxrate");
		            getView().updateView("fxyz_dynamicamounts");
		            getView().updateView("fxyz_amountfield1");
            	}
            	// Mode "1" only unlocks each row's rate; amounts and rates set under mode "0" stay
            	// as they are.
            	if("1".equals(newValue)){
            		for (DynamicObject dynamicObject : bdw){
		            	//序号
		            	int seq = dynamicObject.getInt("seq");
		            	//控件启用
		            	getView().setEnable(true,seq-1,"fxyz_rowrate");
		            }
		            
		            getView().updateView("fxyz_bdw");
            	}
            	break;
            case "fxyz_amountpayablea":
            	//本次应付款更新
            	BigDecimal amountpayablea = (BigDecimal) e.getChangeSet()[0].getNewValue();
            	// The new value, null included, is copied as is into the unpaid deposit.
            	getModel().setValue("fxyz_unpaiddeposit",amountpayablea);
            	getView().updateView("fxyz_unpaiddeposit");
            	break;
            case "fxyz_contacttype":	
            	//合同类型
            	String contacttype = (String) e.getChangeSet()[0].getNewValue();
            	// Only type "B" resets the totals and clears the amount in words; other types keep
            	// the current figures.
            	if("B".equals(contacttype)){
            		//申请合计金额
            		getModel().setValue("fxyz_totalamount",BigDecimal.ZERO);
            		//申请金额_未税
            		getModel().setValue("fxyz_amount",BigDecimal.ZERO);
            		//大写
		            getModel().setValue("fxyz_amountlower",null);
		            //最终合计金额
		            getModel().setValue("fxyz_dynamicamount",BigDecimal.ZERO);
		            //未税金额合计
		            getModel().setValue("fxyz_dynamicamounts",BigDecimal.ZERO);
		            //税率合计
		            getModel().setValue("fxyz_taxrate",BigDecimal.ZERO);
		            //税额合计
		            getModel().setValue("fxyz_amountfield1",BigDecimal.ZERO);
            	}
            	break;
            case "fxyz_apportdepart":
            	Object apportdepart = e.getChangeSet()[0].getNewValue();
            	//当前行号
            	int rowIndex = e.getChangeSet()[0].getRowIndex();
            	// Clearing the department empties that row's account, since the account picker is
            	// filtered by the row's department.
            	if(apportdepart == null){
            		getModel().setValue("fxyz_allocataccount",null,rowIndex);
            	}
            	
            	break;
            default:
                break;
        }
    }

	/**
	 * 过滤条件
	 * 
	 */

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		BasedataEdit fieldEdit = this.getView().getControl("fxyz_allocataccount");

		// Without this registration, beforeF7Select is never called for the account field.
		fieldEdit.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg0) {
		String fieldKey = arg0.getProperty().getName();

		if ("fxyz_allocataccount".equals(fieldKey)) {
			//分摊科目
			DynamicObject apportdepart = (DynamicObject) getModel().getValue("fxyz_apportdepart", arg0.getRow());
			// With no department on the row, no filter is added and the picker keeps its default
			// list.
			if (apportdepart != null) {
				((ListShowParameter) arg0.getFormShowParameter()).getListFilterParameter().getQFilters().add(buildFilter(apportdepart));
			}
		}
	}

	/**
	 * 按单据类型取费用项目，再按分摊部门筛选关联的费用项目
	 */

	private QFilter buildFilter(DynamicObject apportdepart) {
		
		// The bill's entity name serves as the bill type number that the expense-item settings are
		// matched on.
		String name = getModel().getDataEntityType().getName();
		QFilter qFilter = new QFilter("billtype.number", "=", name);

		// Each matching er_expenseitembill record carries one expense item, and one
		// bd_expitemreldept query runs per item.
		DynamicObject[] load = BusinessDataServiceHelper.load("er_expenseitembill", "expenseitem", new QFilter[] {qFilter});

		ArrayList<Long> expenseItemIds = new ArrayList<>();
		if(load != null){
			for (DynamicObject expenseitemedit : load) {
				long expenseItemId = expenseitemedit.getDynamicObject("expenseitem").getLong("id");
				QFilter q2 = new QFilter("expenseitem.id","=",expenseItemId);
				DynamicObject[] expitemreldepts = BusinessDataServiceHelper.load("bd_expitemreldept", "relorg", new QFilter[]{q2});
	            // A null relation result keeps the item whatever the department. Otherwise the
	            // item is added once for each relation whose relorg id equals the department's id.
	            // Repeats are therefore possible, and an item with no matching relation is
	            // dropped.
	            if (expitemreldepts == null){
	            	expenseItemIds.add(expenseItemId);
	            }else {
	            	for(DynamicObject expitemreldept : expitemreldepts){
	                    long relorgid = expitemreldept.getDynamicObject("relorg").getLong("id");
	                    if(relorgid == apportdepart.getLong("id")) {
	                        expenseItemIds.add(expenseItemId);
	                    }
	                }
	            }
			}

		}

		// The picker list is limited to the collected expense-item ids.
		return new QFilter("id", "in", expenseItemIds);
	}

}
