/*
 * Writes the outcome of bank-channel payments back to payment requests, contracts and contract
 * parameter records. synContract takes a list of result maps and keeps only successful items whose
 * cas_paybill has source type fxyz. It passes the operation and bill id to
 * payAndCancelPaySyncContract. For push types 0 and 1, that method moves each bill entry's actual
 * amount between the paid and unpaid figures, then shifts the contract's date ranges; bondamount
 * then handles push types 2 to 4. Every save runs in its own new transaction, and a failed save is
 * rolled back and logged without stopping the remaining work.
 */
package lbht.contract.kqysh.draft.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import lbht.contract.kqysh.draft.mservice.api.ICasPayBillSynContract;

/**
 * 合同管理云： 推付款业务界面 银企对接返回反写合同云信息
 */
public class CasPayBillSynContractImpl implements ICasPayBillSynContract {

	/**
	 * Shared logger for the class; every progress line and every save failure is written at info
	 * level.
	 */
	private static final Log logger = LogFactory.getLog(CasPayBillSynContractImpl.class);

	/**
	 * params must be a List of Map, and each map needs operate, targetpk as a Long and issuccess
	 * as a Boolean. Items are handled one by one in list order. An empty list only logs the start
	 * and end lines.
	 */
	@Override
	public void synContract(Object params) {
		logger.info("星河合同云:银企返回开始反写合同云信息:" + System.currentTimeMillis());
		// 读取参数
		List<Map<String, Object>> disposeData = (List<Map<String, Object>>) params;
		// 定义
		Map<String, Object> applyMap;
		// 遍历
		for (Iterator applyIterator = disposeData.iterator(); applyIterator.hasNext();) {
			// 取值
			applyMap = (Map<String, Object>) (applyIterator.next());
			// The whole map is serialized to JSON so the log records exactly which keys and values
			// arrived for each item.
			logger.info("星河合同云:反写参数：map：" + SerializationUtils.toJsonString(applyMap));
			// 业务操作
			String operate = applyMap.get("operate").toString();
			// 业务单据id
			Long targetPk = (Long) applyMap.get("targetpk");
			// 业务操作成功
			Boolean isSuccess = (Boolean) applyMap.get("issuccess");
			// An unsuccessful item is only logged; its operate and targetpk are read but not used.
			if (!isSuccess) {
				logger.info("星河合同云:已支付但支付未成功!");
			} else {
				// 判断是否属于合同管理下推付款业务
				boolean isContractPayment = QueryServiceHelper.exists("cas_paybill",
						new QFilter[] { new QFilter("id", "=", targetPk), new QFilter("sourcetype", "=", "fxyz") });
				// Both filters apply together, so the bill must have this id and also the source
				// type fxyz; bills created any other way are left untouched.
				if (isContractPayment) {
					// 属于
					payAndCancelPaySyncContract(operate, targetPk);
				} else {
					// 不属于
					logger.info("星河合同云:不属于合同管理下推付款业务，不需要反写合同云信息:" + System.currentTimeMillis());
				}
			}
		}
		logger.info("星河合同云:银企返回反写合同云信息完成:" + System.currentTimeMillis());
	}

	private void payAndCancelPaySyncContract(String operateKey, Long targetPk) {
		// Only pay and cancelpay do any work; any other operate value returns without loading the
		// bill.
		if ("pay".equals(operateKey) || "cancelpay".equals(operateKey)) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(targetPk, "cas_paybill");
			String paymentchannel = bill.getString("paymentchannel");
			// Only bills whose payment channel is "bei" are written back; bills on any other
			// channel just log a line.
			if ("bei".equals(paymentchannel)) {
				String pushtype = bill.getString("kq_pushtype");
				DynamicObjectCollection payBillentrys = bill.getDynamicObjectCollection("entry");
				// Bond and deposit bills (push types 2-4) change only the bond figures below.
				if ("0".equals(pushtype) || "1".equals(pushtype)) {
					// Each bill entry is handled on its own: the request, contract and parameter
					// are loaded fresh and saved in a new transaction at the end of the iteration.
					// Because that transaction commits before the next entry loads, two entries
					// that point at the same request see each other's changes. For example,
					// entries of 100 and 200 against a request with 0 accumulated leave it at 300.
					for (DynamicObject payBillentry : payBillentrys) {
						// e_sourcebillid is the request id and e_sourcebillentryid the request
						// entry id, while contractnumber finds both the contract and its parameter
						// record.
						long sourcebillid = payBillentry.getLong("e_sourcebillid");
						long sourcebillentryid = payBillentry.getLong("e_sourcebillentryid");
						BigDecimal actamt = payBillentry.getBigDecimal("e_actamt");
						String contractNo = payBillentry.getString("contractnumber");
						DynamicObject payReqBill = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq",
								new QFilter[] { new QFilter("id", "=", Long.valueOf(sourcebillid)) });
						// 付款申请单累计已付金额
						if (payReqBill.getBigDecimal("fxyz_accpaidamount") == null)
							payReqBill.set("fxyz_accpaidamount", BigDecimal.ZERO);
						// 付款申请单未付金额
						if (payReqBill.getBigDecimal("fxyz_unpaidamount") == null)
							payReqBill.set("fxyz_unpaidamount", BigDecimal.ZERO);
						// No default branch is needed, because the check at the top of the method
						// lets only pay and cancelpay reach this point.
						switch (operateKey) {
						case "pay":
							payReqBill.set("fxyz_accpaidamount",
									payReqBill.getBigDecimal("fxyz_accpaidamount").add(actamt));
							payReqBill.set("fxyz_unpaidamount",
									payReqBill.getBigDecimal("fxyz_unpaidamount").subtract(actamt));
							break;
						case "cancelpay":
							payReqBill.set("fxyz_accpaidamount",
									payReqBill.getBigDecimal("fxyz_accpaidamount").subtract(actamt));
							payReqBill.set("fxyz_unpaidamount",
									payReqBill.getBigDecimal("fxyz_unpaidamount").add(actamt));
							break;
						}
						DynamicObjectCollection entryentity = payReqBill.getDynamicObjectCollection("fxyz_entryentity");
						for (DynamicObject dynamicObject : entryentity) {
							// 付款申请单分录id
							long id = dynamicObject.getLong("id");
							// Only the request entry whose id equals the bill entry's source entry
							// id changes. If none matches, the header totals still move but no
							// entry does.
							if (id == sourcebillentryid) {
								// 已付金额
								switch (operateKey) {
								case "pay":
									dynamicObject.set("fxyz_amountpaida",
											dynamicObject.getBigDecimal("fxyz_amountpaida").add(actamt));
									dynamicObject.set("fxyz_unpaidamounts",
											dynamicObject.getBigDecimal("fxyz_unpaidamounts").subtract(actamt));
									break;
								case "cancelpay":
									dynamicObject.set("fxyz_amountpaida",
											dynamicObject.getBigDecimal("fxyz_amountpaida").subtract(actamt));
									dynamicObject.set("fxyz_unpaidamounts",
											dynamicObject.getBigDecimal("fxyz_unpaidamounts").add(actamt));
									break;
								}
							}
						}
						// 付款状态：未付金额为零为2，未付金额等于应付金额为0，否则为1
						if (payReqBill.getBigDecimal("fxyz_unpaidamount").compareTo(BigDecimal.ZERO) == 0) {
							payReqBill.set("fxyz_paymentstatus", "2");
						} else {
							if (payReqBill.getBigDecimal("fxyz_unpaidamount")
									.compareTo(payReqBill.getBigDecimal("fxyz_amountpayables")) == 0) {
								payReqBill.set("fxyz_paymentstatus", "0");
							} else {
								payReqBill.set("fxyz_paymentstatus", "1");
							}

						}
						// The edited entry collection is set back on the request so the saved
						// request carries the changed entries.
						payReqBill.set("fxyz_entryentity", entryentity);

						// 常规合同
						DynamicObject contractBill = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract",
								new QFilter[] { new QFilter("fxyz_contractno", "=", contractNo) });
						// 合同参数
						DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
								new QFilter[] { new QFilter("fxyz_contractno", "=", contractNo) });
						// 含税金额总计
						BigDecimal totalamount = contractBill.getBigDecimal("fxyz_totalamount");
						// paymentinfor holds the parameter record's plan rows, which are matched
						// to this request through fxyz_payid further down.
						DynamicObjectCollection paymentinfor = contractparameter
								.getDynamicObjectCollection("fxyz_paymentinfor");
						// 累计付款金额
						switch (operateKey) {
						case "pay":
							// The proportion is computed after the new sum is set, so it uses the
							// updated total. With a contract total of 1000 and 200 already paid,
							// paying 100 gives a sum of 300 and a proportion of 0.3000 (four
							// decimals, half up).
							contractBill.set("fxyz_sumamountpaid",
									contractBill.getBigDecimal("fxyz_sumamountpaid").add(actamt));
							// 已支付比例
							contractBill.set("fxyz_paidproportion",
									contractBill.getBigDecimal("fxyz_sumamountpaid").divide(totalamount, 4, BigDecimal.ROUND_HALF_UP));
							// 未付款余额:累计未付余额
							contractBill.set("fxyz_unpaidamount",
									contractBill.getBigDecimal("fxyz_unpaidamount").subtract(actamt));
							// 付款未付金额,未支付的付款金额
							contractBill.set("fxyz_paymentunpaid",
									contractBill.getBigDecimal("fxyz_paymentunpaid").subtract(actamt));
							// The parameter record copies three figures from the contract after
							// the contract's update, so both records hold the same values.
							contractparameter.set("fxyz_sumamountpaid", contractBill.getBigDecimal("fxyz_sumamountpaid"));
							contractparameter.set("fxyz_paidproportion", contractBill.getBigDecimal("fxyz_paidproportion"));
							contractparameter.set("fxyz_paymentunpaid", contractBill.getBigDecimal("fxyz_paymentunpaid"));
							// 分录
							for (DynamicObject dynamicObject : paymentinfor) {
								// fxyz_payid is stored as text. A plan row not yet linked to a
								// request (empty) matches no request.
								String payid = dynamicObject.getString("fxyz_payid");
								if (String.valueOf(sourcebillid).equals(payid)) {
									// 已付金额
									dynamicObject.set("fxyz_paidamount",
											dynamicObject.getBigDecimal("fxyz_paidamount").add(actamt));
									dynamicObject.set("fxyz_unpaidamount",
											dynamicObject.getBigDecimal("fxyz_unpaidamount").subtract(actamt));
								}
							}
							break;
						// cancelpay applies the exact reverse of pay to the same contract figures,
						// parameter copies and matching plan rows.
						case "cancelpay":
							contractBill.set("fxyz_sumamountpaid",
									contractBill.getBigDecimal("fxyz_sumamountpaid").subtract(actamt));
							// 已支付比例
							contractBill.set("fxyz_paidproportion",
									contractBill.getBigDecimal("fxyz_sumamountpaid").divide(totalamount, 4, BigDecimal.ROUND_HALF_UP));
							// 未付款余额:累计未付余额
							contractBill.set("fxyz_unpaidamount",
									contractBill.getBigDecimal("fxyz_unpaidamount").add(actamt));
							// 付款未付金额,未支付的付款金额
							contractBill.set("fxyz_paymentunpaid",
									contractBill.getBigDecimal("fxyz_paymentunpaid").add(actamt));
							// 分录
							contractparameter.set("fxyz_sumamountpaid", contractBill.getBigDecimal("fxyz_sumamountpaid"));
							contractparameter.set("fxyz_paidproportion", contractBill.getBigDecimal("fxyz_paidproportion"));
							contractparameter.set("fxyz_paymentunpaid", contractBill.getBigDecimal("fxyz_paymentunpaid"));
							for (DynamicObject dynamicObject : paymentinfor) {
								String payid = dynamicObject.getString("fxyz_payid");
								if (String.valueOf(sourcebillid).equals(payid)) {
									// 已付金额
									dynamicObject.set("fxyz_paidamount",
											dynamicObject.getBigDecimal("fxyz_paidamount").subtract(actamt));
									dynamicObject.set("fxyz_unpaidamount",
											dynamicObject.getBigDecimal("fxyz_unpaidamount").add(actamt));
								}
							}
							break;
						}
						// A合同状态更新:如果累计付款金额+扣款金额 = 含税金额总计，那么状态为C，否则为B
						if (contractBill.getString("fxyz_contacttype").equals("A")) {
							if (contractBill.getBigDecimal("fxyz_sumamountpaid")
									.add(contractBill.getBigDecimal("fxyz_deduction"))
									.compareTo(contractBill.getBigDecimal("fxyz_totalamount")) == 0) {
								contractparameter.set("fxyz_status", "C");
								contractBill.set("fxyz_status", "C");
							} else {
								contractparameter.set("fxyz_status", "B");
								contractBill.set("fxyz_status", "B");
							}
						}
						// The edited plan rows are set back so the saved parameter record includes
						// them.
						contractparameter.set("fxyz_paymentinfor", paymentinfor);
						// The three saves share one new transaction. If any save throws, all three
						// are rolled back for this entry only and the error is logged; entries
						// that were saved earlier stay committed, and the loop goes on.
						try (TXHandle h = TX.requiresNew()) {
							try {
								SaveServiceHelper.save(new DynamicObject[] { payReqBill });
								SaveServiceHelper.save(new DynamicObject[] { contractBill });
								SaveServiceHelper.save(new DynamicObject[] { contractparameter });
							} catch (Throwable e) {
								h.markRollback();
								logger.info("星河合同云:反写报错:" + this.printErrorInfo(e));
							}
						}
					}
					// After all entries, the request whose billno equals kq_payapplication is
					// loaded with only its date range and contract link, so its range can be
					// copied onto the contract.
					String payapplication = bill.getString("kq_payapplication");
					QFilter q1 = new QFilter("billno", "=", payapplication);
					DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq",
							"fxyz_fksqdaterangestart,fxyz_fksqdaterangeend,fxyz_contractnum", new QFilter[] { q1 });
					if (paymentreq != null) {
						Date startDate = paymentreq.getDate("fxyz_fksqdaterangestart");
						Date endDate = paymentreq.getDate("fxyz_fksqdaterangeend");
						DynamicObject contractnum = paymentreq.getDynamicObject("fxyz_contractnum");
						// A request with no linked contract gets no date write-back.
						if (contractnum != null) {
							String contractno = contractnum.getString("fxyz_contractno");
							QFilter q2 = new QFilter("fxyz_contractno", "=", contractno);
							DynamicObject contractparameters = BusinessDataServiceHelper.loadSingle(
									"fxyz_contractparameter",
									"fxyz_fksqdaterangestart,fxyz_fksqdaterangeend,fxyz_fydatestart,fxyz_fydateend",
									new QFilter[] { q2 });
							QFilter q3 = new QFilter("fxyz_contractno", "=", contractno);
							DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle(
									"fxyz_conventionalcontract",
									"fxyz_fksqdaterangestart,fxyz_fksqdaterangeend,fxyz_fydatestart,fxyz_fydateend",
									new QFilter[] { q3 });
							// The dates move only when both the parameter record and the contract
							// are found by the linked contract number.
							if (contractparameters != null && conventionalcontract != null) {
								Date contractparameterstart = contractparameters.getDate("fxyz_fksqdaterangestart");
								Date contractparameterend = contractparameters.getDate("fxyz_fksqdaterangeend");
								Date tzfydatestart = contractparameters.getDate("fxyz_fydatestart");
								Date tzfydateend = contractparameters.getDate("fxyz_fydateend");
								Date conventionstart = conventionalcontract.getDate("fxyz_fksqdaterangestart");
								Date conventionend = conventionalcontract.getDate("fxyz_fksqdaterangeend");
								Date htfydatestart = conventionalcontract.getDate("fxyz_fydatestart");
								Date htfydateend = conventionalcontract.getDate("fxyz_fydateend");
								switch (operateKey) {
								// On pay, the fy dates take the current fksq range first, and only
								// then is the fksq range replaced by the request's range.
								// Reversing the order would lose the earlier range. For example,
								// with the contract on range A and the request on range B, the
								// result is fy set to A and fksq set to B.
								case "pay":
									contractparameters.set("fxyz_fydatestart", contractparameterstart);
									contractparameters.set("fxyz_fydateend", contractparameterend);
									conventionalcontract.set("fxyz_fydatestart", conventionstart);
									conventionalcontract.set("fxyz_fydateend", conventionend);

									contractparameters.set("fxyz_fksqdaterangestart", startDate);
									contractparameters.set("fxyz_fksqdaterangeend", endDate);
									conventionalcontract.set("fxyz_fksqdaterangestart", startDate);
									conventionalcontract.set("fxyz_fksqdaterangeend", endDate);
									break;
								// cancelpay restores the fksq range from the fy dates and leaves
								// the fy dates as they are, so only one earlier range is kept.
								case "cancelpay":
									contractparameters.set("fxyz_fksqdaterangestart", tzfydatestart);
									contractparameters.set("fxyz_fksqdaterangeend", tzfydateend);
									conventionalcontract.set("fxyz_fksqdaterangestart", htfydatestart);
									conventionalcontract.set("fxyz_fksqdaterangeend", htfydateend);
									break;
								}
							}
							// This transaction is opened whenever the request links a contract,
							// even if the null check above skipped the date changes.
							try (TXHandle h = TX.requiresNew()) {
								try {
									SaveServiceHelper.save(new DynamicObject[] { contractparameters });
									SaveServiceHelper.save(new DynamicObject[] { conventionalcontract });
								} catch (Throwable e) {
									h.markRollback();
									logger.info("星河合同云:反写报错:" + this.printErrorInfo(e));
								}
							}
						}
					}
				}
				// Called for every bank-channel bill whatever its push type; bondamount itself
				// acts only for types 2, 3 and 4.
				this.bondamount(pushtype, bill, operateKey);
			} else {
				logger.info("星河合同云:合同支付方式非银企互联，不执行反写!");
			}
		}

	}

	/**
	 * For push types 2 to 4, writes deposit and bond figures back, choosing the path by
	 * kq_collectionrandomcod. If it is empty and the entry has a contract number, the request is
	 * found by billno and updated together with the contract and parameter record. If it is not
	 * empty and the push type is 3, the request is found by that code and the payee register is
	 * updated. The bill itself is saved last, with billstatus D after a pay or C after a cancelpay
	 * wherever a branch set it.
	 */
	private void bondamount(String pushtype, DynamicObject bill, String operateKey) {
		if (pushtype.equals("2") || pushtype.equals("3") || pushtype.equals("4")) {
			// 退付标志
			String collectionRandomCod = bill.getString("kq_collectionrandomcod");
			// 付款申请单
			String payapplication = bill.getString("kq_payapplication");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject dynamicObject : entry) {
				// 实付金额
				BigDecimal actamt = dynamicObject.getBigDecimal("e_actamt");
				String contractnumber = dynamicObject.getString("contractnumber");
				// 来源单据分录id(付款申请单的分录id)
				String eSourcebillentryid = dynamicObject.getString("e_sourcebillentryid");
				// The two branches are exclusive for any flag value. For example, type 3 with an
				// empty flag takes only this branch, and type 2 with a non-empty flag takes
				// neither.
				if (collectionRandomCod.equals("") && contractnumber != null) {
					// 付款申请单
					QFilter q1 = new QFilter("billno", "=", payapplication);
					// The request is reloaded for each bill entry, so changes saved for earlier
					// entries are visible here.
					DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq",
							"billno,fxyz_collectionrandomcod,fxyz_entryentity,fxyz_amountpaida,fxyz_unpaidamounts,fxyz_paymentstatus",
							new QFilter[] { q1 });
					if (paymentreq != null) {
						// 付款申请单
						DynamicObjectCollection entryentitys = paymentreq.getDynamicObjectCollection("fxyz_entryentity");
						for (DynamicObject entryentity : entryentitys) {
							// 付款申请单分录id
							String pkValue = String.valueOf(entryentity.getLong("id"));
							// The match compares strings, because the source entry id was read
							// with getString and the request entry id is turned into text.
							if (pkValue.equals(eSourcebillentryid)) {
								BigDecimal unpaidamounts = entryentity.getBigDecimal("fxyz_unpaidamounts");
								// 已付金额
								switch (operateKey) {
								case "pay":
									// As in payAndCancelPaySyncContract, the paid amount adds up
									// the payments. The request is paid (2) once no entry has an
									// unpaid amount left; a cancelpay makes it unpaid (0) again
									// once no entry has a paid amount.
									entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").add(actamt));
									entryentity.set("fxyz_unpaidamounts", unpaidamounts.subtract(actamt));
									// allMatch runs after the current entry has been updated, so
									// the new value counts. With entries unpaid 0 and 50, paying
									// 50 on the second gives status 2; if the first had 10 left,
									// the status is 1.
									paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_unpaidamounts").compareTo(BigDecimal.ZERO) == 0) ? "2" : "1");
									break;
								case "cancelpay":
									entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").subtract(actamt));
									entryentity.set("fxyz_unpaidamounts", unpaidamounts.add(actamt));
									// With entries paid 0 and 50, cancelling the 50 leaves no paid
									// amount on any entry and gives status 0.
									paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_amountpaida").compareTo(BigDecimal.ZERO) == 0) ? "0" : "1");
									break;
								}
							}
						}
						// The edited entries are set back so they are part of the request saved
						// below.
						paymentreq.set("fxyz_entryentity", entryentitys);
						// 常规合同
						QFilter q3 = new QFilter("fxyz_contractno", "=", contractnumber);
						DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle(
								"fxyz_conventionalcontract",
								"fxyz_contractno,fxyz_qualitystaentry,fxyz_refundamount,fxyz_pick,fxyz_paymentamount,fxyz_unredeposit,fxyz_unpaiddeposit",
								new QFilter[] { q3 });
						// 合同参数
						DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle(
								"fxyz_contractparameter",
								"fxyz_contractno,fxyz_performanceentry,fxyz_refundamount,fxyz_depositentry,fxyz_paymentamount",
								new QFilter[] { q3 });
						// 推送类型为2
						if (conventionalcontract != null && contractparameter != null && pushtype.equals("2")) {
							BigDecimal srcunredeposit = conventionalcontract.getBigDecimal("fxyz_unredeposit");
							switch (operateKey) {
							case "pay":
								conventionalcontract.set("fxyz_unredeposit", srcunredeposit.subtract(actamt));
								break;
							case "cancelpay":
								conventionalcontract.set("fxyz_unredeposit", srcunredeposit.add(actamt));
								break;
							}
							DynamicObjectCollection qualitystaentrys = conventionalcontract
									.getDynamicObjectCollection("fxyz_qualitystaentry");
							for (DynamicObject qualitystaentry : qualitystaentrys) {
								// 累计已退货款
								BigDecimal srcreturn = qualitystaentry.getBigDecimal("fxyz_refundamount");
								switch (operateKey) {
								case "pay":
									qualitystaentry.set("fxyz_refundamount", srcreturn.add(actamt));
									// billstatus changes only on the bill object in memory; it is
									// persisted by the save at the end of the method.
									bill.set("billstatus", "D");
									break;
								case "cancelpay":
									qualitystaentry.set("fxyz_refundamount", srcreturn.subtract(actamt));
									bill.set("billstatus", "C");
									break;
								}
							}
							DynamicObjectCollection performanceentrys = contractparameter
									.getDynamicObjectCollection("fxyz_performanceentry");
							for (DynamicObject performanceentry : performanceentrys) {
								// 累计已退货款
								BigDecimal srcreturn = performanceentry.getBigDecimal("fxyz_refundamount");
								switch (operateKey) {
								case "pay":
									performanceentry.set("fxyz_refundamount", srcreturn.add(actamt));
									break;
								case "cancelpay":
									performanceentry.set("fxyz_refundamount", srcreturn.subtract(actamt));
									break;
								}
							}
							conventionalcontract.set("fxyz_qualitystaentry", qualitystaentrys);
							contractparameter.set("fxyz_performanceentry", performanceentrys);
						}

						// 推送类型为4
						if (conventionalcontract != null && contractparameter != null && pushtype.equals("4")) {
							BigDecimal srcUnpaiddeposit = conventionalcontract.getBigDecimal("fxyz_unpaiddeposit");
							switch (operateKey) {
							case "pay":
								conventionalcontract.set("fxyz_unpaiddeposit", srcUnpaiddeposit.subtract(actamt));
								break;
							case "cancelpay":
								conventionalcontract.set("fxyz_unpaiddeposit", srcUnpaiddeposit.add(actamt));
								break;
							}
							DynamicObjectCollection picks = conventionalcontract.getDynamicObjectCollection("fxyz_pick");
							for (DynamicObject pick : picks) {
								// 已付金额
								BigDecimal srcpay = pick.getBigDecimal("fxyz_paymentamount");
								switch (operateKey) {
								case "pay":
									pick.set("fxyz_paymentamount", srcpay.add(actamt));
									bill.set("billstatus", "D");
									break;
								case "cancelpay":
									pick.set("fxyz_paymentamount", srcpay.subtract(actamt));
									bill.set("billstatus", "C");

									break;
								}
							}
							DynamicObjectCollection depositentrys = contractparameter
									.getDynamicObjectCollection("fxyz_depositentry");
							for (DynamicObject depositentry : depositentrys) {
								// 已付金额
								BigDecimal srcpay = depositentry.getBigDecimal("fxyz_paymentamount");
								switch (operateKey) {
								case "pay":
									depositentry.set("fxyz_paymentamount", srcpay.add(actamt));
									break;
								case "cancelpay":
									depositentry.set("fxyz_paymentamount", srcpay.subtract(actamt));
									break;
								}
								// Both edited collections are set back so they are included in the
								// saves below.
								conventionalcontract.set("fxyz_pick", picks);
								contractparameter.set("fxyz_depositentry", depositentrys);
							}
						}
						// The request, contract and parameter record are saved together, and a
						// failure rolls back all three. A type 3 entry with an empty flag also
						// reaches this point, saving the request along with the unchanged contract
						// records.
						try (TXHandle h = TX.requiresNew()) {
							try {
								SaveServiceHelper.save(new DynamicObject[] { paymentreq });
								SaveServiceHelper.save(new DynamicObject[] { conventionalcontract });
								SaveServiceHelper.save(new DynamicObject[] { contractparameter });
							} catch (Throwable e) {
								h.markRollback();
								logger.info("星河合同云:反写报错:" + this.printErrorInfo(e));
							}
						}
					}
				}
				// For type 3 with a flag, the request is found by its fxyz_collectionrandomcod
				// instead of its billno, and the same code later finds the payee register.
				if (!collectionRandomCod.equals("") && pushtype.equals("3")) {

					QFilter q1 = new QFilter("fxyz_collectionrandomcod", "=", collectionRandomCod);
					DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq",
							"billno,fxyz_collectionrandomcod,fxyz_entryentity,fxyz_amountpaida,fxyz_unpaidamounts,fxyz_paymentstatus",
							new QFilter[] { q1 });
					if (paymentreq != null) {
						// 付款申请单
						DynamicObjectCollection entryentitys = paymentreq.getDynamicObjectCollection("fxyz_entryentity");
						for (DynamicObject entryentity : entryentitys) {
							// 付款申请单分录id
							String pkValue = String.valueOf(entryentity.getLong("id"));
							if (pkValue.equals(eSourcebillentryid)) {
								BigDecimal unpaidamounts = entryentity.getBigDecimal("fxyz_unpaidamounts");
								// 已付金额
								switch (operateKey) {
								case "pay":
									entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").add(actamt));
									entryentity.set("fxyz_unpaidamounts", unpaidamounts.subtract(actamt));
									paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_unpaidamounts").compareTo(BigDecimal.ZERO) == 0) ? "2" : "1");
									// In this branch billstatus is set only when a request entry
									// matches the bill entry's source entry id.
									bill.set("billstatus", "D");
									break;
								case "cancelpay":
									entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").subtract(actamt));
									entryentity.set("fxyz_unpaidamounts", unpaidamounts.add(actamt));
									paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_amountpaida").compareTo(BigDecimal.ZERO) == 0) ? "0" : "1");
									bill.set("billstatus", "C");
									break;
								}
							}
						}
						paymentreq.set("fxyz_entryentity", entryentitys);
						// The request is saved in its own transaction before the payee register is
						// loaded, so a failed register save does not undo the request.
						try (TXHandle h = TX.requiresNew()) {
							try {
								SaveServiceHelper.save(new DynamicObject[] { paymentreq });
							} catch (Throwable e) {
								h.markRollback();
								logger.info("星河合同云:反写报错:" + this.printErrorInfo(e));
							}
						}
						// 待退保证金表(反写保证金状态)
						QFilter q2 = new QFilter("fxyz_randomcode", "=", collectionRandomCod);
						DynamicObject payeereg = BusinessDataServiceHelper.loadSingle("fxyz_payeereg",
								"fxyz_randomcode,fxyz_entryentity,fxyz_refundamount,fxyz_bondstatus",
								new QFilter[] { q2 });
						if (payeereg != null) {
							DynamicObjectCollection regentrys = payeereg.getDynamicObjectCollection("fxyz_entryentity");
							// Every register row's refund amount is replaced by this bill entry's
							// amount rather than added to; cancelpay sets it to zero. The bond
							// status becomes 2 after pay and 0 after cancelpay. With several bill
							// entries, the last one processed decides the values.
							for (DynamicObject regentry : regentrys) {
								// 可退保证金金额
								switch (operateKey) {
								case "pay":
									regentry.set("fxyz_refundamount", actamt);
									payeereg.set("fxyz_bondstatus", "2");
									break;
								case "cancelpay":
									regentry.set("fxyz_refundamount", BigDecimal.ZERO);
									payeereg.set("fxyz_bondstatus", "0");
									break;
								}
							}
							payeereg.set("fxyz_entryentity", regentrys);
							try (TXHandle h = TX.requiresNew()) {
								try {
									SaveServiceHelper.save(new DynamicObject[] { payeereg });
								} catch (Throwable e) {
									h.markRollback();
									logger.info("星河合同云:反写报错:" + this.printErrorInfo(e));
								}
							}
						}
					}
				}
			}
			// The bill is saved once after all entries, which commits the billstatus; it is saved
			// even when no branch changed it.
			try (TXHandle h = TX.requiresNew()) {
				try {
					SaveServiceHelper.save(new DynamicObject[] { bill });
				} catch (Throwable e) {
					h.markRollback();
					logger.info("星河合同云:反写报错:" + this.printErrorInfo(e));
				}
			}
		}
	}

	/**
	 * Builds an in-memory DataSet. The column names and types pair up by position into a row meta,
	 * the collection rows become its input, and the Algo is named with the class name plus
	 * methodname. Each Object[] must follow the column order.
	 */
	private DataSet createEmptyData(Collection<Object[]> coll, String[] clums, DataType[] clumTypes, String methodname) {
		RowMeta rowMeta = RowMetaFactory.createRowMeta(clums, clumTypes);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		DataSet resultDataSet = Algo.create(this.getClass().getName() + methodname).createDataSet(new Input[] { inputs });
		return resultDataSet;
	}

	/**
	 * Joins each stack frame's toString with no separator and leaves out the throwable's class and
	 * message, so the log shows frames only. For example, frames a and b give the text "ab".
	 */
	private String printErrorInfo(Throwable e) {
		Iterator stackIterator = Arrays.stream(e.getStackTrace()).iterator();
		String msg = "";
		while (stackIterator.hasNext()) {
			StackTraceElement error = (StackTraceElement) stackIterator.next();
			msg = msg + error.toString();
		}
		return msg;
	}

}
