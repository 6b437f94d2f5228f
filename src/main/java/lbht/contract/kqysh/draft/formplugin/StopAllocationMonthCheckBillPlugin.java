/*
 * Stops a positive settlement adjustment from being apportioned to a past year. When the
 * apportionment month changes, the chosen year is compared with the current year. If the chosen
 * year is earlier and the adjustment is above zero, a tip is shown and the month is cleared.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class StopAllocationMonthCheckBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Clearing the field below fires this handler again; the null value read here then fails
        // the guard, which ends the repetition.
        Object apportmonth = this.getModel().getValue("fxyz_apportmonth");

        if (StringUtils.equals("fxyz_apportmonth", e.getProperty().getName())&&apportmonth!=null) {

            // The new value is taken from the first change in the change set and is treated as a
            // Date.
            Date newValue = (Date) e.getChangeSet()[0].getNewValue();

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            BigDecimal settlementadjustment = dataEntity.getBigDecimal("fxyz_settlementadjustment");
            // Zero or negative adjustments skip the check, so any month is allowed for them.
            if(settlementadjustment.compareTo(BigDecimal.ZERO)>0) {
                // Only the calendar year is compared, so a month earlier in the current year is
                // still accepted, while any month of an earlier year is rejected.
                Calendar calendar = Calendar.getInstance();
                int nowYear = calendar.get(Calendar.YEAR);

                calendar.setTime(newValue);
                int apportYear = calendar.get(Calendar.YEAR);

                if (apportYear < nowYear) {
                    this.getView().showTipNotification("本次结算调整金额增加时，不允许分摊到历史年份请重新选择");
                    this.getModel().setValue("fxyz_apportmonth", null);
                }
            }
        }
    }
}
