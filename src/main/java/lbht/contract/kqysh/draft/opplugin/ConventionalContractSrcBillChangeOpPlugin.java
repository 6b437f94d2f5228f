/*
 * Registers only ConventionalContractSrcBillChangeOpValidator for validation, without calling
 * super.onAddValidators.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

import lbht.change.operateplugin.SrcBillBizChangeOp;

/**
 * 源单据变更操作插件
 */
public class ConventionalContractSrcBillChangeOpPlugin extends SrcBillBizChangeOp{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ConventionalContractSrcBillChangeOpValidator());
	}

}
