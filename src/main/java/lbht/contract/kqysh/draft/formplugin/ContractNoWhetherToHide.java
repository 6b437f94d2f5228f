/*
 * Hides or checks form fields based on the payment type code of each detail row. After data is
 * bound, a row with type "07" hides the contract number field, and a row with type "06" or "08"
 * hides the before-conversion field. When the contract number changes, the chosen contract is
 * looked up by its contract number and checked once per detail row. If the contract already has a
 * nonzero paid or returned amount for that row's type, a tip is shown and the contract number is
 * cleared. The copy flag decides which paid amount counts for type "06".
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractNoWhetherToHide extends AbstractBillPlugIn {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);		
		//按付款类型隐藏字段
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
		// One matching row is enough to hide a field. Nothing here makes a field visible again,
		// and an empty detail, or a row without a payment type, hides nothing.
		for (DynamicObject entry : entryentity) {
			DynamicObject paymenttype = entry.getDynamicObject("fxyz_paymenttype");
			// A row without a payment type gets an empty code, so the equals checks below cannot
			// throw and match no case.
			String number = paymenttype == null ? "" : paymenttype.getString("number");
			if (number.equals("07")) {
				this.getView().setVisible(false, "fxyz_contractnum");
			}	
			if (number.equals("06") || number.equals("08")) {
				this.getView().setVisible(false, "fxyz_beforeconversion");
			}	
		}
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//合同编号改变事件
		String name = e.getProperty().getName();
		// Only a change to the contract number field runs the checks; changes to any other field
		// do nothing here.
		if(StringUtils.equals(name, "fxyz_contractnum")) {
			//获取单据数据包
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			//获取复制标识
			boolean iscopybill = dataEntity.getBoolean("fxyz_iscopybill");
			//获取选择的合同
			DynamicObject contractnum = dataEntity.getDynamicObject("fxyz_contractnum");
			// When the field has just been cleared, the value is null and nothing is checked or
			// refreshed.
			if (contractnum!=null) {
				String contractno = contractnum.getString("fxyz_contractno");
				//明细
				DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
				// The same contract number is looked up again for every row, because each row's
				// own payment type decides which of the contract's entries are checked.
				for (DynamicObject entryentity : entryentitys) {
					//获取付款类型代码
					DynamicObject paymenttype = entryentity.getDynamicObject("fxyz_paymenttype");
					String number = paymenttype == null ? "" : paymenttype.getString("number");
					
					//根据合同编号查找对应单据
					DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", "fxyz_contractno,fxyz_qualitystaentry,fxyz_pick,fxyz_performanceamount,fxyz_transferinamount,fxyz_returnedamount",
							new QFilter[] {new QFilter("fxyz_contractno", "=", contractno)});
					// If no contract has this number, the row is skipped, but the view is still
					// refreshed below.
					if(conventionalcontract!=null) {
						//获取履约保证金信息
						DynamicObjectCollection qualitystaentry = conventionalcontract.getDynamicObjectCollection("fxyz_qualitystaentry");
						//获取押金信息
						DynamicObjectCollection pick = conventionalcontract.getDynamicObjectCollection("fxyz_pick");
						// Performance deposit entries are checked only for rows of type "06"; a
						// contract with no such entries passes.
						if (qualitystaentry.size()!=0 && number.equals("06")) {
							for (DynamicObject dynamicObject : qualitystaentry) {	
								//获取履约保证金支付金额
								BigDecimal performanceamount = dynamicObject.getBigDecimal("fxyz_performanceamount");
								//获取投标保证金支付金额
								BigDecimal transferinamount = dynamicObject.getBigDecimal("fxyz_transferinamount");
								//判断已支付金额是否为0
								if (performanceamount.compareTo(BigDecimal.ZERO) != 0 && !iscopybill) {
									// When the bill is not a copy, a nonzero performance amount in
									// any entry rejects the contract. Each entry is checked, so
									// the tip can appear more than once.
									this.getView().showTipNotification("该合同已经支付过履约保证金，不可再次操作");
									// Clearing the field rejects the selection, but the loops
									// still go on through the remaining entries and rows.
									this.getModel().setValue("fxyz_contractnum", null);
								}
								// When the bill is a copy, the transfer-in amount is checked
								// instead of the performance amount.
								if (transferinamount.compareTo(BigDecimal.ZERO) != 0 && iscopybill) {
									this.getView().showTipNotification("该合同已经支付过投标保证金，不可再次操作");
									this.getModel().setValue("fxyz_contractnum", null);
								}
							}
						}
						// Deposit entries are checked only for rows of type "08"; any entry with a
						// nonzero returned amount rejects the contract.
						if (pick.size()!=0 && number.equals("08")) {
							for (DynamicObject dynamicObject : pick) {	
								//获取已退回金额
								BigDecimal returnedamount = dynamicObject.getBigDecimal("fxyz_returnedamount");
								//判断已退回金额是否为0
								if (returnedamount.compareTo(BigDecimal.ZERO) != 0) {
									this.getView().showTipNotification("该合同押金已收回，不可再次操作");
									this.getModel().setValue("fxyz_contractnum", null);
								}
							}
						}
						
					}
					//刷新合同编号
					this.getView().updateView("fxyz_contractnum");
				}
			}
		}
	}
}
