/*
 * Clause-agreement bill plugin. After data binding, it fills the budget batch and
 * allocation-account options through `QueryBudgetHelper`. On edits, it recalculates amounts for
 * the changed entry row: a new tax-inclusive settlement amount gives the tax-exclusive and
 * remaining apportion amounts, and a change of department, account or month recomputes the
 * available budget balance.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import lbht.contract.kqysh.draft.business.QueryBudgetHelper;

/**
 * 条款协议 插件
 */
public class KQYSHTermAgreeBillPlugin extends AbstractBillPlugIn {

    /**
     * 表单(卡片)数据绑定完成后触发的事件。主要用于调整页面元素。
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 动态加载预算批号、分配科目字段下拉选项值
        QueryBudgetHelper.buildBudgetAmountFields(getView(), "fxyz_budgetallocat", "fxyz_allocataccount");
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String filedName = e.getProperty().getName();
        // Only the first change in the set is used, and its row index selects the entry row read
        // below.
        int index = e.getChangeSet()[0].getRowIndex();
        switch (filedName) {
            case "fxyz_settbamounttax":
                // 不含税金额自动计算
                BigDecimal apportamounttax = (BigDecimal) this.getModel().getValue("fxyz_apportamounttax",index);
                BigDecimal apportamountnotax = (BigDecimal) this.getModel().getValue("fxyz_apportamountnotax",index);

                DynamicObject dataEntity =  getModel().getDataEntity(true);
                BigDecimal taxrate = dataEntity.getBigDecimal("fxyz_taxrate");
                BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
                // The tax rate is used as a fraction. For example, 113 with rate 0.13 gives 113 /
                // 1.13 = 100.0000 (4 decimals, half-up).
                BigDecimal settbamount = newValue.divide(new BigDecimal(1).add(taxrate), 4, RoundingMode.HALF_UP);

                this.getModel().setValue("fxyz_settbamount",settbamount);
                // The remaining amounts are the new total minus what is already apportioned. With
                // 113 inclusive and 50 apportioned, 63 remains; the tax-exclusive remainder uses
                // the 100.0000 computed above.
                this.getModel().setValue("fxyz_apportamount",newValue.subtract(apportamounttax));
                this.getModel().setValue("fxyz_apportnoamount",settbamount.subtract(apportamountnotax));
                break;
            // 可用余额计算
            case "fxyz_apportdepart":
            case "fxyz_allocataccount":
            case "fxyz_apportmonth":
                // 查询预算数据，并计算可用余额
                QueryBudgetHelper.buildBudgetAmountField(getView(), index, false);
                break;
            default:
                break;
        }
    }
}
