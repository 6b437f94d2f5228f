/*
 * Validates each bill in the operation and adds Error-level messages. A bill that uses a template
 * (fxyz_issample) and is not a change contract needs an attachment on it whose FNUMBER contains
 * "lbht-upload-". Every bill's counterparty entry (fxyz_entryentity) needs more than one row, at
 * least one party flagged fxyz_isthesubject, and exactly one side numbered XDF_A and one numbered
 * XDF_B.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合同范本附件及相对方信息校验
 */
public class ConventionalContractOptValidator extends AbstractValidator {
	
	@Override
	public void validate() {

		if (dataEntities != null && dataEntities.length != 0) {
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();

				if (bill.getBoolean("fxyz_issample")&&!bill.getBoolean("fxyz_changecontract")){
					// The like pattern with a leading and trailing % matches the marker anywhere
					// in the attachment number; the attachment is tied to the bill through
					// finterid.
					boolean isGenContractText = QueryServiceHelper.exists("bos_attachment",
							new QFilter[]{
									new QFilter("finterid", QCP.equals, bill.getString("id"))
									,new QFilter("FNUMBER", QCP.like, "%lbht-upload-%")
							});
					if (!isGenContractText) {
						this.addMessage(data, ResManager.loadKDString("《基本信息》页签“套用范本”已选择具体的范本文件，但附件列表中无此文件，如需要使用系统范本（即系统模板），请点击{合同正文}菜单重新生成合同正文附件；如不需要使用系统范本，想手动添加线下已编辑好的合同附件，请将《基本信息》页签“套用范本”中选择的信息删除后保存。", "ContractBusinessTemplateOpValidator_0", "lbht-basic-operate-kqysh", new Object[0]), ErrorLevel.Error);
					}
				}

				DynamicObjectCollection partyEntrys = bill.getDynamicObjectCollection("fxyz_entryentity");
				// A single row can never hold both sides, so it fails here with the "please add
				// counterparty" message.
				if (partyEntrys.size()> 1) {
					//校验合同相对方信息是否存在项目对应的核算公司
					Boolean  isthesubject = false;
					Boolean hasPartyA = false;
					Boolean hasPartyB = false;
					int xdfa = 0;
					int xdfb = 0;
					for (DynamicObject  partyEntry:partyEntrys){
						DynamicObject party = partyEntry.getDynamicObject("fxyz_party");
						DynamicObject side = partyEntry.getDynamicObject("fxyz_side");
						if (party.getBoolean("fxyz_isthesubject")){//是否项目对应的核算公司
							isthesubject = true;
						}
						// Side numbers match case-insensitively, so "xdf_a" also counts as party
						// A.
						if ("XDF_A".equalsIgnoreCase(side.getString("number"))) {//甲方
							hasPartyA = true;
							xdfa  ++;
						}
						if ("XDF_B".equalsIgnoreCase(side.getString("number"))) {//乙方
							hasPartyB = true;
							xdfb  ++;
						}
					}
					// This check is independent of the side checks, so one bill can get two
					// counterparty messages.
					if (!isthesubject) {
						this.addMessage(data, ResManager.loadKDString("合同相对方信息不存在项目对应的核算公司，如为宿舍租赁合同，请添加丙方并选择项目对应的核算公司", "ContractBusinessTemplateOpValidator_0", "lbht-basic-operate-kqysh", new Object[0]), ErrorLevel.Error);
					}
					if (hasPartyA && hasPartyB){//需存在甲乙双方数据
						// With two XDF_A rows and one XDF_B row, xdfa is 2 and this message is
						// added.
						if (!(xdfa ==1 && xdfb ==1)){
							this.addMessage(data, ResManager.loadKDString("相对方信息只允许存在唯一甲乙双方数据!", "ContractBusinessTemplateOpValidator_0", "lbht-basic-operate-kqysh", new Object[0]), ErrorLevel.Error);
						}
					}else{
						this.addMessage(data, ResManager.loadKDString("相对方信息需至少存在甲乙双方数据!", "ContractBusinessTemplateOpValidator_0", "lbht-basic-operate-kqysh", new Object[0]), ErrorLevel.Error);
					}
				}else{
					this.addMessage(data, ResManager.loadKDString("请添加相对方信息(需至少存在甲乙双方数据)!", "ContractBusinessTemplateOpValidator_0", "lbht-basic-operate-kqysh", new Object[0]), ErrorLevel.Error);
				}
			}
		}
	}
}
