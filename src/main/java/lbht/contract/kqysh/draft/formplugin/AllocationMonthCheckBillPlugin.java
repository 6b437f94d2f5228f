/*
 * Rejects an allocation month in a calendar year before the current one when the contract change
 * amount is positive: it shows a tip and clears the month.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AllocationMonthCheckBillPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        Object apportmonth = this.getModel().getValue("fxyz_apportmonth");
        // The check runs only for "fxyz_apportmonth" and only while it holds a value, so when the
        // field is cleared below, the value is null and the check is skipped.
        if (StringUtils.equals("fxyz_apportmonth", e.getProperty().getName()) && apportmonth != null) {
            Date newValue = (Date) e.getChangeSet()[0].getNewValue();

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            BigDecimal changeamount = dataEntity.getBigDecimal("fxyz_conchangeamount");
            if (changeamount.compareTo(BigDecimal.ZERO) > 0) {
                Calendar calendar = Calendar.getInstance();
                // Only years are compared. A month in any earlier year fails, while any month of
                // the current year passes, even one already past.
                int nowYear = calendar.get(Calendar.YEAR);

                calendar.setTime(newValue);
                int year = calendar.get(Calendar.YEAR);
                if (year < nowYear) {
                    this.getView().showTipNotification("变更金额增加时，不允许分摊到历史年份请重新选择");

                    this.getModel().setValue("fxyz_apportmonth", null);
                }
            }
        }
    }
}
