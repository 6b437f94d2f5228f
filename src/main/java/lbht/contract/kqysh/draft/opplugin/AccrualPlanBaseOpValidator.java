/*
 * Validates accrual plans before they are saved, reporting errors per entity. For each plan it
 * checks three things in order. First, the validity start date must not be more than one day in
 * the past. Second, no other unexpired plan of the same contract type may share any of its
 * business types. Third, when the accrual method is balancePercentage, the plan must have detail
 * rows whose rates add up to exactly 100. A duplicate business type or an empty detail table ends
 * the checks for that plan through continue. The start-date error does not end them.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提方案校验
 */
public class AccrualPlanBaseOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (dataEntities==null|| dataEntities.length==0)
            return;
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            Date genDate = bill.getDate("createtime");
            Date lifeSpanStart = bill.getDate("fxyz_lifespan_start");
            if (getCurrentDayOfMonth(genDate)>25){

            }
            // getCurrentYesterday returns this moment minus one day. If it is 10:00 now, a start
            // date of today at 00:00 passes, while yesterday at 00:00 fails.
            if (lifeSpanStart.before(getCurrentYesterday())){
                addMessage(data, ResManager.loadKDString("方案有效期的开始日期不能早于当前时间!", "AccrualPlanBaseOpValidator_0", "lbht-kqysh-operate"), ErrorLevel.Error);
            }
            DynamicObjectCollection businessTypeNews= bill.getDynamicObjectCollection("fxyz_businesstype");
            Set<Long> businessTypeIdNews = new HashSet<>();
            // Business type is a multi-select base data field, so each row's fbasedataid holds one
            // selected type whose id is collected here.
            for (DynamicObject businessTypeNew : businessTypeNews) {
                businessTypeIdNews.add(businessTypeNew.getDynamicObject("fbasedataid").getLong("id"));
            }
            // The match must meet all four filters: a different plan id, the same contract type,
            // at least one shared business type id, and an end date that is now or later. Plans
            // that have already ended never count as duplicates.
            Boolean isHave = QueryServiceHelper.exists("fxyz_accrualplan", new QFilter[]{
                    new QFilter("id", "!=", bill.getLong("id")),
                    new QFilter("fxyz_contacttype", "=", bill.getString("fxyz_contacttype")),
                    new QFilter("fxyz_businesstype.fbasedataid.id", "in", businessTypeIdNews),
                    new QFilter("fxyz_lifespan_end", ">=", new Date()),
            });
            String tip="";
            // Contract type "A" is reported as a total-price contract. Any other value is reported
            // as a unit-price contract.
            if ("A".equals(bill.getString("fxyz_contacttype"))){
                tip="总价合同";
            }else{
                tip="单价合同";
            }
            if (isHave){
                addMessage(data, ResManager.loadKDString("当前"+tip+"的计提方案数据存在已录入的业务类型，请检查已有数据!", "AccrualPlanBaseOpValidator_0", "lbht-kqysh-operate"), ErrorLevel.Error);
                continue;
            }
            if ("balancePercentage".equals(bill.getString("fxyz_accrualmethod"))){
                DynamicObjectCollection accrualPlanEntry= bill.getDynamicObjectCollection("fxyz_accrualplanentry");
                if (accrualPlanEntry.size()==0){
                    addMessage(data, ResManager.loadKDString("请录入计提方案明细数据!", "AccrualPlanBaseOpValidator_1", "lbht-kqysh-operate"), ErrorLevel.Error);
                    continue;
                }
                BigDecimal allAccrualrate= BigDecimal.ZERO;
                BigDecimal oneHundred= new BigDecimal(100);
                for (DynamicObject accrualPlan : accrualPlanEntry) {
                    allAccrualrate=allAccrualrate.add(accrualPlan.getBigDecimal("fxyz_accrualrate"));
                }
                // Rates are stored as percentages. compareTo ignores scale, so 40 + 60.00 = 100.00
                // passes, while 40 + 59.5 = 99.5 is rejected.
                if (allAccrualrate.compareTo(oneHundred)!=0){
                    addMessage(data, ResManager.loadKDString("计提方案明细:计提比率之和，必须等于1!", "AccrualPlanBaseOpValidator_2", "lbht-kqysh-operate"), ErrorLevel.Error);
                    continue;
                }
            }

        }
    }

    /**
     * 返回日期是所在月中的第几天
     * @param date
     * @return
     */
    private int getCurrentDayOfMonth(Date date) {
        // The calendar uses the default time zone, so the result is a day from 1 to 31 in that
        // zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取当前时间前一天的同一时刻
     * @return
     */
    private Date getCurrentYesterday() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_MONTH,-1);
        return c.getTime();
    }

}
