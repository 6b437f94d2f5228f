/*
 * Operation plug-in for contract cancel bills that makes the platform load the two source-link
 * fields with each bill.
 */
package lbht.basic.business.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 合同作废单操作插件基类：加载源合同的链接字段（fxyz_srcbillid、fxyz_srcbillentity），
 * 审核后的回写由子类完成。
 */
public class ContractCancelOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The platform loads only the asked-for fields, so these keys must be added here.
        e.getFieldKeys().add("fxyz_srcbillid");
        e.getFieldKeys().add("fxyz_srcbillentity");
    }
}
