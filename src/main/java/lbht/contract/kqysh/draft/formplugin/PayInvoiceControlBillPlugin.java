/*
 * Tax-rate handling driven by the invoice-way field. When it becomes "0" on a bill with source
 * type "1", the bill switches to zero tax. The header totals are copied into their tax-free fields
 * with tax 0. Each entry row gets the tax rate numbered "0", its net amounts are set equal to its
 * gross amounts, and its tax-rate cell is locked. When it becomes "1", the tax-rate cells are
 * unlocked on every row. Any other value or field does nothing.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayInvoiceControlBillPlugin extends AbstractBillPlugIn {

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "fxyz_invoiceway"://少/无票
                //单据数据
                DynamicObject dataEntity = getModel().getDataEntity(true);
                //索源类型
                String pushType = dataEntity.getString("fxyz_combofield");
                // 开票方式新值
                String newValue = (String)e.getChangeSet()[0].getNewValue();
                //分录
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
                // Both conditions are needed: invoice way "0" applies the zero-tax values only to
                // bills with source type "1".
                if ("0".equals(newValue)&&"1".equals(pushType)){
                    //税率
                    DynamicObject taxrate = BusinessDataServiceHelper.loadSingle("bd_taxrate", new QFilter[]{new QFilter("number", "=", "0")});
                    /** 表头数据 */
                    //申请总金额 = 付款合计1
                    this.getModel().setValue("fxyz_requestedamount",dataEntity.getBigDecimal("fxyz_totalamount"));
                    //税额 =0
                    this.getModel().setValue("fxyz_taxamount",BigDecimal.ZERO);
                    //扣款合计 = 扣款合计2
                    this.getModel().setValue("fxyz_deduction",dataEntity.getBigDecimal("fxyz_deductions"));
                    //含税扣款合计 = 扣款合计3
                    this.getModel().setValue("fxyz_sumtaxdeduction",dataEntity.getBigDecimal("fxyz_sumtaxdeductiontax"));
                    //应付金额 = 合计4
                    this.getModel().setValue("fxyz_amountpayable",dataEntity.getBigDecimal("fxyz_amountpayables"));

                    /** 分录数据 */
                    for (DynamicObject dynamicObject : entryentity) {
                        // Row indexes are `seq` minus 1, because `seq` starts at 1.
                        int seq = dynamicObject.getInt("seq");
                        //税率 = 编码为0的税率
                        this.getModel().setValue("fxyz_taxrate",taxrate,seq-1);
                        //申请金额 =不含税申请金额第一部分1
                        this.getModel().setValue("fxyz_reqamountunrax",dynamicObject.getBigDecimal("fxyz_reqamount"),seq-1);
                        //税额 = 0
                        this.getModel().setValue("fxyz_taxamounts",BigDecimal.ZERO,seq-1);
                        //扣款金额 = 不含税扣款一2
                        this.getModel().setValue("fxyz_deductionamountunrax",dynamicObject.getBigDecimal("fxyz_deductionamount"),seq-1);
                        //含税扣款合计 = 含税扣款2
                        this.getModel().setValue("fxyz_taxdeduction",dynamicObject.getBigDecimal("fxyz_taxdeductiontax"),seq-1);
                        //不含税应付金额 = 不含税应付金额第一部分3
                        this.getModel().setValue("fxyz_amountpayableaunrax",dynamicObject.getBigDecimal("fxyz_amountpayablea"),seq-1);
                        // The rate is locked so it stays at zero while the invoice way is "0".
                        this.getView().setEnable(false,seq-1,"fxyz_taxrate");
                    }
                    // Each changed grid and header field is refreshed so the written values are
                    // shown.
                    this.getView().updateView("fxyz_entryentity");
                    this.getView().updateView("fxyz_requestedamount");
                    this.getView().updateView("fxyz_taxamount");
                    this.getView().updateView("fxyz_deduction");
                    this.getView().updateView("fxyz_sumtaxdeduction");
                    this.getView().updateView("fxyz_amountpayable");
                }
                // Switching back to "1" only unlocks the rate cells. Amounts and the rate stay as
                // last set until edited.
                if ("1".equals(newValue)){
                    for (DynamicObject dynamicObject : entryentity) {
                        int seq = dynamicObject.getInt("seq");
                        this.getView().setEnable(true,seq-1,"fxyz_taxrate");
                    }
                    this.getView().updateView("fxyz_entryentity");
                }
                break;
            default:
                break;
        }
    }
}
