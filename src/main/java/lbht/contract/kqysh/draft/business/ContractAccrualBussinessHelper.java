/*
 * Static entry points for contract accrual work. Generation, filter building and bill
 * initialization each use a new ContractAccrualBussinessProcessor per call, so no state is shared
 * between calls. Plan existence and generation mode are read from fxyz_accrualplan with the same
 * filters, so they describe the same plans. Another method opens the first successfully operated
 * accrual bill for editing in a new main tab. Disabling finds the contract accrual linked to a
 * contract's source bill and marks its not-written-off rows unused. It saves that accrual, then
 * runs disenableaccr on the accrual bills those rows reference.
 */
package lbht.contract.kqysh.draft.business;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.contract.kqysh.draft.common.entity.AccrualReturnEntity;

/**
 * 合同暂估业务类
 */
public class ContractAccrualBussinessHelper {
	private static final Log logger = LogFactory.getLog(ContractAccrualBussinessHelper.class);
	
	/**
	 * 根据合同生成暂估单
	 * @param contract
	 * @param accrualGenMode
	 * @return
	 */
	public static AccrualReturnEntity generateAccrualBill(DynamicObject contract,String accrualGenMode) {
		ContractAccrualBussinessProcessor contractAccrual = new ContractAccrualBussinessProcessor();
		return contractAccrual.generateAccrualBill(contract,accrualGenMode);
	}
	
	/**
	 * 根据暂估规则和合同类型判断是否需要生成暂估单
	 * @param contactType
	 * @param businessTypeId
	 * @return
	 */
	public static boolean isHaveAccrualPlan(String contactType,Long businessTypeId) {
		ContractAccrualBussinessProcessor contractAccrual = new ContractAccrualBussinessProcessor();
		QFilter[] filters = contractAccrual.buildAccrualPlanQFilter(contactType,businessTypeId);
		// Only checks that some plan matches; getAccrualGenMode uses the same filter so a true
		// here means it has a plan row to read.
		Boolean isHave = QueryServiceHelper.exists("fxyz_accrualplan", filters);
		return isHave;
	}
	
	/**
	 * 根据暂估规则和合同类型查询暂估生成方式
	 * @param contactType
	 * @param businessTypeId
	 * @return
	 */
	 public static DynamicObject getAccrualGenMode(String contactType,Long businessTypeId) {
		 ContractAccrualBussinessProcessor contractAccrual = new ContractAccrualBussinessProcessor();
		 QFilter[] filters = contractAccrual.buildAccrualPlanQFilter(contactType,businessTypeId);
		 // Reads only id and fxyz_accrgenmode from the single row queryOne returns.
		 DynamicObject accrGenMode = QueryServiceHelper.queryOne("fxyz_accrualplan","id,fxyz_accrgenmode", filters);
		 return accrGenMode;
	 }
	 
	 /**
	  * 打开合同暂估单
	  * @param args
	  * @param formView
	  */
	 public static void openContractAccrualBill(AfterDoOperationEventArgs args,IFormView formView) {
	    	// Takes the first successful primary key of the finished operation, so at least one pk
	    	// must have succeeded or get(0) throws.
	    	Long contractAccrualId = Long.valueOf(args.getOperationResult().getSuccessPkIds().get(0).toString());
	    	BillShowParameter billShowParameter = new BillShowParameter();
	    	billShowParameter.setPkId(contractAccrualId);
	    	billShowParameter.setFormId("fxyz_contractaccrual");
	    	billShowParameter.setBillStatus(BillOperationStatus.EDIT);
	    	billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    	formView.showForm(billShowParameter);
	  }
	 
	 /**
	  * 初始化合同暂估单
	  * @param accrual
	  * @param contractId
	  * @param accrualPlanId
	  */
	 public static void initializeAccrualBill(DynamicObject accrual,Long contractId,Long accrualPlanId) {
		 ContractAccrualBussinessProcessor contractAccrual = new ContractAccrualBussinessProcessor();
		 contractAccrual.initializeAccrualBillData(accrual, contractId, accrualPlanId);
	 }
	 
	 
	/**
	 * A srctype of 0 disables only when the source contract's total amount equals its requested
	 * amount. Any other srctype disables unconditionally. Nothing happens when no contract accrual
	 * references the contract's fxyz_srcbillid.
	 */
	public static void disenableNotWrittenOffAccrualBill(DynamicObject contract, Integer srctype){
		DynamicObject contractAccrual = QueryServiceHelper.queryOne("fxyz_contractaccrual","id", new QFilter[] {new QFilter("fxyz_relatedcontract.fxyz_srcbillid","=",contract.getString("fxyz_srcbillid"))});
 
			if(contractAccrual != null){
				// The id-only query result cannot carry entries, so the full accrual bill is
				// loaded to edit its fxyz_subconaccrual rows.
				contractAccrual = BusinessDataServiceHelper.loadSingle(contractAccrual.getLong("id"),"fxyz_contractaccrual");
				DynamicObjectCollection subConAccruals = contractAccrual.getDynamicObjectCollection("fxyz_subconaccrual");
				// Amounts for the check are read from the stored fxyz_conventionalcontract with
				// the contract's source bill id, not from the object passed in.
				DynamicObject contractBill = BusinessDataServiceHelper.loadSingle(contract.getLong("fxyz_srcbillid"),"fxyz_conventionalcontract");
				if(srctype == 0){
					BigDecimal totalamount = contractBill.getBigDecimal("fxyz_totalamount");
					BigDecimal requestedamount = contractBill.getBigDecimal("fxyz_requestedamount");
					BigDecimal fxyzSettlementAdjustment = contract.getBigDecimal("fxyz_settlementadjustment");
					// compareTo ignores scale, so a total of 100.00 and a requested amount of 100
					// count as equal and trigger the disable.
					if(totalamount.compareTo(requestedamount) == 0){
						updateusagestatus(contractAccrual,subConAccruals);
					}  
				}else{
					updateusagestatus(contractAccrual,subConAccruals);
				}
			}
	}
	
	/**
	 * Only rows with write-off status "A" are set to usage status "0" and have their accrual ids
	 * collected. The set keeps one id when several rows point to the same accrual. The parent is
	 * saved first, then disenableaccr runs on the collected ids, even when there are none.
	 */
	private static void updateusagestatus(DynamicObject contractAccrual,DynamicObjectCollection subConAccruals){
		Set<Long> accrualId = new HashSet<>();
		for(DynamicObject subConAccrual : subConAccruals){
			if("A".equals(subConAccrual.getString("fxyz_writeoffstatus"))){
				accrualId.add(subConAccrual.getDynamicObject("fxyz_accrual").getLong("id"));
				subConAccrual.set("fxyz_usagestatus", "0");
			}
		}
		// The edited rows are set back on the parent before the update so the save covers the
		// changed usage statuses.
		contractAccrual.set("fxyz_subconaccrual", subConAccruals);
		SaveServiceHelper.update(new DynamicObject[] {contractAccrual});
		OperateOption disableOption = OperateOption.create();
		OperationServiceHelper.executeOperate("disenableaccr", "fxyz_accrual", accrualId.toArray(), disableOption);
	}

 
}
