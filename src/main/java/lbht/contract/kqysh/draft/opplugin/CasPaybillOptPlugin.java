/*
 * After a payment bill's pay or cancelpay operation commits, posts each bill entry's actual amount
 * back to the fxyz payment request, conventional contract and contract parameter records. Pay adds
 * the amount to the paid totals and subtracts it from the unpaid totals, and cancelpay applies the
 * exact reverse. Only bills whose sourcetype is "fxyz" are handled. kq_pushtype chooses the path:
 * "0"/"1" update paid amounts, payment and contract status and date ranges, while "2"/"3"/"4"
 * update refund and deposit figures, a payee registration and the bill's own billstatus.
 * onPreparePropertys must list every bill field read here so that the bills passed in carry those
 * fields.
 */
package lbht.contract.kqysh.draft.opplugin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no instance state, so each call works only on the bills handed to it and on the records it
 * loads and saves itself.
 */
public class CasPaybillOptPlugin extends AbstractOperationServicePlugIn {
	/**
	 * Adds the header and entry fields read in afterExecuteOperationTransaction to the field keys,
	 * so those values are present on the bills the operation passes in.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		e.getFieldKeys().add("sourcetype");
		e.getFieldKeys().add("kq_pushtype");
		e.getFieldKeys().add("kq_collectionrandomcod");
		e.getFieldKeys().add("kq_payapplication");
		e.getFieldKeys().add("entry");
		e.getFieldKeys().add("e_sourcebillid");
		e.getFieldKeys().add("e_sourcebillentryid");
		e.getFieldKeys().add("e_actamt");
		e.getFieldKeys().add("contractnumber");

	}

	/**
	 * Runs after the operation's transaction. For every matching bill entry it loads the linked
	 * records, changes their amounts in memory and saves each one straight away, so each later
	 * load sees the saves made before it.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		String operateKey = e.getOperationKey();
		// && binds tighter than ||, so the method returns when the key is neither pay nor
		// cancelpay, or when there are no data entities.
		if (!"pay".equals(operateKey) && !"cancelpay".equals(operateKey) || e.getDataEntities() == null) {
			return;
		}

		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			if (!"fxyz".equals(bill.getString("sourcetype"))) {
				continue;
			}
			String pushtype = bill.getString("kq_pushtype");
			// Push types "0"/"1" and "2"/"3"/"4" do not overlap, so at most one of the two
			// branches runs for a bill.
			if (pushtype.equals("0") || pushtype.equals("1")) {
				DynamicObjectCollection payBillentrys = bill.getDynamicObjectCollection("entry");
				for (DynamicObject payBillentry : payBillentrys) {
					long sourcebillid = payBillentry.getLong("e_sourcebillid");
					long sourcebillentryid = payBillentry.getLong("e_sourcebillentryid");
					BigDecimal actamt = payBillentry.getBigDecimal("e_actamt");
					String contractNo = payBillentry.getString("contractnumber");
					// The payment request is found by the entry's e_sourcebillid as its primary
					// key.
					DynamicObject payReqBill = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq",
							new QFilter[] { new QFilter("id", "=", Long.valueOf(sourcebillid)) });

					// 初始化空值为0BigDecimal
					if (payReqBill.getBigDecimal("fxyz_accpaidamount") == null) {
						// Setting null header totals to zero lets the add and subtract calls below
						// work on a request that has never been paid.
						payReqBill.set("fxyz_accpaidamount", BigDecimal.ZERO);
					}
					if (payReqBill.getBigDecimal("fxyz_unpaidamount") == null) {
						payReqBill.set("fxyz_unpaidamount", BigDecimal.ZERO);
					}

					// 更新付款申请头部字段
					switch (operateKey) {
					// Example: accpaid 100, unpaid 400, actamt 50 gives 150 and 350 on pay, and
					// cancelpay turns these back into 100 and 400.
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
					default:
						break;
					}

					// 更新付款申请单明细行
					DynamicObjectCollection entryentity = payReqBill.getDynamicObjectCollection("fxyz_entryentity");
					// Only the request row whose id equals e_sourcebillentryid is changed. If no
					// row matches, only the header totals move.
					for (DynamicObject dynamicObject : entryentity) {
						long id = dynamicObject.getLong("id");
						if (id == sourcebillentryid) {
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
							default:
								break;
							}
						}
					}

					// 付款状态
					if (payReqBill.getBigDecimal("fxyz_unpaidamount").compareTo(BigDecimal.ZERO) == 0) {
						// 付款状态：已付款
						payReqBill.set("fxyz_paymentstatus", "2");
					} else {
						// Unpaid equal to fxyz_amountpayables means nothing is paid. Example with
						// payable 500: unpaid 0 gives "2" above, unpaid 500 gives "0", and unpaid
						// 350 gives "1".
						if (payReqBill.getBigDecimal("fxyz_unpaidamount")
								.compareTo(payReqBill.getBigDecimal("fxyz_amountpayables")) == 0) {
							// 付款状态：未付款
							payReqBill.set("fxyz_paymentstatus", "0");
						} else {
							// 付款状态：部分付款
							payReqBill.set("fxyz_paymentstatus", "1");
						}
					}

					// The request is saved once per bill entry. A later entry pointing at the same
					// request reloads it and builds on this saved state.
					payReqBill.set("fxyz_entryentity", entryentity);
					SaveServiceHelper.save(new DynamicObject[] { payReqBill });

					// Both the contract and its parameter record are looked up by the entry's
					// contractnumber matched against fxyz_contractno.
					DynamicObject contractBill = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract",
							new QFilter[] { new QFilter("fxyz_contractno", "=", contractNo) });
					DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle("fxyz_contractparameter",
							new QFilter[] { new QFilter("fxyz_contractno", "=", contractNo) });

					// totalamount is the divisor for the paid proportion, which is rounded half-up
					// to 4 decimals.
					BigDecimal totalamount = contractBill.getBigDecimal("fxyz_totalamount");
					DynamicObjectCollection paymentinfor = contractparameter
							.getDynamicObjectCollection("fxyz_paymentinfor");

					// 更新累计付款金额
					switch (operateKey) {
					case "pay":
						// The sum is updated before the proportion is computed, so the proportion
						// uses the new sum. Example: sum 100 plus actamt 50 over total 1000 gives
						// 0.1500.
						contractBill.set("fxyz_sumamountpaid",
								contractBill.getBigDecimal("fxyz_sumamountpaid").add(actamt));
						contractBill.set("fxyz_paidproportion",
								contractBill.getBigDecimal("fxyz_sumamountpaid").divide(totalamount, 4, BigDecimal.ROUND_HALF_UP));
						contractBill.set("fxyz_unpaidamount",
								contractBill.getBigDecimal("fxyz_unpaidamount").subtract(actamt));
						contractBill.set("fxyz_paymentunpaid",
								contractBill.getBigDecimal("fxyz_paymentunpaid").subtract(actamt));
						// The parameter record gets copies of the contract's new sum, proportion
						// and fxyz_paymentunpaid. Its own fxyz_unpaidamount header field is not
						// touched here.
						contractparameter.set("fxyz_sumamountpaid", contractBill.getBigDecimal("fxyz_sumamountpaid"));
						contractparameter.set("fxyz_paidproportion", contractBill.getBigDecimal("fxyz_paidproportion"));
						contractparameter.set("fxyz_paymentunpaid", contractBill.getBigDecimal("fxyz_paymentunpaid"));

						// 已付累计金额
						for (DynamicObject dynamicObject : paymentinfor) {
							// fxyz_payid is stored as text. Only rows whose payid equals the
							// payment request id are changed; a row not yet linked (empty) is not.
							String payid = dynamicObject.getString("fxyz_payid");
							if (String.valueOf(sourcebillid).equals(payid)) {
								dynamicObject.set("fxyz_paidamount",
										dynamicObject.getBigDecimal("fxyz_paidamount").add(actamt));

								// 未付累计金额
								dynamicObject.set("fxyz_unpaidamount",
										dynamicObject.getBigDecimal("fxyz_unpaidamount").subtract(actamt));
							}
						}
						break;
					// Mirrors the pay case with each add and subtract swapped. The proportion is
					// again derived from the new sum, e.g. 150 minus 50 over 1000 gives 0.1000.
					case "cancelpay":
						contractBill.set("fxyz_sumamountpaid",
								contractBill.getBigDecimal("fxyz_sumamountpaid").subtract(actamt));
						contractBill.set("fxyz_paidproportion",
								contractBill.getBigDecimal("fxyz_sumamountpaid").divide(totalamount, 4, BigDecimal.ROUND_HALF_UP));
						contractBill.set("fxyz_unpaidamount",
								contractBill.getBigDecimal("fxyz_unpaidamount").add(actamt));
						contractBill.set("fxyz_paymentunpaid",
								contractBill.getBigDecimal("fxyz_paymentunpaid").add(actamt));
						contractparameter.set("fxyz_sumamountpaid", contractBill.getBigDecimal("fxyz_sumamountpaid"));
						contractparameter.set("fxyz_paidproportion", contractBill.getBigDecimal("fxyz_paidproportion"));
						contractparameter.set("fxyz_paymentunpaid", contractBill.getBigDecimal("fxyz_paymentunpaid"));

						// 已付累计金额
						for (DynamicObject dynamicObject : paymentinfor) {
							String payid = dynamicObject.getString("fxyz_payid");
							if (String.valueOf(sourcebillid).equals(payid)) {
								dynamicObject.set("fxyz_paidamount",
										dynamicObject.getBigDecimal("fxyz_paidamount").subtract(actamt));

								// 未付累计金额
								dynamicObject.set("fxyz_unpaidamount",
										dynamicObject.getBigDecimal("fxyz_unpaidamount").add(actamt));
							}
						}
						break;
					default:
						break;
					}

					// Only contracts of type "A" get a status. It is "C" when paid plus deduction
					// equals the total, e.g. 900 + 100 = 1000, and otherwise "B", e.g. 850 + 100
					// after a cancel of 50.
					if (contractBill.getString("fxyz_contacttype").equals("A")) {
						if (contractBill.getBigDecimal("fxyz_sumamountpaid").add(contractBill.getBigDecimal("fxyz_deduction")).compareTo(contractBill.getBigDecimal("fxyz_totalamount")) == 0) {
							contractparameter.set("fxyz_status", "C");
							contractBill.set("fxyz_status", "C");
						} else {
							contractparameter.set("fxyz_status", "B");
							contractBill.set("fxyz_status", "B");
						}
					}

					contractparameter.set("fxyz_paymentinfor", paymentinfor);

					// The contract is saved before its parameter record, once per bill entry.
					SaveServiceHelper.save(new DynamicObject[] { contractBill });
					SaveServiceHelper.save(new DynamicObject[] { contractparameter });
				}

				// After all entries are posted, the request named by kq_payapplication (matched on
				// billno) supplies the date range copied onto the contract records.
				String payapplication = bill.getString("kq_payapplication");
				// 创建过滤条件：查询billno等于payapplication的单据
				QFilter q1 = new QFilter("billno", "=", payapplication);

				// 执行查询
				DynamicObject paymentreq = BusinessDataServiceHelper.loadSingle("fxyz_paymentreq",
						"fxyz_fksqdaterangestart,fxyz_fksqdaterangeend,fxyz_contractnum", new QFilter[] { q1 });

				// A missing request, contract reference, parameter record or contract skips the
				// date update without error.
				if (paymentreq != null) {
					Date startDate = paymentreq.getDate("fxyz_fksqdaterangestart");
					Date endDate = paymentreq.getDate("fxyz_fksqdaterangeend");
					DynamicObject contractnum = paymentreq.getDynamicObject("fxyz_contractnum");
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
						if (contractparameters != null && conventionalcontract != null) {
							Date contractparameterstart = contractparameters.getDate("fxyz_fksqdaterangestart");
							Date contractparameterend = contractparameters.getDate("fxyz_fksqdaterangeend");
							Date tzfydatestart = contractparameters.getDate("fxyz_fydatestart");
							Date tzfydateend = contractparameters.getDate("fxyz_fydateend");

							Date conventionstart = conventionalcontract.getDate("fxyz_fksqdaterangestart");
							Date conventionend = conventionalcontract.getDate("fxyz_fksqdaterangeend");
							Date htfydatestart = conventionalcontract.getDate("fxyz_fydatestart");
							Date htfydateend = conventionalcontract.getDate("fxyz_fydateend");

							// Pay first copies the current fksqdaterange into the fydate fields
							// and then overwrites the range with the request's dates. Cancelpay
							// restores the range from fydate, so fydate always holds the range
							// from before the latest pay.
							switch (e.getOperationKey()) {
							case "pay":
								// 保存原日期信息
								contractparameters.set("fxyz_fydatestart", contractparameterstart);
								contractparameters.set("fxyz_fydateend", contractparameterend);
								conventionalcontract.set("fxyz_fydatestart", conventionstart);
								conventionalcontract.set("fxyz_fydateend", conventionend);

								// 同步返款日期范围
								contractparameters.set("fxyz_fksqdaterangestart", startDate);
								contractparameters.set("fxyz_fksqdaterangeend", endDate);
								conventionalcontract.set("fxyz_fksqdaterangestart", startDate);
								conventionalcontract.set("fxyz_fksqdaterangeend", endDate);
								break;
							case "cancelpay":
								// 撤销变更的日期信息
								contractparameters.set("fxyz_fksqdaterangestart", tzfydatestart);
								contractparameters.set("fxyz_fksqdaterangeend", tzfydateend);
								conventionalcontract.set("fxyz_fksqdaterangestart", htfydatestart);
								conventionalcontract.set("fxyz_fksqdaterangeend", htfydateend);
								break;
							default:
								break;
							}
							// Both records are saved with only the loaded date fields set.
							SaveServiceHelper.save(new DynamicObject[] { contractparameters });
							SaveServiceHelper.save(new DynamicObject[] { conventionalcontract });
						}
					}
				}
			}
			// These push types read the bill-level random code and application number once and
			// apply them to every entry.
			if (pushtype.equals("2") || pushtype.equals("3") || pushtype.equals("4")) {
				String collectionRandomCod = bill.getString("kq_collectionrandomcod");
				String payapplication = bill.getString("kq_payapplication");

				DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
				for (DynamicObject dynamicObject : entry) {
					BigDecimal actamt = dynamicObject.getBigDecimal("e_actamt");
					String contractnumber = dynamicObject.getString("contractnumber");
					String eSourcebillentryid = dynamicObject.getString("e_sourcebillentryid");

					// An empty random code means the request is found by billno, and the contract
					// records are also updated. Push types "2" and "4" with a non-empty code
					// change nothing beyond the bill save at the end.
					if (collectionRandomCod.equals("")) {
						if (contractnumber != null) {
							QFilter q1 = new QFilter("billno", "=", payapplication);
							// 充返款申请单
							DynamicObject paymentreq = BusinessDataServiceHelper
									.loadSingle("fxyz_paymentreq",
											"billno,fxyz_collectionrandomcod,fxyz_entryentity,fxyz_amountpaida,fxyz_unpaidamounts,fxyz_paymentstatus",
											new QFilter[] { q1 });
							// 更新费用申请单支付数据
							if (paymentreq != null) {
								DynamicObjectCollection entryentitys = paymentreq
										.getDynamicObjectCollection("fxyz_entryentity");
								// Row ids are compared as text, because e_sourcebillentryid was
								// read as a string.
								for (DynamicObject entryentity : entryentitys) {
									String pkValue = String.valueOf(entryentity.getLong("id"));
									if (pkValue.equals(eSourcebillentryid)) {
										BigDecimal unpaidamounts = entryentity.getBigDecimal("fxyz_unpaidamounts"); // 未付金额
										switch (e.getOperationKey()) {
										case "pay":
											// As for push types "0"/"1", actamt is added to the
											// paid amount. The status is paid ("2") once no entry
											// has an unpaid amount left; cancelpay makes it unpaid
											// ("0") again once no entry has a paid amount.
											entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").add(actamt));
											entryentity.set("fxyz_unpaidamounts", unpaidamounts.subtract(actamt));
											// Example: after the change, rows with unpaid 0 and 30
											// give "1", and rows with unpaid 0 and 0 give "2".
											paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_unpaidamounts").compareTo(BigDecimal.ZERO) == 0) ? "2" : "1");

											break;
										case "cancelpay":
											entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").subtract(actamt));
											entryentity.set("fxyz_unpaidamounts", unpaidamounts.add(actamt));
											paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_amountpaida").compareTo(BigDecimal.ZERO) == 0) ? "0" : "1");
											break;
										default:
											break;
										}
									}
								}
								paymentreq.set("fxyz_entryentity", entryentitys);
								SaveServiceHelper.save(new DynamicObject[] { paymentreq });
								// One filter on contract number serves both the contract and the
								// parameter load.
								QFilter q3 = new QFilter("fxyz_contractno", "=", contractnumber);
								DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle(
										"fxyz_conventionalcontract",
										"fxyz_contractno,fxyz_qualitystaentry,fxyz_refundamount,fxyz_pick,fxyz_paymentamount,fxyz_bondtype,fxyz_unredeposit,fxyz_unpaiddeposit",
										new QFilter[] { q3 });
								DynamicObject contractparameter = BusinessDataServiceHelper.loadSingle(
										"fxyz_contractparameter",
										"fxyz_contractno,fxyz_performanceentry,fxyz_refundamount,fxyz_depositentry,fxyz_paymentamount,fxyz_bondtype",
										new QFilter[] { q3 });
								// Push type "2" treats the amount as a deposit refund. Pay lowers
								// fxyz_unredeposit, and cancelpay raises it back.
								if (conventionalcontract != null && contractparameter != null
										&& pushtype.equals("2")) {// 退款
									BigDecimal srcunredeposit = conventionalcontract.getBigDecimal("fxyz_unredeposit");
									switch (e.getOperationKey()) {
									case "pay":
										conventionalcontract.set("fxyz_unredeposit",
												srcunredeposit.subtract(actamt));
										break;
									case "cancelpay":
										conventionalcontract.set("fxyz_unredeposit", srcunredeposit.add(actamt));
										break;
									default:
										break;
									}
									DynamicObjectCollection qualitystaentrys = conventionalcontract
											.getDynamicObjectCollection("fxyz_qualitystaentry");
									// Every quality row gets the amount added, not only a matched
									// row. The bill status and bond type are set inside the loop,
									// so with no rows they stay unchanged.
									for (DynamicObject qualitystaentry : qualitystaentrys) {
										BigDecimal srcreturn = qualitystaentry.getBigDecimal("fxyz_refundamount");
										switch (e.getOperationKey()) {
										case "pay":
											qualitystaentry.set("fxyz_refundamount", srcreturn.add(actamt));
											bill.set("billstatus", "D");
											conventionalcontract.set("fxyz_bondtype", "2");
											break;
										case "cancelpay":
											qualitystaentry.set("fxyz_refundamount", srcreturn.subtract(actamt));
											bill.set("billstatus", "C");
											conventionalcontract.set("fxyz_bondtype", "1");
											break;
										default:
											break;
										}
									}

									// The parameter's performance rows follow the same rule: each
									// row gets the amount added, and bond type is set to "2" on
									// pay or "1" on cancelpay.
									DynamicObjectCollection performanceentrys = contractparameter
											.getDynamicObjectCollection("fxyz_performanceentry");
									for (DynamicObject performanceentry : performanceentrys) {
										BigDecimal srcreturn = performanceentry.getBigDecimal("fxyz_refundamount");
										switch (e.getOperationKey()) {
										case "pay":
											performanceentry.set("fxyz_refundamount", srcreturn.add(actamt));
											contractparameter.set("fxyz_bondtype", "2");
											break;
										case "cancelpay":
											performanceentry.set("fxyz_refundamount", srcreturn.subtract(actamt));
											contractparameter.set("fxyz_bondtype", "1");
											break;
										default:
											break;
										}
									}
									conventionalcontract.set("fxyz_qualitystaentry", qualitystaentrys);
									contractparameter.set("fxyz_performanceentry", performanceentrys);
								}
								// Push type "4" treats the amount as a deposit payment. Pay lowers
								// fxyz_unpaiddeposit, adds the amount to every pick row and sets
								// the bill to "D"; cancelpay reverses these and sets "C".
								if (conventionalcontract != null && contractparameter != null
										&& pushtype.equals("4")) {
									BigDecimal srcUnpaiddeposit = conventionalcontract
											.getBigDecimal("fxyz_unpaiddeposit");
									switch (e.getOperationKey()) {
									case "pay":
										conventionalcontract.set("fxyz_unpaiddeposit",
												srcUnpaiddeposit.subtract(actamt));
										break;
									case "cancelpay":
										conventionalcontract.set("fxyz_unpaiddeposit", srcUnpaiddeposit.add(actamt));
										break;
									default:
										break;
									}
									DynamicObjectCollection picks = conventionalcontract
											.getDynamicObjectCollection("fxyz_pick");
									for (DynamicObject pick : picks) {
										BigDecimal srcpay = pick.getBigDecimal("fxyz_paymentamount");
										switch (e.getOperationKey()) {
										case "pay":
											pick.set("fxyz_paymentamount", srcpay.add(actamt));
											bill.set("billstatus", "D");
											break;
										case "cancelpay":
											pick.set("fxyz_paymentamount", srcpay.subtract(actamt));
											bill.set("billstatus", "C");
											break;
										default:
											break;
										}
									}
									DynamicObjectCollection depositentrys = contractparameter
											.getDynamicObjectCollection("fxyz_depositentry");
									// Each deposit row on the parameter record gets the amount
									// added on pay and removed on cancelpay.
									for (DynamicObject depositentry : depositentrys) {
										BigDecimal srcpay = depositentry.getBigDecimal("fxyz_paymentamount");
										switch (e.getOperationKey()) {
										case "pay":
											depositentry.set("fxyz_paymentamount", srcpay.add(actamt));
											break;
										case "cancelpay":
											depositentry.set("fxyz_paymentamount", srcpay.subtract(actamt));
											break;
										default:
											break;
										}
										conventionalcontract.set("fxyz_pick", picks);
										contractparameter.set("fxyz_depositentry", depositentrys);
									}
								}
								// The contract records are saved whenever both were found,
								// including for push type "3" with an empty code, where neither
								// branch above changed them.
								if (conventionalcontract != null && contractparameter != null) {
									SaveServiceHelper.save(new DynamicObject[] { conventionalcontract });
									SaveServiceHelper.save(new DynamicObject[] { contractparameter });
								}
							}
						}
					}
					// With a code and push type "3", the request is found by its collection random
					// code instead of billno.
					if (!(collectionRandomCod.equals("")) && pushtype.equals("3")) {
						QFilter q1 = new QFilter("fxyz_collectionrandomcod", "=", collectionRandomCod);
						// 充返款申请单
						DynamicObject paymentreq = BusinessDataServiceHelper
								.loadSingle("fxyz_paymentreq",
										"billno,fxyz_collectionrandomcod,fxyz_entryentity,fxyz_amountpaida,fxyz_unpaidamounts,fxyz_paymentstatus",
										new QFilter[] { q1 });
						if (paymentreq != null) {
							DynamicObjectCollection entryentitys = paymentreq
									.getDynamicObjectCollection("fxyz_entryentity");
							for (DynamicObject entryentity : entryentitys) {
								String pkValue = String.valueOf(entryentity.getLong("id"));
								if (pkValue.equals(eSourcebillentryid)) {
									BigDecimal unpaidamounts = entryentity.getBigDecimal("fxyz_unpaidamounts"); // 未付金额
									switch (e.getOperationKey()) {
									case "pay":
										entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").add(actamt));
										entryentity.set("fxyz_unpaidamounts", unpaidamounts.subtract(actamt));
										paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_unpaidamounts").compareTo(BigDecimal.ZERO) == 0) ? "2" : "1");
										// The bill status changes only when some request row
										// matches e_sourcebillentryid.
										bill.set("billstatus", "D");
										break;
									case "cancelpay":
										entryentity.set("fxyz_amountpaida", entryentity.getBigDecimal("fxyz_amountpaida").subtract(actamt));
										entryentity.set("fxyz_unpaidamounts", unpaidamounts.add(actamt));
										paymentreq.set("fxyz_paymentstatus", entryentitys.stream().allMatch(row -> row.getBigDecimal("fxyz_amountpaida").compareTo(BigDecimal.ZERO) == 0) ? "0" : "1");
										bill.set("billstatus", "C");
										break;
									default:
										break;
									}
								}
							}
							paymentreq.set("fxyz_entryentity", entryentitys);
							SaveServiceHelper.save(new DynamicObject[] { paymentreq });

							// Every payee registration row gets the refund amount replaced by this
							// entry's actamt, not added to it. If two bill entries carry 30 and
							// 20, the rows end at 20. Cancelpay sets them to zero.
							QFilter q2 = new QFilter("fxyz_randomcode", "=", collectionRandomCod);
							DynamicObject payeereg = BusinessDataServiceHelper.loadSingle("fxyz_payeereg",
									"fxyz_randomcode,fxyz_entryentity,fxyz_refundamount,fxyz_bondstatus",
									new QFilter[] { q2 });
							if (payeereg != null) {
								DynamicObjectCollection regentrys = payeereg
										.getDynamicObjectCollection("fxyz_entryentity");
								for (DynamicObject regentry : regentrys) {
									switch (e.getOperationKey()) {
									case "pay":
										regentry.set("fxyz_refundamount", actamt);
										payeereg.set("fxyz_bondstatus", "2");
										break;
									case "cancelpay":
										regentry.set("fxyz_refundamount", BigDecimal.ZERO);
										payeereg.set("fxyz_bondstatus", "0");
										break;
									default:
										break;
									}

								}
								payeereg.set("fxyz_entryentity", regentrys);
								SaveServiceHelper.save(new DynamicObject[] { payeereg });
							}
						}
					}
				}
				// The bill is saved once after all of its entries, so any billstatus set above is
				// stored.
				SaveServiceHelper.save(new DynamicObject[] { bill });
			}
		}
	}

	/**
	 * Builds a DataSet whose rows are the arrays in coll, read in the order of the clums names and
	 * clumTypes types. The Algo is named after the class name followed by methodname.
	 */
	private DataSet createEmptyData(Collection<Object[]> coll, String[] clums, DataType[] clumTypes, String methodname) {
		RowMeta rowMeta = RowMetaFactory.createRowMeta(clums, clumTypes);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		DataSet resultDataSet = Algo.create(getClass().getName() + methodname).createDataSet(new Input[] { inputs });
		return resultDataSet;
	}

}
