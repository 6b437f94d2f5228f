/*
 * Asks the budget control service for balances and decides, per budget account name, whether the
 * budget is exceeded. The JSON reply is parsed, and only periods whose name contains the current
 * year are kept. Balances are grouped by account name, then month, then balance, each balance
 * mapped to its overrun flag. For each name, the highest month is taken and the smallest balance
 * in that month decides. A name maps to true only when overrun is not allowed and that balance is
 * at most -0.01.
 */
package lbht.contract.kqysh.draft.business;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BudgetIsBeyondHelper {

    private static final Log logger = LogFactory.getLog(BudgetIsBeyondHelper.class);

    public static Map<String,Boolean> isbeyond(String paras,String id){
        HashMap<String,Boolean> endMap = new HashMap<>();
        // <预算项目名称,<月份<预算余额,isbeyond >>
        HashMap<String,HashMap<Integer, HashMap<BigDecimal,Boolean>>> budgetBalances =new HashMap<>();
        // Calls the eb app's BgControlService.queryBalance with paras and id passed through
        // unchanged; the reply is read as a JSON array text.
        String budgetData = (String)DispatchServiceHelper.invokeBizService("epm","eb","BgControlService","queryBalance",new Object[]{paras,id});
        //解析预算查询的数据
        List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData,JSONObject.class);
        //处理数据集合
        if(budgetDataArray != null && budgetDataArray.size() > 0){
            for (int i = 0; i < budgetDataArray.size(); i++) {
                HashMap<Integer, HashMap<BigDecimal,Boolean>> monthBalances = new HashMap<>();
                HashMap<BigDecimal, Boolean> balanceIsBeyond = new HashMap<>();
                JSONObject budgetDataJson = budgetDataArray.get(i);
                //预算余额
                BigDecimal balance = budgetDataJson.getBigDecimal("balance");
                //预算名称
                Map account =(Map)budgetDataJson.get("Account");
                String name = (String)account.get("name");
                //预算月份
                Map budgetPeriod =(Map)budgetDataJson.get("BudgetPeriod");
                String time = (String)budgetPeriod.get("name");
                //是否能够超预算
                Map setting =(Map)budgetDataJson.get("setting");
                Boolean isbeyond = (Boolean)setting.get("isbeyond");
                //判断预算是否是当前年份
                Calendar calendar = Calendar.getInstance();
                int nowYear = calendar.get(Calendar.YEAR);
                // A period name such as "2024年3月" is kept in 2024 because it contains "2024"; the
                // match is a plain substring test.
                if(time.contains(nowYear+"")){
                    // For "2024年3月" the text between 年 and 月 is "3", giving month 3. A period name
                    // lacking either marker makes indexOf return -1 and the substring or parse
                    // throws.
                    int month = Integer.parseInt(time.substring(time.indexOf("年") + 1, time.indexOf("月")));
                    // Balances are map keys, so two rows with equal BigDecimal values of the same
                    // scale collapse into one, and the later row's flag wins. Values like 1.0 and
                    // 1.00 stay separate keys.
                    if(budgetBalances.containsKey(name)){
                        //同一月份的余额合并到同一集合，便于取最小值
                        budgetBalances.get(name).computeIfAbsent(month, k -> new HashMap<>()).put(balance,isbeyond);
                    }else {
                        // monthBalances and balanceIsBeyond are created fresh on each pass, so only a
                        // name seen for the first time uses them.
                        balanceIsBeyond.put(balance,isbeyond);
                        monthBalances.put(month,balanceIsBeyond);
                        budgetBalances.put(name,monthBalances);
                    }
                }
            }
        }

        Set<String> budgNameData = budgetBalances.keySet();
        for (String budgName : budgNameData) {
            HashMap<Integer, HashMap<BigDecimal, Boolean>> monthBalances = budgetBalances.get(budgName);
            //月份集合
            Set<Integer> months = monthBalances.keySet();
            //1.取最大月份作为现在的预算月份
            Integer max = Collections.max(months);
            //2.取当月，最小预算余额
            HashMap<BigDecimal, Boolean> balanceIsBeyond = monthBalances.get(max);
            Set<BigDecimal> banlances = balanceIsBeyond.keySet();
            // min uses BigDecimal ordering, so the tightest remaining balance of the latest month
            // decides the result.
            BigDecimal banlance = Collections.min(banlances);
            //3.该余额是否能够超预算
            Boolean isbeyond = balanceIsBeyond.get(banlance);
            logger.info("2024.4.25日启用日志输出:预算信息集合："+budgNameData);
            logger.info("2024.4.25日启用日志输出:预算余额为："+banlance+",是否允许超预算："+isbeyond+",最大月份为："+max);
            // When the setting allows overrun, the name is reported as not beyond whatever the
            // balance is.
            if(isbeyond){
                endMap.put(budgName,false);
            }else {
                //不允许超预算
                if(banlance.compareTo(BigDecimal.valueOf(-0.01)) <= 0){
                    endMap.put(budgName,true);
                }else {
                    endMap.put(budgName,false);
                }
            }
        }
        // Empty when the service returns nothing or no period of the current year.
        return endMap;
    }


}
