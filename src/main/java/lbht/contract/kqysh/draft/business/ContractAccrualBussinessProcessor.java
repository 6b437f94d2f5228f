/*
 * Generates accrual bills for one contract from the accrual plan matched by contract type and
 * business type. generateAccrualBill checks that accounting periods reach the contract's end year
 * and finds the plan. It then builds bills by balance percentage, by the contract's payment plan,
 * or by splitting the validity term into months; a manual plan yields only a contract-accrual
 * header. Built bills are saved as fxyz_accrual and summarized in one fxyz_contractaccrual record,
 * and the matching fxyz_contractparameter row is flagged. If the summary is not saved, the bills
 * are deleted. initializeAccrualBillData fills defaults into an existing bill.
 */
package lbht.contract.kqysh.draft.business;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.contract.kqysh.draft.common.entity.AccrualReturnEntity;

/**
 * @description 合同计提单生成业务处理器
 */
public class ContractAccrualBussinessProcessor {
    private static final Log logger = LogFactory.getLog(ContractAccrualBussinessProcessor.class);
    /**
     * Returns an AccrualReturnEntity whose successBillId is set only when an fxyz_contractaccrual
     * record was saved; on every failure path isSuccess is false and msg carries the reason.
     * accrualGenMode "B" means the passed object is a contract-parameter row pointing at the
     * source contract; any other value means it is the contract itself. fxyz_delidatee must be
     * non-null, since it is formatted before any check.
     */
    public AccrualReturnEntity generateAccrualBill(DynamicObject contract, String accrualGenMode) {
        AccrualReturnEntity accrualReturnEntity = new AccrualReturnEntity();
        Date delidatee = contract.getDate("fxyz_delidatee");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
        // Only the year of the contract end date matters: an end date in year Y gives contractyear
        // Y, and the query below looks for any bd_period with periodyear >= Y.
        Integer contractyear = Integer.valueOf(simpleDateFormat.format(delidatee));
        QFilter q1 = new QFilter("periodyear", ">=", contractyear);
        // Fails early when no accounting period exists in or after the contract's end year, since
        // later steps look up bd_period rows to attach to each bill.
        if (!QueryServiceHelper.exists("bd_period", new QFilter[]{q1})) {
            accrualReturnEntity.setIsSuccess(false);
            accrualReturnEntity.setMsg("合同截至日期年份大于会计期间中会计年度的最大值，无法生成计提单");
            return accrualReturnEntity;
        }else {
        	String contacttype = contract.getString("fxyz_contacttype");
        	Long typeId = null;
        	Long contractId = null;
        	String contractFormId = null;
        	// In mode B the ids come from the parameter row's fxyz_srcbillid and
        	// fxyz_identification, so the contract loaded later is the source bill, not this row;
        	// fxyz_srcbillid must hold a numeric string or Long.valueOf throws
        	// NumberFormatException.
        	if("B".equals(accrualGenMode)) {
        		typeId = contract.getDynamicObject("fxyz_businesstypes").getLong("id");// 业务类型
        		contractId = Long.valueOf(contract.getString("fxyz_srcbillid"));// 合同细化表关联的原单id
        		contractFormId = contract.getString("fxyz_identification");// 合同细化表关联的原单表单id
        	}else {
        		// Otherwise the contract's own id and entity name are used, and the plan is
        		// matched by fxyz_types instead of fxyz_businesstypes.
        		typeId = contract.getDynamicObject("fxyz_types").getLong("id");// 合同细化类型
        		contractId = contract.getLong("id");
        		contractFormId = contract.getDynamicObjectType().getName();
        	}
        	
            // Null when no enabled plan for this contract type and type id has a lifespan covering
            // the current moment; see buildAccrualPlanQFilter.
            DynamicObject accrualPlan = getAccrualPlan(contacttype, typeId);// 通过合同类型、业务类型获取计提方案
            if (accrualPlan == null) {
                accrualReturnEntity.setIsSuccess(false);
                accrualReturnEntity.setMsg("找不到对应的计提方案，请先录入计提方案数据!");
                return accrualReturnEntity;
            }
            // 按计提方案的计提方式生成计提单
			DynamicObjectCollection accrualBills = new DynamicObjectCollection();// 生成的计提单
			// A method not listed falls to default and leaves accrualBills empty, which the size
			// check below reports as a failure.
			switch (accrualPlan.getString("fxyz_accrualmethod")) {
			case "balancePercentage"://余额百分比计提
				accrualBills = byBalancePercentageGenerateAccrual(contractId, contractFormId, accrualPlan);
				break;
			case "contractPlan"://按合同计划
				accrualBills = byContractPlanGenerateAccrual(contractId, contractFormId, accrualPlan);
				break;
			case "contractValidity"://按合同有效期
				accrualBills = byContractValidityGenerateAccrual(contractId, contractFormId, accrualPlan);
				break;
			case "manualcreation"://手动创建计提单
				 // Manual plans create no fxyz_accrual bills: only the contract-accrual header is
				 // built and saved here, so accrualBills stays empty and the method returns right
				 // after the switch.
				 DynamicObject contractAccrual = generateContractAccrualBymanual(contractId, contractFormId, accrualPlan);
				 OperateOption operateOption = OperateOption.create();
				 OperationResult orcontractaccrual = SaveServiceHelper.saveOperate("save", "fxyz_contractaccrual", new DynamicObject[]{contractAccrual}, operateOption);
				 if (orcontractaccrual.isSuccess()){
					 accrualReturnEntity.setIsSuccess(orcontractaccrual.isSuccess());
	                 accrualReturnEntity.setMsg("计提单生成成功!");
	                 // The first saved primary key becomes successBillId, the value the caller
	                 // gets back.
	                 accrualReturnEntity.setSuccessBillId(Long.valueOf(orcontractaccrual.getSuccessPkIds().get(0).toString()));
	                 // The parameter row is found by the source id and form id of the contract;
	                 // when none matches, nothing is flagged and the result still reports success.
	                 DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter","id,fxyz_contractno,fxyz_isgenaccrual", new QFilter[]
	              		    						{
	              		    							new QFilter("fxyz_srcbillid", QCP.equals, contractId.toString()),
	              		    							new QFilter("fxyz_identification", QCP.equals, contractFormId)
	              		    						});
	                 // 标记合同已生成计提单
	                 if (contractparameter != null) {
	                 	contractparameter.set("fxyz_isgenaccrual", true);
	                 	SaveServiceHelper.update(contractparameter);
	                 }
				 } else {
					 accrualReturnEntity.setIsSuccess(orcontractaccrual.isSuccess());
	                 accrualReturnEntity.setMsg("计提单生成失败:" + orcontractaccrual.getMessage());
				 }
				 break;
			default:
				break;
			}
			// This return must come before the size check, because the manual path leaves
			// accrualBills empty and would otherwise be reported as a failure.
			if("manualcreation".equals(accrualPlan.getString("fxyz_accrualmethod"))) {
				return accrualReturnEntity;
			}
			// 0 条，不保存并提示用户检查生成规则
			if (accrualBills.size() == 0){
				accrualReturnEntity.setIsSuccess(false);
				accrualReturnEntity.setMsg("计提单生成失败:计提单条数为0，请检查生成规则！");
				return accrualReturnEntity;
			}
			// 保存全部生成的计提单
			try{
				 OperateOption operateOption = OperateOption.create();
				 OperationResult oraccrual = null;
				 
				 // 遍历计提单数据 设置计提单状态为已计提
	             accrualBills.stream().forEach(accrualBill -> accrualBill.set("billstatus","C"));
	             // 保存合同计提单据
	             oraccrual = SaveServiceHelper.saveOperate("save", "fxyz_accrual", accrualBills.toArray(new DynamicObject[0]), operateOption);
				 if (oraccrual.isSuccess()){
					 // 保存合同计提细化单据
	                 DynamicObject contractAccrual = generateContractAccrual(oraccrual.getSuccessPkIds());
	                 OperationResult orcontractaccrual = SaveServiceHelper.saveOperate("save", "fxyz_contractaccrual", new DynamicObject[]{contractAccrual}, operateOption);
	                 if (orcontractaccrual.isSuccess()){
	                	 accrualReturnEntity.setIsSuccess(orcontractaccrual.isSuccess());
		                 accrualReturnEntity.setMsg("计提单生成成功!");
		                 // Only this success branch sets successBillId; every other outcome in
		                 // this block leaves it null and triggers the delete below.
		                 accrualReturnEntity.setSuccessBillId(Long.valueOf(orcontractaccrual.getSuccessPkIds().get(0).toString()));
		                 DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter","id,fxyz_contractno,fxyz_isgenaccrual", new QFilter[]
			              		    						{
			              		    							new QFilter("fxyz_srcbillid", QCP.equals, contractId.toString()),
			              		    							new QFilter("fxyz_identification", QCP.equals, contractFormId)
			              		    						});
		                 // 标记合同已生成计提单
		                 if (contractparameter != null) {
		                 	contractparameter.set("fxyz_isgenaccrual", true);
		                 	// The flag is set only after both the bills and the summary were
		                 	// saved.
		                 	SaveServiceHelper.update(contractparameter);
		                 }
	                 }else{
	                	 accrualReturnEntity.setIsSuccess(orcontractaccrual.isSuccess());
	                     accrualReturnEntity.setMsg("计提单生成失败:" + orcontractaccrual.getMessage());
	                 }
				 } else {
					 accrualReturnEntity.setIsSuccess(oraccrual.isSuccess());
	                 accrualReturnEntity.setMsg("计提单生成失败:" + oraccrual.getMessage());
				 }
		      } catch (Throwable e) {
		    	  e.printStackTrace();
		          accrualReturnEntity.setIsSuccess(false);
		          String msg = "";
		          // Joins every stack frame's toString into one string with no separator, so the
		          // log line holds the trace frames but not the exception message.
		          for(java.util.Iterator it = Arrays.stream(e.getStackTrace()).iterator(); it.hasNext(); msg+=it.next().toString());
		          logger.info("lbht_计提单生成失败:" + msg);
		          accrualReturnEntity.setMsg("计提单生成失败:详细信息请查看日志!");
		     }
			// 合同计提未保存时删除已保存的计提单，重新生成时不会重复
			if (accrualReturnEntity.getSuccessBillId() == null) {
				// The filter uses the primary keys held by the in-memory bills, so only this run's
				// bills are targeted.
				DeleteServiceHelper.delete("fxyz_accrual", new QFilter[]{new QFilter("id", QCP.in, accrualBills.stream().map(DynamicObject::getPkValue).toArray())});
			}
            return accrualReturnEntity;
        }
    }

    /**
     * 余额百分比生成计提单
     * @param contractFormId 合同表单标识
     * @param accrualPlan 计提方案视图
     * @return 计提单集合
     */
    private DynamicObjectCollection byBalancePercentageGenerateAccrual(Long contractId,String contractFormId,DynamicObject accrualPlan){
        // Builds one bill per plan entry. Each entry's period text and the plan's frequency give a
        // start and end timestamp in the current year; entries whose start lies in the current
        // month are skipped when the plan generates by frequency. The bill's period is the
        // bd_period covering that span, and its amount is the entry's percentage of the contract's
        // dynamic amount.
        DynamicObjectCollection accruals = new DynamicObjectCollection();
        // The contract is reloaded in full from its own form, so entries such as fxyz_entryentity,
        // fxyz_bdw and fxyz_budgetallocat are available to fillingAccrualData.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, contractFormId);
        DynamicObjectCollection accrualPlanEntrys = accrualPlan.getDynamicObjectCollection("fxyz_accrualplanentry");
        for (DynamicObject accrualPlanEntry : accrualPlanEntrys) {
            String range = accrualPlanEntry.getString("fxyz_range");// 期间
            String accrualFreQuency = accrualPlan.getString("fxyz_accrualfrequency");// 计提频率
            List<Long> accrualRang = getAccrualRangByAccrualPlan(range, accrualFreQuency);// 根据期间和计提频率获取计提开始和计提结束
            if (isCeaseGenerate(accrualRang.get(0), accrualPlan.getString("fxyz_accrgenmode")))
                continue;
            // Null when no single accounting period spans the whole range; a yearly range, for
            // example, needs a period beginning on or before January 1 and ending on or after
            // December 31. The bill is then built with an empty period.
            DynamicObject period = getPeriodByStrDateAndEndDate(accrualRang.get(0), accrualRang.get(1));
            // Entry rates are percentages: 30 is scaled by 0.01, and fillingAccrualData multiplies
            // the result by fxyz_dynamicamounts, so a contract of 1000 yields an amount of about
            // 300.
            BigDecimal accrualRate = accrualPlanEntry.getBigDecimal("fxyz_accrualrate").multiply(new BigDecimal(0.01));// 计提比例
            DynamicObject accrual = fillingAccrualData(accrualRate, period, contract, accrualPlan.getLong("id"),null);
            accruals.add(accrual);
        }
        return accruals;
    }

    /**
     * 通过合同计划生成计提单
     * @param contractFormId
     * @param accrualPlan
     * @return 计提单集合
     */
    private DynamicObjectCollection byContractPlanGenerateAccrual(Long contractId,String contractFormId,DynamicObject accrualPlan) {
        // Builds one bill per row of the contract's payment plan entry. Each row's fxyz_column
        // value is read as a percentage of the contract's dynamic amount, as in the
        // balance-percentage method. Every row needs a payment date, since getDate(...).getTime()
        // is called on it directly.
        DynamicObjectCollection accruals = new DynamicObjectCollection();
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,contractFormId);// 合同视图
        DynamicObjectCollection theTemplatEntrys = contract.getDynamicObjectCollection("fxyz_thetemplatentry");// 项目计划分录
        for (DynamicObject theTemplatEntry : theTemplatEntrys) {
            // Start and end are the same instant, so the period is the one containing the payment
            // date.
            Long paymentTime = theTemplatEntry.getDate("fxyz_paymenttime").getTime();// 付现时间
            DynamicObject period = getPeriodByStrDateAndEndDate(paymentTime, paymentTime);
            BigDecimal accrualRate = theTemplatEntry.getBigDecimal("fxyz_column").multiply(new BigDecimal(0.01));
            DynamicObject accrual = fillingAccrualData(accrualRate, period, contract, accrualPlan.getLong("id"),null);
            accruals.add(accrual);
        }
        return accruals;
    }

    /**
     * 通过合同有效期生成计提单
     * @param contractFormId
     * @param accrualPlan
     * @return 计提单集合
     */
    private DynamicObjectCollection byContractValidityGenerateAccrual(Long contractId,String contractFormId,DynamicObject accrualPlan){
        // Spreads fxyz_dynamicamounts over the validity term month by month. Whole months each get
        // monthAm; partial first and last months share the remainder in proportion to their days.
        // The first loop reads the trailing total marker and the edge-month lengths, prop then
        // counts the term in month units, and the second loop assigns amounts in calendar order.
        DynamicObjectCollection accruals = new DynamicObjectCollection();
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,contractFormId);// 合同视图
        // Both validity dates must be set, and the end must not precede the start; otherwise the
        // map holds only the "_total" marker, wholeMonths and prop come out zero, and the divide
        // below throws ArithmeticException.
        Date delidates = contract.getDate("fxyz_delidates");
        Date delidatee = contract.getDate("fxyz_delidatee");
        // 根据合同有效期按月计算天数
        Map<String,Map<Long,Long>> monthDivisionResultMap = getIntervalTimeByMonth(delidates, delidatee);
        // Length of a partial edge month, used to turn partial days into a fraction of a month;
        // when both edges are partial, the end month is read last and its length wins.
        int monthdays =1;
        // Starts at 1 to discount the trailing total marker. Two more are added when both edge
        // months are partial and one more when only one is, so wholeMonths below is the count of
        // whole months.
        BigDecimal removedMonths = new BigDecimal(1);// 首尾月按比例生成的去除的个数，从而避免分摊后尾数不一致
        // Sum of the partial-edge days taken from the marker; stays zero when both edges are whole
        // months.
        BigDecimal totalDay = new BigDecimal(0);
        for (String key : monthDivisionResultMap.keySet()) {
            String[] strPeriod = key.split("_");
            // Only the marker has a null value. Its key splits into 2 parts when no edge is
            // partial ("0_total"), 3 for one partial edge and 4 for both.
            if (monthDivisionResultMap.get(key) == null){
                if (strPeriod != null && strPeriod.length > 0 && !StringUtil.isBlank(strPeriod[0])){
                    totalDay = new BigDecimal(Integer.valueOf(strPeriod[0]));
                    // 首尾月
                    if (strPeriod.length == 4){
                        removedMonths = removedMonths.add(new BigDecimal(2));
                    } else if (strPeriod.length == 3){// 首月或尾月
                        removedMonths = removedMonths.add(BigDecimal.ONE);
                    }
                }
            } else {
                // Whole-month keys carry a millisecond number and never contain these words, so
                // only edge months set monthdays.
                if (key.contains("_start") || key.contains("_end")){
                    monthdays = Integer.parseInt(strPeriod[2]);
                }
            }
        }
        BigDecimal monthAm = BigDecimal.ZERO;// 每月准备生成的动态价金额
        BigDecimal monthAmsae = BigDecimal.ZERO;// 最终确定的月份金额
        BigDecimal totalMonthAmsae = BigDecimal.ZERO;// 首尾月合计金额
        BigDecimal startMonthAm = BigDecimal.ZERO;// 首月准备生成的动态价
        // Map size minus the marker and the partial edges, e.g. 4 - 3 = 1 for the example above.
        BigDecimal wholeMonths = new BigDecimal(monthDivisionResultMap.size()).subtract(removedMonths);
        BigDecimal prop = BigDecimal.ZERO;// 首月天数按照中月天数折算
        boolean allWholeMonths = false; // 首尾月均为整月的标识
        // totalDay is zero only when no edge month is partial; every month then gets monthAm, and
        // the last one absorbs the rounding gap.
        if (totalDay.compareTo(BigDecimal.ZERO) == 0){
            prop = wholeMonths;
            allWholeMonths = true;
        } else{
            // prop is the term length in months: 27 / 31 = 0.8709677419, plus 1 whole month, gives
            // 1.8709677419.
            prop = totalDay.divide(new BigDecimal(monthdays),10,BigDecimal.ROUND_HALF_UP).add(wholeMonths);
        }
        // With a dynamic amount of 1000: 1000 / 1.8709677419 = 534.48 at 2 decimals.
        monthAm = contract.getBigDecimal("fxyz_dynamicamounts").divide(prop,2, BigDecimal.ROUND_HALF_UP);
        // What the partial edge months share: 1000 - 534.48 × 1 = 465.52.
        totalMonthAmsae = contract.getBigDecimal("fxyz_dynamicamounts").subtract(monthAm.multiply(wholeMonths));
        // Decremented for each month entry; when every month is whole the entries equal
        // wholeMonths, so it reaches 0 exactly at the last month.
        int remainingMonths = wholeMonths.intValue();

        for (Iterator<Map.Entry<String, Map<Long, Long>>> it = monthDivisionResultMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<Long, Long>> entry = it.next();
            if (entry.getValue() != null){
                remainingMonths -- ;
                for (Iterator<Map.Entry<Long,Long>> itsub = entry.getValue().entrySet().iterator(); itsub.hasNext();){
                    Map.Entry<Long,Long> subEntry = itsub.next();
                    String[] strPeriod = entry.getKey().split("_");
                    // Days covered by this month, the first key part; only the start branch uses
                    // it.
                    BigDecimal day = new BigDecimal(Integer.valueOf(strPeriod[0]));
                    DynamicObject period = getPeriodByStrDateAndEndDate(subEntry.getKey(), subEntry.getValue());// 根据开始日期和结束日期获取期间的ID
                    if ("start".equals(strPeriod[1])){// 首月
                        // Share of the edge total by days, rounded to 2 places before multiplying:
                        // 17 / 27 = 0.63, times 465.52 gives 293.2776.
                        startMonthAm = day.divide(totalDay,2,BigDecimal.ROUND_HALF_UP).multiply(totalMonthAmsae);
                        monthAmsae = startMonthAm;
                    } else if ("end".equals(strPeriod[1])){// 尾月
                        // The end month takes what the start month left: 465.52 - 293.2776 =
                        // 172.2424, set to 172.24. When only the end month is partial,
                        // startMonthAm is still zero, so it takes the whole edge total.
                        monthAmsae = totalMonthAmsae.subtract(startMonthAm).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else if (allWholeMonths && remainingMonths == 0){// 最后一个月补齐尾差
                        // Rounding fix for all-whole terms: 1000 over 3 months gives monthAm
                        // 333.33, and the third month gets 1000 - 333.33 × 2 = 333.34.
                        monthAmsae = contract.getBigDecimal("fxyz_dynamicamounts").subtract(monthAm.multiply(wholeMonths.subtract(new BigDecimal(1))));
                    } else{// 中间月
                        monthAmsae = monthAm;
                    }
                    // A null rate makes fillingAccrualData use monthAmsae as the bill amount and
                    // leave item quantities and amounts unset.
                    DynamicObject accrual = fillingAccrualData(null, period, contract, accrualPlan.getLong("id"), monthAmsae);
                    accruals.add(accrual);
                }
            }
        }
        return accruals;
    }

    /**
     * 填充计提单关联视图合同细化
     * @param accrualIds 计提单ID
     */
    private DynamicObject generateContractAccrual(List<Object> accrualIds){
        // Builds one unsaved fxyz_contractaccrual summarizing the saved bills: header fields come
        // from the first bill, and each bill becomes one fxyz_subconaccrual row with its amounts
        // and statuses. accrualIds must hold at least one id, because accruals[0] is read outside
        // the loop.
        DynamicObject contractAccrual =BusinessDataServiceHelper.newDynamicObject("fxyz_contractaccrual");
        DynamicObject[] accruals = BusinessDataServiceHelper.load(accrualIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fxyz_accrual"));
        DynamicObjectCollection subConAccruals = contractAccrual.getDynamicObjectCollection("fxyz_subconaccrual");
        boolean isFirst = true;
        BigDecimal totalunwriteoffam = BigDecimal.ZERO;
        BigDecimal totalunwriteoffamtax = BigDecimal.ZERO;
        for (int i =0; i < accruals.length; i++){
            // The header is filled once from the first bill; every bill of one run is built from
            // the same contract by fillingAccrualData, so their header fields agree.
            if (isFirst){
                contractAccrual.set("fxyz_contractbillno", accruals[0].getDynamicObject("fxyz_contract"));
                contractAccrual.set("org", accruals[0].getDynamicObject("org"));
                contractAccrual.set("fxyz_dept", accruals[0].getDynamicObject("fxyz_dept"));
                contractAccrual.set("fxyz_costcompany", accruals[0].getDynamicObject("fxyz_costcompany"));
                contractAccrual.set("fxyz_relatedcontract",accruals[0].getDynamicObject("fxyz_relatedcontract"));
                contractAccrual.set("fxyz_signsubject", accruals[0].getDynamicObject("fxyz_signsubject"));
                DynamicObjectCollection dealingsaccnews = contractAccrual.getDynamicObjectCollection("fxyz_dealingsaccnew");
                // Counterparties are copied as new rows of the header's own multi-select
                // collection rather than sharing the bill's rows.
                for (DynamicObject dealingsacc : accruals[0].getDynamicObjectCollection("fxyz_dealingsaccnew")) {
                    DynamicObject dealingsaccnew = dealingsaccnews.addNew();
                    dealingsaccnew.set("fbasedataid", dealingsacc.getDynamicObject("fbasedataid"));
                } 
                contractAccrual.set("fxyz_dealingsaccnew", dealingsaccnews);
                contractAccrual.set("billstatus", "A");
                contractAccrual.set("fxyz_conwriteoffstatus", "A");
                contractAccrual.set("fxyz_accrualplan", accruals[0].getDynamicObject("fxyz_accrualplan"));
                contractAccrual.set("fxyz_currency", accruals[0].getDynamicObject("fxyz_currency"));
                isFirst = false; 
            }
            DynamicObject subConAccrual = new DynamicObject(subConAccruals.getDynamicObjectType());
            subConAccrual.set("fxyz_accrual",accruals[i]);// 计提单号
            subConAccrual.set("fxyz_bd_period", accruals[i].getDynamicObject("fxyz_bd_period"));
            subConAccrual.set("fxyz_accrualbillno", accruals[i].getString("billno"));
            subConAccrual.set("fxyz_accrualam",accruals[i].getBigDecimal("fxyz_accrualam"));
            subConAccrual.set("fxyz_accrualtaxam",accruals[i].getBigDecimal("fxyz_accrualtaxam"));
            subConAccrual.set("fxyz_taxam", accruals[i].getBigDecimal("fxyz_taxam"));
            subConAccrual.set("fxyz_accrunwriteoffam", accruals[i].getBigDecimal("fxyz_totalunwriteoffam"));
            subConAccrual.set("fxyz_accrunwriteoffamtax", accruals[i].getBigDecimal("fxyz_totalunwriteoffamtax"));
            subConAccrual.set("fxyz_writeoffstatus", accruals[i].getString("fxyz_writeoffstatus"));
            subConAccrual.set("fxyz_usagestatus", accruals[i].getString("fxyz_usagestatus"));
            subConAccrual.set("fxyz_accrualbillstatus", accruals[i].getString("billstatus"));
            subConAccruals.add(subConAccrual);
            totalunwriteoffam = totalunwriteoffam.add(accruals[i].getBigDecimal("fxyz_accrualam"));
            totalunwriteoffamtax = totalunwriteoffamtax.add(accruals[i].getBigDecimal("fxyz_totalunwriteoffamtax"));
        }
        contractAccrual.set("fxyz_subconaccrual", subConAccruals);
        // Header totals come from the first bill's related contract-parameter record,
        // fxyz_dynamicamounts and fxyz_dynamicamount, so that reference must be set on the saved
        // bill.
        contractAccrual.set("fxyz_totalunwriteoffam", accruals[0].getDynamicObject("fxyz_relatedcontract").getBigDecimal("fxyz_dynamicamounts"));
        contractAccrual.set("fxyz_totalunwriteoffamtax", accruals[0].getDynamicObject("fxyz_relatedcontract").getBigDecimal("fxyz_dynamicamount"));
        return contractAccrual;
    }

    /**
     * 填充手动计提的计提单关联视图合同细化
     * @param contractId 合同ID
     * @param contractFormId 合同表单标识
     * @param accrualPlan 计提方案
     */
    private DynamicObject generateContractAccrualBymanual(Long contractId,String contractFormId,DynamicObject accrualPlan){
        // Builds the contract-accrual header for a manual plan straight from the contract, with no
        // bill rows; its open totals start at the contract's full amounts.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,contractFormId);// 合同视图
        DynamicObject contractAccrual = BusinessDataServiceHelper.newDynamicObject("fxyz_contractaccrual");
        contractAccrual.set("fxyz_contractbillno", contract);
        contractAccrual.set("org", contract.getDynamicObject("org"));
        contractAccrual.set("fxyz_dept", contract.getDynamicObject("fxyz_department"));
        contractAccrual.set("fxyz_costcompany", contract.getDynamicObject("fxyz_costcompany"));
        // Looked up by the contract's id and entity name; when no row matches,
        // fxyz_relatedcontract is set to null.
        DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter", "id,fxyz_contractno", new QFilter[]
	  		 	{
				        new QFilter("fxyz_srcbillid", QCP.equals, contract.getString("id")),
				        new QFilter("fxyz_identification", QCP.equals, contract.getDynamicObjectType().getName())
	 			}
		);
        contractAccrual.set("fxyz_relatedcontract", contractparameter);
        DynamicObjectCollection contractXDFs = contract.getDynamicObjectCollection("fxyz_entryentity");
        DynamicObjectCollection dealingsaccnews = contractAccrual.getDynamicObjectCollection("fxyz_dealingsaccnew");
        for (DynamicObject contractXDF : contractXDFs) {
            // Signing-subject parties fill fxyz_signsubject, later ones overwriting earlier; all
            // others become counterparty rows.
            if (contractXDF.getDynamicObject("fxyz_party").getBoolean("fxyz_isthesubject")) {
                contractAccrual.set("fxyz_signsubject", contractXDF.getDynamicObject("fxyz_party"));
            } else {
                DynamicObject dealingsaccnew = new DynamicObject(dealingsaccnews.getDynamicObjectType());
                dealingsaccnew.set("fbasedataid", contractXDF.getDynamicObject("fxyz_party"));
                dealingsaccnews.add(dealingsaccnew);
            }
            
        }
        contractAccrual.set("fxyz_dealingsaccnew", dealingsaccnews);
        contractAccrual.set("billstatus", "A");
        contractAccrual.set("fxyz_conwriteoffstatus", "A");
        contractAccrual.set("fxyz_accrualplan", accrualPlan.getLong("id"));
        contractAccrual.set("fxyz_totalunwriteoffam", contract.getBigDecimal("fxyz_dynamicamounts"));
        contractAccrual.set("fxyz_totalunwriteoffamtax", contract.getBigDecimal("fxyz_dynamicamount"));
        contractAccrual.set("fxyz_currency", contract.getDynamicObject("fxyz_currencyfield"));
        return contractAccrual;
    }


    /**
     * 填充计提单数据
     * @param accrualRate 计提比例
     * @param period 期间
     * @param contract 合同
     * @param accrualPlanId 计提方案ID
     * @param monthAm 按合同有效期分摊的月度金额
     * @return 计提单
     */
    private DynamicObject fillingAccrualData(BigDecimal accrualRate,DynamicObject period,DynamicObject contract,Long accrualPlanId,BigDecimal monthAm){
        // Builds one unsaved fxyz_accrual from the contract. With accrualRate set, the amount is
        // that share of fxyz_dynamicamounts, and item quantities and amounts are scaled by it.
        // With accrualRate null, monthAm is the amount, and item rows keep only material, unit,
        // tax rate and price. Tax, open totals, currency and allocation account are derived the
        // same way in both cases.
        DynamicObject accrual = BusinessDataServiceHelper.newDynamicObject("fxyz_accrual");
        accrual.set("org", contract.getDynamicObject("org"));
        accrual.set("fxyz_dept", contract.getDynamicObject("fxyz_department"));
        accrual.set("fxyz_costcompany", contract.getDynamicObject("fxyz_costcompany"));
        // Starts as "A"; generateAccrualBill sets "C" on every bill just before saving.
        accrual.set("billstatus", "A");
        DynamicObjectCollection contractXDFs = contract.getDynamicObjectCollection("fxyz_entryentity");
        DynamicObjectCollection dealingsaccnews = accrual.getDynamicObjectCollection("fxyz_dealingsaccnew");
        // Each contract party entry needs a party set, or getBoolean is called on null. A party
        // flagged as the signing subject becomes fxyz_signsubject, with later flagged ones
        // overwriting earlier ones; every other party is added as a counterparty row.
        for (DynamicObject contractXDF : contractXDFs) {
            if (contractXDF.getDynamicObject("fxyz_party").getBoolean("fxyz_isthesubject")) {
                accrual.set("fxyz_signsubject",contractXDF.getDynamicObject("fxyz_party"));
            } else {
                DynamicObject dealingsaccnew = new DynamicObject(dealingsaccnews.getDynamicObjectType());
                dealingsaccnew.set("fbasedataid", contractXDF.getDynamicObject("fxyz_party"));
               dealingsaccnews.add(dealingsaccnew);
            }    
        }
        accrual.set("fxyz_dealingsaccnew",dealingsaccnews);
        accrual.set("fxyz_bd_period",period);
        accrual.set("fxyz_accrualplan", accrualPlanId);
        // 关联合同参数
        DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter","id,fxyz_contractno,fxyz_contacttype", new QFilter[]
		  		 	{
				        new QFilter("fxyz_srcbillid", QCP.equals, contract.getString("id")),
				        new QFilter("fxyz_identification", QCP.equals, contract.getDynamicObjectType().getName())
	 			}
		);
        accrual.set("fxyz_usagestatus", "1");
        accrual.set("fxyz_writeoffstatus", "A");
        accrual.set("fxyz_voucherstatus", "B");
        accrual.set("fxyz_taxratenew", contract.getBigDecimal("fxyz_taxrate"));
        // A missing contract tax rate becomes zero, so the tax arithmetic below never meets null.
        if (accrual.getBigDecimal("fxyz_taxratenew") == null){
            accrual.set("fxyz_taxratenew", BigDecimal.ZERO);
        }
        accrual.set("creator", RequestContext.get().getCurrUserId());
        accrual.set("fxyz_relatedcontract",contractparameter);
        accrual.set("fxyz_contract", contract);
        // accrualRate is a share of the contract amount, not an amount. When it is null, the monthly
        // amount is used as it is.
        if (accrualRate == null){
            accrual.set("fxyz_accrualam",monthAm);
        } else {
            accrual.set("fxyz_accrualam", accrualRate.multiply(contract.getBigDecimal("fxyz_dynamicamounts")));
        }
        // The rate is used as a fraction: an amount of 100 with rate 0.13 gives 113 including tax
        // and a tax amount of 13.
        accrual.set("fxyz_accrualtaxam", accrual.getBigDecimal("fxyz_accrualam").multiply(new BigDecimal(1).add(accrual.getBigDecimal("fxyz_taxratenew"))));
        accrual.set("fxyz_taxam", accrual.getBigDecimal("fxyz_accrualtaxam").subtract(accrual.getBigDecimal("fxyz_accrualam")));
        // Nothing is written off yet, so the open totals equal the full amounts.
        accrual.set("fxyz_totalunwriteoffam", accrual.getBigDecimal("fxyz_accrualam"));
        accrual.set("fxyz_totalunwriteoffamtax", accrual.getBigDecimal("fxyz_accrualtaxam"));
        // 填充币别相关字段
        accrual.set("fxyz_tocurr",contract.getDynamicObject("fxyz_currencyfield"));
        accrual.set("fxyz_currency",contract.getDynamicObject("fxyz_currencyfield"));
        // Any exchange-rate table whose cur equals the contract currency; the rate itself is fixed
        // at 1 below. The contract currency must be set, or getLong is called on null.
        DynamicObject exratetable = BusinessDataServiceHelper.loadSingle("bd_exratetable","id,cur", new QFilter[]{
                new QFilter("cur", QCP.equals,
                		contract.getDynamicObject("fxyz_currencyfield").getLong("id"))});
        accrual.set("fxyz_exratetable", exratetable);
        accrual.set("fxyz_exratedate", new Date());
        accrual.set("fxyz_quotation", "0");
        accrual.set("fxyz_exrate", new BigDecimal(1));
        // 合同是否分项
        if ("A".equals(contract.getString("fxyz_contacttype"))){
            // Item rows are copied only for contract type "A", one per row of the contract's
            // fxyz_bdw.
            DynamicObjectCollection bdwEntrys = contract.getDynamicObjectCollection("fxyz_bdw");
            DynamicObjectCollection accrualEntrys = accrual.getDynamicObjectCollection("fxyz_matters");
            for (DynamicObject bdwEntry : bdwEntrys) {
                DynamicObject accrualEntry = new DynamicObject(accrualEntrys.getDynamicObjectType());
                accrualEntry.set("fxyz_materiel", bdwEntry.getDynamicObject("fxyz_material"));
                // 关联计量单位
                if (bdwEntry.getDynamicObject("fxyz_material") != null){
                    // The unit is read from the material reference as held in the contract,
                    // whereas initializeAccrualBillData reloads the material first.
                    accrualEntry.set("fxyz_unit", bdwEntry.getDynamicObject("fxyz_material").getDynamicObject("baseunit"));
                }
                // 按比例计提时才填充数量等字段
                if (accrualRate != null){
                    // Each quantity and amount is scaled by the same share as the header amount,
                    // so item values stay in step with fxyz_accrualam.
                    accrualEntry.set("fxyz_qty", bdwEntry.getBigDecimal("fxyz_subscriptionquantit").multiply(accrualRate));
                    accrualEntry.set("fxyz_subtaxam", bdwEntry.getBigDecimal("fxyz_amountfield").multiply(accrualRate));
                    accrualEntry.set("fxyz_am", bdwEntry.getBigDecimal("fxyz_requestedamountb").multiply(accrualRate));
                    accrualEntry.set("fxyz_amtax", bdwEntry.getBigDecimal("fxyz_requestedamounta").multiply(accrualRate));
                    accrualEntry.set("fxyz_subtotalundoneam", bdwEntry.getBigDecimal("fxyz_requestedamountb").multiply(accrualRate));
                }
                accrualEntry.set("fxyz_subtaxrate", bdwEntry.getDynamicObject("fxyz_rowrate"));
                accrualEntry.set("fxyz_unitpricetax", bdwEntry.getBigDecimal("fxyz_referenceunitprice"));
                accrualEntrys.add(accrualEntry);
            }
            accrual.set("fxyz_matters",accrualEntrys);
        }
        // 拨款账户,取预算分配第一行的拨款账户字段
        DynamicObjectCollection budgetallocats = contract.getDynamicObjectCollection("fxyz_budgetallocat");
        // Only the first budget allocation row is used; with no rows the account stays empty.
        if (budgetallocats.size() > 0 ){
        	accrual.set("fxyz_allocataccount", budgetallocats.get(0).getDynamicObject("fxyz_allocataccount"));
        }
        return accrual;
    }


    /**
     * 初始化计提单填充部分默认字段
     * @param accrual 计提单
     * @param contractId 合同id
     */
    public void initializeAccrualBillData(DynamicObject accrual,Long contractId,Long accrualPlanId){
        // Fills defaults into a bill the caller already holds, for a contract of form
        // fxyz_conventionalcontract and the given plan id. It sets the same header, party,
        // currency, item and allocation fields as fillingAccrualData, but no period, amounts or
        // tax amounts, and item rows carry no quantities. A null contract tax rate is not replaced
        // by zero here.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,"fxyz_conventionalcontract");// 合同视图
        accrual.set("org", contract.getDynamicObject("org"));
        accrual.set("fxyz_dept", contract.getDynamicObject("fxyz_department"));
        accrual.set("fxyz_costcompany", contract.getDynamicObject("fxyz_costcompany"));
        accrual.set("billstatus", "A");
        DynamicObjectCollection contractXDFs = contract.getDynamicObjectCollection("fxyz_entryentity");
        DynamicObjectCollection dealingsaccnews = accrual.getDynamicObjectCollection("fxyz_dealingsaccnew");
        for (DynamicObject contractXDF : contractXDFs) {
            if (contractXDF.getDynamicObject("fxyz_party").getBoolean("fxyz_isthesubject")) {
                accrual.set("fxyz_signsubject",contractXDF.getDynamicObject("fxyz_party"));
            } else {
                DynamicObject dealingsaccnew = new DynamicObject(dealingsaccnews.getDynamicObjectType());
                dealingsaccnew.set("fbasedataid", contractXDF.getDynamicObject("fxyz_party"));
               dealingsaccnews.add(dealingsaccnew);
            }    
        }
        accrual.set("fxyz_dealingsaccnew",dealingsaccnews);
        accrual.set("fxyz_taxratenew", contract.getBigDecimal("fxyz_taxrate"));
        // The plan is loaded in full and set as an object, whereas fillingAccrualData sets it by
        // id.
        DynamicObject accrualPlan = BusinessDataServiceHelper.loadSingle(accrualPlanId,"fxyz_accrualplan");
        accrual.set("fxyz_accrualplan", accrualPlan);
        // 关联合同参数
        DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter","id,fxyz_contractno,fxyz_contacttype", new QFilter[]
		  		 	{
				        new QFilter("fxyz_srcbillid", QCP.equals, contract.getString("id")),
				        new QFilter("fxyz_identification", QCP.equals, contract.getDynamicObjectType().getName())
	 			}
		);
        accrual.set("fxyz_usagestatus", "1");
        accrual.set("fxyz_writeoffstatus", "A");
        accrual.set("fxyz_voucherstatus", "B");
        accrual.set("creator", RequestContext.get().getCurrUserId());
        accrual.set("fxyz_relatedcontract",contractparameter);
        accrual.set("fxyz_contract", contract);
        // 填充币别相关字段
        accrual.set("fxyz_tocurr",contract.getDynamicObject("fxyz_currencyfield"));
        accrual.set("fxyz_currency",contract.getDynamicObject("fxyz_currencyfield"));
        DynamicObject exratetable = BusinessDataServiceHelper.loadSingle("bd_exratetable","id,cur", new QFilter[]{
                new QFilter("cur", QCP.equals,
                		contract.getDynamicObject("fxyz_currencyfield").getLong("id"))});
        accrual.set("fxyz_exratetable", exratetable);
        accrual.set("fxyz_exratedate", new Date());
        accrual.set("fxyz_quotation", "0");
        accrual.set("fxyz_exrate", new BigDecimal(1));
        // 合同是否分项
        if ("A".equals(contract.getString("fxyz_contacttype"))){
            DynamicObjectCollection bdwEntrys = contract.getDynamicObjectCollection("fxyz_bdw");
            DynamicObjectCollection accrualEntrys = accrual.getDynamicObjectCollection("fxyz_matters");
            for (DynamicObject bdwEntry : bdwEntrys) {
                DynamicObject accrualEntry = new DynamicObject(accrualEntrys.getDynamicObjectType());
                accrualEntry.set("fxyz_materiel", bdwEntry.getDynamicObject("fxyz_material"));
                // 关联计量单位
                if (bdwEntry.getDynamicObject("fxyz_material") != null){
                	// The material is reloaded from bd_material by id to read its base unit.
                	DynamicObject material = BusinessDataServiceHelper.loadSingle(bdwEntry.getDynamicObject("fxyz_material").getLong("id"),"bd_material");
                    accrualEntry.set("fxyz_unit", material.getDynamicObject("baseunit"));
                }
                accrualEntry.set("fxyz_subtaxrate", bdwEntry.getDynamicObject("fxyz_rowrate"));
                accrualEntry.set("fxyz_unitpricetax", bdwEntry.getBigDecimal("fxyz_referenceunitprice"));
                accrualEntrys.add(accrualEntry);
            }
            accrual.set("fxyz_matters",accrualEntrys);
        }
        // 拨款账户,取预算分配第一行的拨款账户字段
        DynamicObjectCollection budgetallocats = contract.getDynamicObjectCollection("fxyz_budgetallocat");
        if (budgetallocats.size() > 0 ){
        	accrual.set("fxyz_allocataccount", budgetallocats.get(0).getDynamicObject("fxyz_allocataccount"));
        }
    }

    /**
     * 根据合同类型和业务类型获取计提方案
     * @param contactType 合同类型
     * @param businessTypeId 业务类型ID
     * @return 计提方案
     */
    private DynamicObject getAccrualPlan(String contactType,Long businessTypeId){
        // 1.获取查询计提方案过滤条件
        QFilter[] filters = buildAccrualPlanQFilter(contactType, businessTypeId);
        // Reads one plan row matching the filters, with only id, method and generation mode. A
        // balance-percentage plan is then reloaded in full, because that method needs its entries
        // and frequency; the other methods read only the id and method.
        DynamicObject accrualPlan = QueryServiceHelper.queryOne("fxyz_accrualplan", "id,fxyz_accrualmethod,fxyz_accrgenmode", filters);
        // 判断计提方案为余额百分比时
        if (accrualPlan != null && "balancePercentage".equals(accrualPlan.getString("fxyz_accrualmethod"))){
            accrualPlan = BusinessDataServiceHelper.loadSingle(accrualPlan.getLong("id"), "fxyz_accrualplan");
        }
        return accrualPlan;
    }

    /**
     * 获取查询计提方案过滤条件
     * @param contactType
     * @param businessTypeId 业务类型ID
     * @return
     */
    public QFilter[] buildAccrualPlanQFilter(String contactType,Long businessTypeId){
        Date currDate = new Date();
        // All five must hold: same contract type, a business-type multi-select that contains the
        // id, a lifespan covering the moment of the call, and enable of at least "1".
        QFilter[] filters = new QFilter[]{
                new QFilter("fxyz_contacttype", QCP.equals, contactType),
                new QFilter("fxyz_businesstype.fbasedataid.id", QCP.equals, businessTypeId),
                new QFilter("fxyz_lifespan_start", QCP.less_equals, currDate),
                new QFilter("fxyz_lifespan_end", QCP.large_equals, currDate),
                new QFilter("enable", QCP.large_equals, "1")
        };
        return filters;
    }


    /**
     * 根据开始/结束日期获取期间
     * @param strDate 开始日期
     * @param endDate 结束日期
     * @return 期间
     */
    private DynamicObject getPeriodByStrDateAndEndDate(Long strDate,Long endDate){
        // Needs a bd_period whose begin date is on or before the start and whose end date is on or
        // after the end; only its id is read. Returns null when no period spans the whole range.
        DynamicObject period =  BusinessDataServiceHelper.loadSingle("bd_period", "id",new QFilter[]{
                new QFilter("begindate", QCP.less_equals, new Date(strDate)),
                new QFilter("enddate", QCP.large_equals, new Date(endDate))});
        return period;
    }

    /**
     * 根据计提方案中的计提期间和计提频率 获取计提开始和计提结束时间（时间戳）
     * @param rangStr 计提期间
     * @param accrualquency 计提频率
     * @return 计提开始和计提结束时间（时间戳）
     */
    private List<Long> getAccrualRangByAccrualPlan(String rangStr,String accrualquency) {
        // Returns the first and last day of the month, quarter or year named by the plan range,
        // always within the current year. Times keep the current time of day except in the year
        // case, which starts at midnight. The range's first character is skipped, and the rest is
        // parsed as the month (1 to 12) or quarter (1 to 4) number.
        List<Long> accrualRang = new LinkedList<Long>();
        // An unknown frequency returns an empty list, and the caller's get(0) then throws
        // IndexOutOfBoundsException. A "whole" range (not split by period) spans the year.
        switch ("whole".equals(rangStr) ? "year" : accrualquency){
            case "month":
                Integer month = Integer.valueOf(rangStr.substring(1));
                Calendar monthCalendar = Calendar.getInstance();
                // Day 1 is set before the month so that, when today is the 31st, moving to a
                // shorter month does not spill into the next one.
                monthCalendar.set(Calendar.DATE, 1);
                monthCalendar.set(Calendar.MONTH, month.intValue() - 1);
                accrualRang.add(monthCalendar.getTimeInMillis());
                monthCalendar.set(Calendar.DATE, monthCalendar.getActualMaximum(monthCalendar.DATE));
                accrualRang.add(monthCalendar.getTimeInMillis());
                break;
            case "quarter":
                Integer quarter = Integer.valueOf(rangStr.substring(1));
                Calendar quarterCalendar = Calendar.getInstance();
                quarterCalendar.set(Calendar.DATE, 1);
                // Quarter 2 runs from MONTH 3 (zero-based April) to MONTH 5, whose actual last day
                // ends the range.
                quarterCalendar.set(Calendar.MONTH,quarter*3 -3);
                accrualRang.add(quarterCalendar.getTimeInMillis());
                quarterCalendar.set(Calendar.MONTH,quarter*3 -1);
                quarterCalendar.set(Calendar.DATE,quarterCalendar.getActualMaximum(quarterCalendar.DATE));
                accrualRang.add(quarterCalendar.getTimeInMillis());
                break;
            case "year":
                Calendar yearCalendar = Calendar.getInstance();
                int currentYear = yearCalendar.get(Calendar.YEAR);
                // clear() plus YEAR gives midnight on January 1.
                yearCalendar.clear();
                yearCalendar.set(Calendar.YEAR,currentYear);
                accrualRang.add(yearCalendar.getTimeInMillis());
                // roll changes only the day of the year, wrapping from day 1 to the year's last
                // day without changing the year.
                yearCalendar.roll(Calendar.DAY_OF_YEAR, -1);
                accrualRang.add(yearCalendar.getTimeInMillis());
                break;
        }
        return accrualRang;
    }

    /**
     * 把合同有效期按月切分
     *
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return
     */
    private Map<String,Map<Long,Long>> getIntervalTimeByMonth(Date startTime,Date endTime) {

        // 月分器，用于存储切割后的时间段
        Map<String,Map<Long,Long>> monthDivisionResultMap = new LinkedHashMap<String,Map<Long,Long>>();

        // 将开始时间的归入集合中
        Calendar calendar = Calendar.getInstance();
        // Splits the term into calendar-month pieces, each mapped to one {startMillis: endMillis}
        // pair. Month ends are set to 23:59:59, and the next month starts at 00:00:00. The first
        // piece keeps the start date's time of day, and the last piece ends exactly at endTime.
        // monthTotal gathers the days of partial edge months for the marker key.
        calendar.setTime(startTime);
        int months = 0;
        int monthTotal = 0;
        String monthTotalKey = "";

        // Runs once per month touched by the term; a start after the end skips the loop, and only
        // the "_total" marker is added.
        while (calendar.getTimeInMillis() <= endTime.getTime()) {
            Map<Long,Long> periodData = new LinkedHashMap<Long,Long>();
            // 开始时间
            Long stratPeriodDate = calendar.getTimeInMillis();
            int startDay = calendar.get(Calendar.DATE);
            // 下个月
            calendar.add(Calendar.MONTH, 1);
            // 下月月初
            calendar.set(Calendar.DATE, 1);
            // 本月月末
            calendar.add(Calendar.DATE, -1);

            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            int endDay = calendar.get(Calendar.DATE);
            // 结束时间
            Long endPeriodDate = calendar.getTimeInMillis();

            // 看本月月末是否小于原始结束时间，如果小于则结束时间不在本月中
            if (calendar.getTimeInMillis() < endTime.getTime()) {
                // The month ends before endTime, so the whole rest of it belongs to the term.
                periodData.put(stratPeriodDate,endPeriodDate);
                // Only the first month can be a partial start: starting on the 15th of a 31-day
                // month gives 31 - 15 + 1 = 17 and key 17_start_31.
                if (months == 0 && startDay != 1) {
                    monthTotal = endDay-startDay+1;
                    monthDivisionResultMap.put((endDay - startDay + 1)  + "_start_" + endDay, periodData);
                } else {
                    // Whole months are keyed with their end millis, which keeps keys unique even
                    // when two months have the same length.
                    monthDivisionResultMap.put((endDay - startDay + 1) + "_" + endPeriodDate, periodData);
                }

                months++;
                // 加一天
                calendar.add(Calendar.DATE, 1);
                // 时，分，秒，置零
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else {
                // 直接以结束时间为月底
                calendar.setTime(endTime);
                // Last month: the term ends inside it on day realityEndDay, while endDay still
                // holds the month's length.
                int realityEndDay = calendar.get(Calendar.DATE);
                endPeriodDate = endTime.getTime();
                periodData.put(stratPeriodDate,endPeriodDate);
                // Ending on the month's last day counts as a whole month, keyed like the others;
                // the marker then records only a partial start, or "0" when there is none.
                if (endDay == realityEndDay) {
                    if (monthTotal != 0) {
                        monthTotalKey = monthTotal + "_start";
                    } else {
                        monthTotalKey = "0";
                    }
                    monthDivisionResultMap.put(realityEndDay + "_" + endPeriodDate, periodData);
                } else {
                    // A partial end adds its day count to monthTotal: 17 start days plus 10 end
                    // days gives 27 and the marker 27_start_end.
                    if (monthTotal == 0) {
                        monthTotal = realityEndDay;
                        monthTotalKey = monthTotal + "_end";
                    } else {
                        monthTotal += realityEndDay;
                        monthTotalKey = monthTotal+"_start_end";
                    }
                    monthDivisionResultMap.put(realityEndDay + "_end_" + endDay, periodData);
                }
                break;
            }
        }
        // Always appended last with a null value, so consumers can tell it apart from the month
        // pieces.
        monthDivisionResultMap.put(monthTotalKey+"_total",null);
        return monthDivisionResultMap;
    }

    /**
     * 判断计提时间是否在当前年月；true 不需要生成计提单
     * @param accrualTime 计提开始时间/计提结束时间
     * @param genmode 生成模式
     * @return
     */
    private boolean isCeaseGenerate(Long accrualTime,String genmode){
        // True only for generation mode "frequencygen" when accrualTime falls in the current month
        // of the current year; that range is then skipped. Other modes never skip.
        boolean flag = false;
        if ("frequencygen".equals(genmode)){
            Calendar cal = Calendar.getInstance();
            int currentMonth = cal.get(Calendar.MONTH);
            int currentYear = cal.get(Calendar.YEAR);
            cal.setTime(new Date(accrualTime));
            int accrualMonth = cal.get(Calendar.MONTH);
            int accrualYear = cal.get(Calendar.YEAR);
            if ((currentMonth == accrualMonth) && (currentYear == accrualYear)){
                flag = true;
            }
        }
        return flag;
    }
}
