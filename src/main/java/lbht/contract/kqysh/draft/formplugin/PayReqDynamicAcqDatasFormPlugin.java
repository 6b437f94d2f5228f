/*
 * Shows four amounts from the conventional contract that matches the selected contract's number:
 * total amount, sum paid, unpaid amount and deduction. They go into fxyz_dynamicamount,
 * fxyz_accpaid, fxyz_accunpaid and fxyz_accdeduction. afterLoadData fills them when a bill is
 * opened, writing straight onto the data entity. propertyChanged refills them when
 * fxyz_contractnum changes, going through the model and then refreshing the four controls. Both
 * paths write zero to all four when no contract is selected.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayReqDynamicAcqDatasFormPlugin extends AbstractBillPlugIn {

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject contractnum = dataEntity.getDynamicObject("fxyz_contractnum");
		if (contractnum != null) {
			// 根据合同编号
			String contractno = contractnum.getString("fxyz_contractno");
			QFilter q1 = new QFilter("fxyz_contractno", "=", contractno);
			// Only the four amount fields are loaded. If no contract carries this number, nothing
			// is written and the four fields keep whatever values the bill already had.
			DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract",
					"fxyz_totalamount,fxyz_sumamountpaid,fxyz_unpaidamount,fxyz_deduction",
					new QFilter[] { q1 });
			if (conventionalcontract != null) {
				dataEntity.set("fxyz_dynamicamount", conventionalcontract.getBigDecimal("fxyz_totalamount"));
				dataEntity.set("fxyz_accpaid", conventionalcontract.getBigDecimal("fxyz_sumamountpaid"));
				dataEntity.set("fxyz_accunpaid", conventionalcontract.getBigDecimal("fxyz_unpaidamount"));
				dataEntity.set("fxyz_accdeduction", conventionalcontract.getBigDecimal("fxyz_deduction"));
			}
		} else {
			// With no contract the amounts are shown as zero, not left empty.
			dataEntity.set("fxyz_dynamicamount", BigDecimal.ZERO);
			dataEntity.set("fxyz_accpaid", BigDecimal.ZERO);
			dataEntity.set("fxyz_accunpaid", BigDecimal.ZERO);
			dataEntity.set("fxyz_accdeduction", BigDecimal.ZERO);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("fxyz_contractnum".equals(name)) {
			// Only the first entry of the change set is read.
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValue != null) {
				// 根据合同编号
				String contractno = newValue.getString("fxyz_contractno");
				QFilter q1 = new QFilter("fxyz_contractno", "=", contractno);
				// Same lookup as in afterLoadData, so the amounts shown after a change match those
				// shown on reopening the bill.
				DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract",
						"fxyz_totalamount,fxyz_sumamountpaid,fxyz_unpaidamount,fxyz_deduction",
						new QFilter[] { q1 });
				if (conventionalcontract != null) {
					//根据合同获取 动态额、已付金额、未付金额、扣减保证金
					this.getModel().setValue("fxyz_dynamicamount", conventionalcontract.getBigDecimal("fxyz_totalamount"));
					this.getModel().setValue("fxyz_accpaid", conventionalcontract.getBigDecimal("fxyz_sumamountpaid"));
					this.getModel().setValue("fxyz_accunpaid", conventionalcontract.getBigDecimal("fxyz_unpaidamount"));
					this.getModel().setValue("fxyz_accdeduction", conventionalcontract.getBigDecimal("fxyz_deduction"));
				}
			} else {
				// Clearing the contract resets all four amounts to zero.
				this.getModel().setValue("fxyz_dynamicamount", BigDecimal.ZERO);
				this.getModel().setValue("fxyz_accpaid", BigDecimal.ZERO);
				this.getModel().setValue("fxyz_accunpaid", BigDecimal.ZERO);
				this.getModel().setValue("fxyz_accdeduction", BigDecimal.ZERO);
			}
			// The controls are refreshed whether the values came from a contract, were zeroed, or
			// were left as they were because no contract matched.
			this.getView().updateView("fxyz_dynamicamount");
			this.getView().updateView("fxyz_accpaid");
			this.getView().updateView("fxyz_accunpaid");
			this.getView().updateView("fxyz_accdeduction");
		}
	}
}
