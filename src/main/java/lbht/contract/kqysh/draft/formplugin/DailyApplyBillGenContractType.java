/*
 * Conversion plugin that only stamps the bill type on each generated target bill. After conversion
 * it loads the bos_billtype named by the contracttype option variable and sets it as
 * fxyz_billtype, leaving the other mapped fields as the conversion produced them.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DailyApplyBillGenContractType extends AbstractConvertPlugIn{

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		String contracttypeid = this.getOption().getVariableValue("contracttype");
		// Loaded once before the loop, since every target in the batch gets the same type.
		DynamicObject contracttype = BusinessDataServiceHelper.loadSingle(contracttypeid,"bos_billtype");
		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject dataEntity = billDataEntity.getDataEntity();
			dataEntity.set("fxyz_billtype", contracttype);
		}
	}

}
