/*
 * Stops an allocation month later than the current calendar month when fxyz_combofield is "1".
 * When the allocation month changes to such a month, it shows a tip and clears the month on the
 * changed row. Other push types, and an empty month, pass unchecked.
 */
package lbht.contract.kqysh.draft.formplugin;

import com.alibaba.druid.util.StringUtils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class PaymentAllocationMonthControlBillPlugin extends AbstractBillPlugIn {

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Date apportimonth = (Date) this.getModel().getValue("fxyz_apportimonth");
        if(StringUtils.equals("fxyz_apportimonth", name) && apportimonth !=null ) {
        	String pushType = (String) this.getModel().getValue("fxyz_combofield");
        	if ("1".equals(pushType) ) {
        		// The row index comes from the change, so the clear below hits the row that was
        		// edited.
        		int row = e.getChangeSet()[0].getRowIndex();
        		Date newValue = (Date) e.getChangeSet()[0].getNewValue();
        		//根据当前时间获取年月比较
    			Calendar calendar = Calendar.getInstance();
    			int nowYear = calendar.get(Calendar.YEAR);
    			// Calendar.MONTH counts from zero, so one is added to get 1 to 12.
    			int nowMonth = calendar.get(Calendar.MONTH) + 1;

    			calendar.setTime(newValue);
    			int newYear = calendar.get(Calendar.YEAR);
        		// The year is compared first and the month only when the years are equal. With the
        		// current month being 5 of year Y: any month of Y+1 is rejected by year, month 6
        		// of Y is rejected by month, and month 12 of Y-1 passes.
        		if(newYear > nowYear) {
        			// 提示
        			this.getView().showTipNotification("分摊月份不能大于当前月份");
        			// The tip only informs the user; writing null is what undoes the invalid
        			// entry.
        			this.getModel().setValue("fxyz_apportimonth", null,row); 
        		}else if (newYear == nowYear) {
        			int newMonth = calendar.get(Calendar.MONTH) + 1;
        			if(newMonth > nowMonth) {
        				// 提示
            			this.getView().showTipNotification("分摊月份不能大于当前月份");
            			this.getModel().setValue("fxyz_apportimonth", null,row); 
            		}
        		}
        	}
        }
   
    }
}
