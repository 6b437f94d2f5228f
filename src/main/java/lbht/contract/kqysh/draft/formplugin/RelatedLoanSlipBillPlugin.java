/*
 * Form plugin that spreads a bill's payable amount across its loan write-off rows in row order.
 * The spread is rerun when the payable amount changes or a write-off row is added or deleted. Each
 * row's written-off amount is capped by its loan balance before this payment, and whatever is left
 * passes on to the next row.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 关联借款单-表单插件-借支冲销金额计算
 */
public class RelatedLoanSlipBillPlugin extends AbstractFormPlugin {


//    修改单据头的应付金额
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (StringUtils.equals("fxyz_amountpayables",e.getProperty().getName())){
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                BigDecimal amountPayables = (BigDecimal)e.getChangeSet()[0].getNewValue();
                offsetAllocation(dataEntity,amountPayables);
        }
    }

//    删除分录行
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (StringUtils.equals("fxyz_loanreversalentry",e.getEntryProp().getName())){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // After a row is added or deleted, the payable amount currently on the header is
            // spread over the rows again.
            BigDecimal amountPayables = dataEntity.getBigDecimal("fxyz_amountpayables");
            offsetAllocation(dataEntity,amountPayables);
        }
    }

//    新增分录行
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (StringUtils.equals("fxyz_loanreversalentry",e.getEntryProp().getName())){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            BigDecimal amountPayables = dataEntity.getBigDecimal("fxyz_amountpayables");
            offsetAllocation(dataEntity,amountPayables);
        }
    }
    /**
     * 借支冲销明细金额分配计算
     */
    private void offsetAllocation(DynamicObject dataEntity,BigDecimal amountPayables){
//        如果应付金额大于借支金额,取借支金额,余额0
//        如果应付金额小于借支金额,取应付金额,余额=借支金额-应付金额
        DynamicObjectCollection loanreversalentrys = dataEntity.getDynamicObjectCollection("fxyz_loanreversalentry");
//            重复利用应付金额变量记录剩余待分配金额
        for(DynamicObject loanreversalentry:loanreversalentrys){
            // Worked example: a payable of 150 over balances of 100 and 80. Row one takes 100 and
            // is left with 0, leaving 50 to spread; row two takes 50 and is left with 30. Rows
            // after the amount runs out take 0 and keep their whole balance.
            if (amountPayables.compareTo(loanreversalentry.getBigDecimal("fxyz_beforecurrloan")) >= 0){
                loanreversalentry.set("fxyz_aftercurrloan", BigDecimal.ZERO);
                loanreversalentry.set("fxyz_accloanamount",loanreversalentry.getBigDecimal("fxyz_beforecurrloan"));
//                重新赋值
                amountPayables = amountPayables.subtract(loanreversalentry.getBigDecimal("fxyz_beforecurrloan"));
            }else if (amountPayables.compareTo(loanreversalentry.getBigDecimal("fxyz_beforecurrloan")) < 0){
                loanreversalentry.set("fxyz_aftercurrloan",loanreversalentry.getBigDecimal("fxyz_beforecurrloan").subtract(amountPayables));
                loanreversalentry.set("fxyz_accloanamount",amountPayables);
                amountPayables = BigDecimal.ZERO;
            }
        }
        // The rows are changed in place; the collection is then set back and the grid refreshed so
        // the new amounts are shown.
        dataEntity.set("fxyz_loanreversalentry",loanreversalentrys);
        this.getView().updateView("fxyz_loanreversalentry");
    }

}
