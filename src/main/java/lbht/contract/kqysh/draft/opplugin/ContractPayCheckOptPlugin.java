/*
 * Validates payment bills on submit: totals from the payee, loan write-off, budget apportion,
 * expense application and accrual write-off entries must agree, or the operation is cancelled with
 * a message. After the amounts check out, the tax-exclusive rounding gap is added to the last row
 * of the apportion and write-off entries. Push type 1 gets the apportion and expense checks, and
 * types 0 and 1 both get the accrual checks. A bill whose business type has an active accrual plan
 * must also carry write-off rows.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractPayCheckOptPlugin extends AbstractOperationServicePlugIn
{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // Every field key read in the submit checks is listed here so the platform loads it with
        // the bills handed to the operation.
        e.getFieldKeys().add("fxyz_combofield");  //推送类型
        e.getFieldKeys().add("fxyz_entryentity"); //收款方信息分录
        e.getFieldKeys().add("fxyz_reqamount"); //收款方信息分录-按合同申请金额(含税)
        e.getFieldKeys().add("fxyz_reqamountunrax"); //收款方信息分录-按合同申请金额(不含税)
        e.getFieldKeys().add("fxyz_deductionamount"); //收款方信息分录-违约扣款(含税)
        e.getFieldKeys().add("fxyz_deductionamountunrax"); //收款方信息分录-违约扣款(不含税)
        e.getFieldKeys().add("fxyz_accountalentry"); //科目预算分摊分录
        // The seq keys are needed because the last-row adjustments find the final row by comparing
        // seq with the entry count.
        e.getFieldKeys().add("fxyz_accountalentry.seq"); //科目预算分摊分录.seq
        e.getFieldKeys().add("fxyz_apportamounttax"); //科目预算分摊分录-分摊金额(含税)
        e.getFieldKeys().add("fxyz_apportidamount"); //科目预算分摊分录-分摊金额(不含税)
        e.getFieldKeys().add("fxyz_expenseapplicat"); //费用申请分录
        e.getFieldKeys().add("fxyz_amountwritten"); //费用申请分录-本次冲销金额
        e.getFieldKeys().add("fxyz_contractnum"); //所属合同
        e.getFieldKeys().add("fxyz_writeoff"); //冲销信息分录
        e.getFieldKeys().add("fxyz_writeoff.seq"); // 冲销信息分录.seq
        e.getFieldKeys().add("fxyz_reversalamounttax"); // 冲销信息分录-本次冲销金额(含税)
        e.getFieldKeys().add("fxyz_reversalamount"); // 冲销信息分录-本次冲销金额(不含税)
        e.getFieldKeys().add("fxyz_upreversalamtax"); // 冲销信息分录-冲销金额(累计本次，含税)
        e.getFieldKeys().add("fxyz_taxdeductiontax"); //收款方信息分录-税差扣款（含税金额）
        e.getFieldKeys().add("fxyz_taxdeduction");//收款方信息分录-税差扣款
        e.getFieldKeys().add("fxyz_accloanamount");//冲借分录-冲销金额
        e.getFieldKeys().add("fxyz_loanreversalamount"); //收款方信息分录-冲销金额(借款)
        e.getFieldKeys().add("fxyz_biztype"); //业务类型
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only submit is checked; any other operation key passes through untouched.
        if (StringUtils.equals("submit", operationKey))
        {
            DynamicObject[] bills = e.getDataEntities();
            // Each bill is checked on its own, but the cancel flag and message live on the shared
            // event args, so one failing bill stops the submit for the whole batch.
            for (DynamicObject bill : bills) {
                //收款方信息分录金额合计
                ArrayList<BigDecimal> reqAmount = new ArrayList<>();
                ArrayList<BigDecimal> reqAmountnotax = new ArrayList<>();
                ArrayList<BigDecimal> dedAmount = new ArrayList<>();
                ArrayList<BigDecimal> dedAmountnotax = new ArrayList<>();
                ArrayList<BigDecimal> taxdedAmount = new ArrayList<>();  //收款方信息分录-税差扣款（含税金额）
                ArrayList<BigDecimal> taxdedAmountnotax = new ArrayList<>(); //收款方信息分录-税差扣款
                //冲借款合计
                DynamicObjectCollection loanreversalentrys = bill.getDynamicObjectCollection("fxyz_loanreversalentry"); //冲借分录
                BigDecimal loanreversalamount = BigDecimal.ZERO; //收款方信息分录-冲销金额(借款)
                //获取收款方信息分录
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("fxyz_entryentity");
                // One pass over the payee rows sums the loan write-off amount directly and
                // collects six tax-inclusive and tax-exclusive amounts into lists that are
                // totalled after the loop.
                for (DynamicObject dynamicObject : entryentity) {
                    loanreversalamount=loanreversalamount.add(dynamicObject.getBigDecimal("fxyz_loanreversalamount"));//收款方信息分录-冲销金额(借款)
                    //按合同申请金额（含税）
                    BigDecimal reqamount = dynamicObject.getBigDecimal("fxyz_reqamount");
                    //按合同申请金额（不含税)
                    BigDecimal reqamountunrax = dynamicObject.getBigDecimal("fxyz_reqamountunrax");
                    //违约扣款(含税)
                    BigDecimal deductionamount = dynamicObject.getBigDecimal("fxyz_deductionamount");
                    //违约扣款(不含税)
                    BigDecimal deductionamountunrax = dynamicObject.getBigDecimal("fxyz_deductionamountunrax");
                    //收款方信息分录-税差扣款（含税金额）
                    BigDecimal taxdeductiontax = dynamicObject.getBigDecimal("fxyz_taxdeductiontax");
                    //收款方信息分录-税差扣款
                    BigDecimal taxdeduction = dynamicObject.getBigDecimal("fxyz_taxdeduction");
                    reqAmount.add(reqamount);
                    reqAmountnotax.add(reqamountunrax);
                    dedAmount.add(deductionamount);
                    dedAmountnotax.add(deductionamountunrax);
                    taxdedAmount.add(taxdeductiontax);
                    taxdedAmountnotax.add(taxdeduction);
                }
                 //校验冲借分录中的【冲销金额】合计是否与收款方信息分录中的【冲销金额(借款)】合计相同，不相同时，阻止提交
               BigDecimal accloanamount=BigDecimal.ZERO;
                //冲借分录
                for (DynamicObject loanreversalentry : loanreversalentrys) {
                    // Sums the write-off amount of every loan write-off row; with no rows the
                    // total stays ZERO.
                    accloanamount=accloanamount.add(loanreversalentry.getBigDecimal("fxyz_accloanamount"));
                }
                // compareTo is used rather than equals so amounts with different scales, such as
                // 100.0 and 100.00, count as equal.
                if (accloanamount.compareTo(loanreversalamount)!=0){
                    e.setCancel(true);
                    e.setCancelMessage("冲借款分录中“冲销金额”合计值与收款方信息分录中“冲销金额（借款）“合计值不相等，不允许提交");
                }
                //合计值
                BigDecimal reqsum = reqAmount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                // Each list reduces from ZERO, so a bill with no payee rows totals 0 in every sum.
                BigDecimal reqnotaxsum = reqAmountnotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal dedsum = dedAmount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal dednotaxsum = dedAmountnotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal taxdedsum = taxdedAmount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal taxdednotaxsum = taxdedAmountnotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                //应付金额(含税）= 按合同申请金额（含税）-违约扣款（含税)-税差扣款（含税金额）
                BigDecimal yfamount=reqsum.subtract(dedsum).subtract(taxdedsum);
                // Payable is request minus penalty minus tax-difference deduction, e.g. 1000 - 50
                // - 10 = 940 tax-inclusive; the tax-exclusive figure is built the same way and
                // only feeds the last-row adjustment below.
                BigDecimal yfnotaxamount=reqnotaxsum.subtract(dednotaxsum).subtract(taxdednotaxsum);
                //推送类型
                String pushType = bill.getString("fxyz_combofield");
                // Push type 1 adds the apportion and expense-application checks; type 0 skips them
                // but still reaches the accrual checks further down.
                if ("1".equals(pushType)) {
                    //科目预算分摊分录
                    ArrayList<BigDecimal> appAmount = new ArrayList<>();
                    ArrayList<BigDecimal> appAmountnotax = new ArrayList<>();
                    DynamicObjectCollection accountalentry = bill.getDynamicObjectCollection("fxyz_accountalentry");
                    // Collects tax-inclusive and tax-exclusive apportioned amounts per row, to be
                    // totalled just below.
                    for (DynamicObject dynamicObject : accountalentry) {
                        BigDecimal apportamounttax = dynamicObject.getBigDecimal("fxyz_apportamounttax");
                        BigDecimal apportidamount = dynamicObject.getBigDecimal("fxyz_apportidamount");
                        appAmount.add(apportamounttax);
                        appAmountnotax.add(apportidamount);
                    }
                    //合计值
                    BigDecimal appsum = appAmount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal appnotaxsum = appAmountnotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    //费用申请分录
                    ArrayList<BigDecimal> wriAmount = new ArrayList<>();
                    DynamicObjectCollection expenseapplicat = bill.getDynamicObjectCollection("fxyz_expenseapplicat");
                    for (DynamicObject dynamicObject : expenseapplicat) {
                        BigDecimal amountwritten = dynamicObject.getBigDecimal("fxyz_amountwritten");
                        wriAmount.add(amountwritten);
                    }
                    BigDecimal wrisum = wriAmount.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    //科目预算分摊分录中分摊金额（含税）合计需与应付金额（含税）相等
                    if (yfamount.compareTo(appsum)!=0){
                        e.setCancel(true);
                        e.setCancelMessage("科目预算分摊分录中“分摊金额（含税）”合计值与收款方信息分录中“按合同申请金额(含税）-违约扣款（含税）-税差扣款（含税）“合计值不相等，不允许提交");
                    }
                    else {
                        // The tax-exclusive gap is computed only once the tax-inclusive totals
                        // match, e.g. payable 832.00 against apportioned 831.98 gives 0.02.
                        BigDecimal ftdvalue=yfnotaxamount.subtract(appnotaxsum);//不含税应付金额与分摊金额合计的差额，以最后一行补上
                        for (DynamicObject dynamicObject : accountalentry) {
                            int seq = dynamicObject.getInt("seq");
                            // The row whose seq equals the row count, e.g. seq 3 of 3, takes the
                            // whole gap; if no seq matches, no row is adjusted.
                            if (seq==accountalentry.size()){
                                BigDecimal srcapportidamount = dynamicObject.getBigDecimal("fxyz_apportidamount");
                                dynamicObject.set("fxyz_apportidamount", srcapportidamount.add(ftdvalue));
                            }
                        }
                        // The adjusted collection is set back on the bill so the new amount is
                        // part of the bill's data when the operation continues.
                        bill.set("fxyz_accountalentry",accountalentry);
                    }
                    //费用申请分录冲销金额合计需与按合同申请金额（含税）合计相等
                    if (reqsum.compareTo(wrisum)!=0){
                        // This check runs whether or not the apportion check above failed.
                        e.setCancel(true);
                        e.setCancelMessage("费用申请分录”冲销金额“合计值与收款方信息分录中“按合同申请金额（含税）“合计值不相等，不允许提交");
                    }
                }
                // Accrual checks apply to both push types; other push types skip everything from
                // here.
                if ("0".equals(pushType) || "1".equals(pushType)) {
                    // The write-off checks run only when the linked contract has its
                    // fxyz_isgenaccrual flag set.
                    boolean isgenaccrual = bill.getDynamicObject("fxyz_contractnum").getBoolean("fxyz_isgenaccrual");
                    if (isgenaccrual) {
                        //1）本次冲销金额（含税）<=可冲销金额（含税）判断
                        //通用校验：冲销权责计提分录中不允许存在【本次冲销金额（含税）大于 可冲销金额（含税）】的分录存在
                        //2）当前单(付款单)的【收款方信息分录】按合同申请金额(含税)合计值	   本次冲销金额（含税）合计值<=误差0.09
                        DynamicObjectCollection writeoff = bill.getDynamicObjectCollection("fxyz_writeoff");
                        ArrayList<BigDecimal> rever = new ArrayList<>();
                        ArrayList<BigDecimal> revernotax = new ArrayList<>();
                     ArrayList<Integer> excessSeqs = new ArrayList<>();
                        // Collects both write-off amounts per row and flags rows whose current
                        // reversal overshoots the cumulative figure.
                        for (DynamicObject dynamicObject : writeoff) {
                            BigDecimal reversalamounttax = dynamicObject.getBigDecimal("fxyz_reversalamounttax");//本次冲销金额（含税）
                            BigDecimal reversalamount = dynamicObject.getBigDecimal("fxyz_reversalamount");//本次冲销金额（不含税）
                            BigDecimal upreversalamtax = dynamicObject.getBigDecimal("fxyz_upreversalamtax");//累计本次冲销(含税)
                            rever.add(reversalamounttax);
                            revernotax.add(reversalamount);
                            BigDecimal excess = reversalamounttax.subtract(upreversalamtax);
                            // The first test is implied by the second, so a row is flagged only
                            // when the excess is above 0.09, e.g. 100.10 against 100.00 (0.10) is
                            // flagged, 100.05 is not.
                            if (excess.compareTo(BigDecimal.ZERO)>0&&excess.compareTo(new BigDecimal("0.09"))>0){
                                int seq = dynamicObject.getInt("seq");
                                excessSeqs.add(seq);
                            }
                        }
                        // Totals are compared only when no row was flagged; otherwise the per-row
                        // messages are reported instead.
                        if (excessSeqs.size()==0){
                            BigDecimal reveramount = rever.stream().reduce(BigDecimal.ZERO, BigDecimal::add);//本次冲销金额(含税)合计值
                            BigDecimal revernoamount = revernotax.stream().reduce(BigDecimal.ZERO, BigDecimal::add);//本次冲销金额(不含税)合计值
                            BigDecimal cxdAmount =reqsum.subtract(reveramount); // 按合同申请金额(含税)合计值-本次冲销金额(含税)合计值<=0.09误差
                            // The tolerance is two-sided: 500.00 against 499.93 passes (0.07),
                            // against 499.90 fails (0.10).
                            if (cxdAmount.abs().compareTo(new BigDecimal("0.09"))<=0){//误差小于等于0.09时在最后一行补差
                                //最后一行的补充金额值 = 按合同申请金额(不含税)合计值-本次冲销金额（不含税）合计值
                                BigDecimal cxdvalue = reqnotaxsum.subtract(revernoamount);
                                // The tax-exclusive gap goes into the last row, e.g. payee total
                                // 442.48 against write-off total 442.45 adds 0.03; tax-inclusive
                                // amounts are left as entered.
                                for (DynamicObject dynamicObject : writeoff) {
                                    int seq = dynamicObject.getInt("seq");
                                    if (seq == writeoff.size()) { // 说明当前行为最后一行做补充金额值
                                        BigDecimal srcreversalamount = dynamicObject.getBigDecimal("fxyz_reversalamount");
                                        dynamicObject.set("fxyz_reversalamount", srcreversalamount.add(cxdvalue)); //最后一行补上不含税差额
                                    }
                                }
                                // Setting the collection back keeps the adjusted last row on the
                                // bill.
                                bill.set("fxyz_writeoff",writeoff);
                            }
                            else {
                                e.setCancel(true);
                                e.setCancelMessage("冲销权责计提分录“本次冲销金额（含税）”合计值与收款方信息分录中“按合同申请金额（含税）“合计值不相等，不允许提交");
                            }
                        }else {
                            // One message line is added per flagged row, each naming its seq.
                            StringBuilder rowMessages = new StringBuilder();
                            for (Integer seq : excessSeqs) {
                                e.setCancel(true);
                                rowMessages.append(rowMessages.length() == 0 ? "" : "\n").append("冲销权责计提分录第"+seq+"行，“本次冲销金额（含税）”大于“可冲销金额（含税）”，不允许提交");
                            }
                            // The joined text is set once after the loop, so all flagged rows
                            // appear in one cancel message.
                            e.setCancelMessage(rowMessages.toString());
                        }
                    }
                    // A business type is required for both push types; without it the bill is
                    // cancelled with a prompt to fill it in.
                    DynamicObject biztype = bill.getDynamicObject("fxyz_biztype");
                    if(biztype!=null){
                        // Push type 0 looks up accrual plans with contact type A and push type 1
                        // with B; the business-type and enabled filters are the same.
                        if ("0".equals(pushType)) {
                            long biztypeid = biztype.getLong("id");
                            QFilter q1 = new QFilter("fxyz_businesstype.fbasedataid.id", "=", biztypeid);//业务类型
                            QFilter q2 = new QFilter("enable", "=", "1");//是否启用 启用
                            QFilter q3 = new QFilter("fxyz_contacttype", "=", "A");
                            checkAccrualPlanWriteOff(e, bill, q1, q2, q3);
                        }
                        if ("1".equals(pushType)) {
                            long biztypeid = biztype.getLong("id");
                            QFilter q1 = new QFilter("fxyz_businesstype.fbasedataid.id", "=", biztypeid);//业务类型
                            QFilter q2 = new QFilter("enable", "=", "1");//是否启用 启用
                            QFilter q3 = new QFilter("fxyz_contacttype", "=", "B");
                            checkAccrualPlanWriteOff(e, bill, q1, q2, q3);
                        }
                    }
                    else {
                        e.setCancel(true);
                        e.setCancelMessage("请填写业务类型");
                    }
                }
            }
        }
    }
    /**
     * Cancels the submit when an enabled accrual plan exists for the bill's business type and
     * contact type with a lifespan covering now, yet the bill has no write-off rows. The business
     * type name is read only for the message, so callers must first confirm fxyz_biztype is not
     * null.
     */
    private  void checkAccrualPlanWriteOff(BeforeOperationArgs e,DynamicObject bill,QFilter q1,QFilter q2,QFilter q3){
        String biztypename = bill.getDynamicObject("fxyz_biztype").getString("name");
        // Both lifespan bounds are inclusive and use the JVM's current time at the moment of the
        // call.
        QFilter q4 = new QFilter("fxyz_lifespan_start", "<=", new Date());
        QFilter q5 = new QFilter("fxyz_lifespan_end", ">=", new Date());
        // Only whether a matching plan exists matters; none of its fields are read.
        DynamicObject accrualPlan = BusinessDataServiceHelper.loadSingle("fxyz_accrualplan", new QFilter[]{q1,  q2, q3,q4,q5});
        if (accrualPlan!=null){
            int writeoffCount = bill.getDynamicObjectCollection("fxyz_writeoff").size();
            // Any write-off row satisfies this check; its amounts are not looked at here.
            if (writeoffCount==0){
                e.setCancel(true);
                e.setCancelMessage(biztypename+"合同在付款时需冲销计提，请在《冲销权责计提》列表选择对应的计提单进行冲销，如无计提单，请手动计提后再选择数据冲销！");
            }
        }
    }
   }
