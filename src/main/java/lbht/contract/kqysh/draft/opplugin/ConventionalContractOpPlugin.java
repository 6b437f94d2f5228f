/*
 * Registers ConventionalContractOptValidator for this operation and, after an audit transaction,
 * closes the source expense application bill of each newly audited contract. The close happens
 * only for contracts that are not change contracts, whose category is "A" and whose source bill
 * (looked up by fxyz_sourcebillid) has kq_issinglesupplier equal to "1". It runs the separate
 * "closebill" operation on er_dailyapplybill for each such bill.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 合同操作校验，审核后关闭唯一总价的费用申请单
 */
public class ConventionalContractOpPlugin extends AbstractOperationServicePlugIn {
	public static Log logger = LogFactory.getLog(ConventionalContractOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("fxyz_party");//相对方信息(分录)
		e.getFieldKeys().add("fxyz_side");//角色

		e.getFieldKeys().add("fxyz_sourcebillid");
		e.getFieldKeys().add("fxyz_changecontract");
		e.getFieldKeys().add("fxyz_contacttype");
		e.getFieldKeys().add("fxyz_types");
		e.getFieldKeys().add("fxyz_issample");
		e.getFieldKeys().add("fxyz_template");
		e.getFieldKeys().add("fxyz_contractname");

	}


	
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		final ConventionalContractOptValidator validator = new ConventionalContractOptValidator();		
		e.addValidator(validator);
	}
	
	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // This runs after the audit transaction, so the closing operation is separate from the
        // audit itself.
        if("audit".equals(e.getOperationKey())) {
            if(e.getDataEntities()!=null) {
                DynamicObject[] bills = e.getDataEntities();
                for (int i = 0; i < bills.length; i++) {
                	DynamicObject bill = bills[i];
					String contacttype = bill.getString("fxyz_contacttype");//合同分类
					logger.info("星河合同云:开始关闭费用申请单验证---合同分类:" + contacttype);
                    if (!bill.getBoolean("fxyz_changecontract")&& "A".equals(contacttype)) {
                    	// Returns null when no expense application has the source id, for example
                    	// a contract not pushed from one, which the next check skips.
                    	DynamicObject dailyApplyBill = QueryServiceHelper.queryOne("er_dailyapplybill", "id,billno,kq_issinglesupplier", new QFilter[]{
								new QFilter("id","=",bill.getLong("fxyz_sourcebillid"))
						});
                    	if (dailyApplyBill != null) {
							logger.info("星河合同云:开始关闭费用申请单验证---是否唯一总价:" + dailyApplyBill.getString("kq_issinglesupplier"));
							if ("1".equals(dailyApplyBill.getString("kq_issinglesupplier"))) {//唯一总价
								OperateOption operateOption = OperateOption.create();
								// The returned result is not inspected, so a failed close leaves
								// the contract audited and the expense application open.
								OperationServiceHelper.executeOperate("closebill","er_dailyapplybill", new Object[]{dailyApplyBill.get("id")}, operateOption);
							}
						}
					}
                }
            }
        }
    }

}
