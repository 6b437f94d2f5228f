/*
 * Validates the "bizchange" operation against the change model for this entity type; other
 * operation keys add no messages. With no enabled change model, one error goes on the first bill
 * and nothing else is checked. Otherwise each bill's stored status fields are read again and
 * checked in this order: audited status, file status, change status, existing active change
 * records in the model's change bill, and the model's data range. A failure skips that bill's
 * remaining checks.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import lbht.change.common.BizChangeStatusEnum;
import lbht.change.util.ChangeModelHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 源单据变更操作校验
 */
public class ConventionalContractSrcBillChangeOpValidator extends AbstractValidator{

	@Override
	public void validate() {
		final String operateKey = this.getOperateKey();
		switch(operateKey) {
			case "bizchange":
				if(dataEntities == null || dataEntities.length ==0)return;
				//获取变更模型
				final DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(this.getEntityKey());
				if(changeModel==null) {
					// Only the first selected bill gets the message, though it applies to all of
					// them.
					this.addMessage(dataEntities[0],ResManager.loadKDString("当前单据没有启用的变更模型，请联系开发服务人员维护变更模型数据。","SrcBillBizChangeOpValidator_2","lbht-change-changemodel",new Object[0]),ErrorLevel.Error);
					break;
				}
				//获得变更模式数据范围
				final FilterBuilder filterBuilder = ChangeModelHelper.convertStringToQFilter(changeModel.getString("fxyz_areaconditionjson_tag"),this.getEntityKey());
				for(ExtendedDataEntity data:dataEntities) {
					final DynamicObject bill = data.getDataEntity();
					final Long pk = (Long)bill.getPkValue();
					// Statuses are read from storage by primary key, so the checks use saved
					// values rather than those in the submitted bill.
					final DynamicObject storedBill =  BusinessDataServiceHelper.loadSingle(pk, this.getEntityKey(), "billstatus,fxyz_changestatus,fxyz_filestatus");
					// Only "C" is accepted. A failed check ends the checks for this bill only.
					if(!"C".equals(storedBill.getString("billstatus"))) {
						this.addMessage(data, ResManager.loadKDString("请选择已审核通过的数据进行变更操作。", "SrcBillBizChangeOpValidator_0", "lbht-htbg-changemodel"),ErrorLevel.Error);
						continue;
					}
					if("A".equals(storedBill.getString("fxyz_filestatus"))) {
						this.addMessage(data, ResManager.loadKDString("请选择已归档合同进行变更操作。", "SrcBillBizChangeOpValidator_0", "lbht-htbg-changemodel"),ErrorLevel.Error);
						continue;
					}
					//变更状态为正在变更的数据不能变更
					if(bill.getString("fxyz_changestatus")!=null && BizChangeStatusEnum.CHANGING.getValue().equals(storedBill.getString("fxyz_changestatus"))) {
						this.addMessage(data, ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "SrcBillBizChangeOpValidator_1", "lbht-htbg-changemodel"),ErrorLevel.Error);
						continue;
					}
					//判定变更表中该单据是否被正在变更，如果存在变更中的则不允许再次变更
					final QFilter[] qFilterChanging = new QFilter[] {
							new QFilter("fxyz_validstatus",QCP.equals,"A"),
							new QFilter("fxyz_sourcebillid",QCP.equals,pk),
							new QFilter("fxyz_changestatus",QCP.not_equals,"D")
					};
					// The entity name queried is the primary key of the change model's fxyz_xbill
					// reference.
					if(QueryServiceHelper.exists(changeModel.getDynamicObject("fxyz_xbill").getPkValue().toString(),qFilterChanging)) {
						this.addMessage(data, ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "SrcBillBizChangeOpValidator_2", "lbht-htbg-changemodel"),ErrorLevel.Error);
						continue;
					}
					// Without a data range, any bill that passed the earlier checks is accepted.
					if(filterBuilder!=null) {
						final QFilter[] qFilter = new QFilter[] {
								filterBuilder.getQFilter(),
								new QFilter("id",QCP.equals,pk)
						};
						// Combining the range filter with id = pk asks whether this bill itself
						// falls inside the range.
						if(!QueryServiceHelper.exists(bill.getDataEntityType().getName(), qFilter)) {
							String errorInfo = ResManager.loadKDString("不符合变更条件，请检查变更模型的【数据范围】设置。", "SrcBillBizChangeOpValidator_3", "lbht-htbg-changemodel");
							final ILocaleString areaContionDesc = changeModel.getLocaleString("fxyz_mul_areaconditiondesc");
							// A non-empty range description from the model replaces the default
							// message text.
							if(areaContionDesc!=null && StringUtils.isNotEmpty(areaContionDesc.toString())) {
								errorInfo = areaContionDesc.toString();
							}
							this.addMessage(data,errorInfo,ErrorLevel.Error);
						}
					}
				}
			break;
		}
	}
}
