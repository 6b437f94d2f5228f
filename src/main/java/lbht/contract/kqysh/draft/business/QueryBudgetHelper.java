/*
 * Fills the budget columns fxyz_budgetamount and fxyz_budgetamountMsg on a form's entry rows by
 * sending a bill object to the queryBalance method of the BgControlService business service.
 * buildBudgetAmountFields refreshes every row of a named entry in one call and matches each
 * returned result to a row. buildBudgetAmountField refreshes a single row: genBgDynamicObject
 * builds a one-row bill and queryBudgetAmountMap reads the result. Both paths go through
 * queryBudgetAmount, which turns a thrown call failure into a JSON array whose first object has
 * success false, so callers check one shape. structureBudgetMsg formats the budget, occupation,
 * execution and balance figures with the header currency's sign and precision.
 */
package lbht.contract.kqysh.draft.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 调预算接口查询预算余额
 */
public class QueryBudgetHelper {

	private static final Log logger = LogFactory.getLog(QueryBudgetHelper.class);

	/**
	 * 组装整张单据所有分录的预算余额值
	 *
	 * @param view        当前表单视图对象
	 * @param entryName   分录标识
	 * @param allocatName 分录中预算分配属性标识
	 */
	public static void buildBudgetAmountFields(IFormView view, String entryName, String allocatName) {
		logger.info("buildBudgetAmountField 组装预算开始");
		IDataModel model = view.getModel();
		// The flag read here is written back before each exit, so the budget values this method
		// sets leave the form's data-changed state as it was on entry.
		boolean dataChange = model.getDataChanged();
		model.setDataChanged(dataChange);
		Boolean isHaveExpenseItem = Boolean.FALSE;

		Map<String, String> expenseSign = new HashMap<>();
		expenseSign.put("expenseEntrySign", entryName);
		expenseSign.put("expenseItemSign", allocatName);
		expenseSign.put("entryCurrency", "");

		String expenseEntrySign = expenseSign.get("expenseEntrySign");
		String expenseItemSign = expenseSign.get("expenseItemSign");
		DynamicObjectCollection expenseEntryEntity = null;
		expenseEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(expenseEntrySign);
		logger.info("expenseEntryEntity 判断开始");
		// Only presence matters: the scan stops at the first row whose allocation property is
		// filled.
		if (expenseEntryEntity != null && expenseEntryEntity.size() > 0) {
			for (int i = 0; i < expenseEntryEntity.size(); i++) {
				DynamicObject expenseEntry = expenseEntryEntity.get(i);
				DynamicObject expenseItem = expenseEntry.getDynamicObject(expenseItemSign);
				if (expenseItem != null) {
					isHaveExpenseItem = Boolean.TRUE;
					break;
				}
			}
		}

		if (isHaveExpenseItem) {
			DynamicObject billObj = model.getDataEntity(true);
			DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
			DynamicObjectCollection newExpenseEntryEntity = new DynamicObjectCollection();
			// Rows without an allocation value are removed from the cloned bill's entry before it
			// is sent, so the service only receives filled rows; the row index i used further down
			// still counts rows of the model's full entry.
			newExpenseEntryEntity = newBillObj.getDynamicObjectCollection(expenseEntrySign);
			// 去掉未填写预算分配属性的分录行
			Iterator<DynamicObject> entrys = newExpenseEntryEntity.iterator();
			while (entrys.hasNext()) {
				DynamicObject entry = entrys.next();
				DynamicObject expenseItem = entry.getDynamicObject(expenseItemSign);
				if (expenseItem == null) {
					entrys.remove();
				}
			}
			String budgetData = queryBudgetAmount(newBillObj);
			// The row count comes from the model's entry, not the trimmed clone, because every
			// form row is written back.
			int expenseEntrySize = expenseEntryEntity == null ? 0 : expenseEntryEntity.size();
			List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
			if (budgetDataArray != null && budgetDataArray.size() > 0) {
				// Failure is judged on the first element only, whether it came from the service or
				// from getErrorMessage; then every row gets a blank amount and "-" as its message.
				if (budgetDataArray.get(0).get("success") != null && !(Boolean) budgetDataArray.get(0).get("success")) {
					for (int i = 0; i < expenseEntrySize; i++) {
						model.setValue("fxyz_budgetamount", "", i);
						model.setValue("fxyz_budgetamountMsg", "-", i);
					}
					model.setDataChanged(dataChange);
					return;
				}
				// For each form row the results are scanned for the first one that belongs to it.
				// Example: a row with seq 3 only accepts a result whose entrySeq is 3; results
				// without an Integer entrySeq are matched by dimension values in verifyProp.
				for (int i = 0; i < expenseEntrySize; i++) {
					DynamicObject expenseEntry = expenseEntryEntity.get(i);
					for (int j = 0; j < budgetDataArray.size(); j++) {
						JSONObject budgetDataJson = budgetDataArray.get(j);
						if (budgetDataJson.get("entrySeq") != null && budgetDataJson.get("entrySeq") instanceof Integer) {
							int entrySeq = budgetDataJson.getIntValue("entrySeq");
							int seq = expenseEntry.getInt("seq");
							if (entrySeq != seq) {
								continue;
							}
						} else {
							boolean continueFlag = verifyProp(model, i, budgetDataJson);
							if (continueFlag) {
								continue;
							}
						}
						// The first matching result with a balance wins: the amount and the text
						// from structureBudgetMsg are written and the scan of results for this row
						// stops.
						BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
						if (budgetAmount != null) {
							// Without a header currency the amount has no sign prefix and two
							// decimal places.
							DynamicObject currency = (DynamicObject) model.getValue("fxyz_currencyfield");
							String currencySign = "";
							int amtprecision = 2;
							if (currency != null) {
								currencySign = currency.getString("sign");
								amtprecision = currency.getInt("amtprecision");
							}
							// Half-up at the currency precision: with 2, 12.345 becomes 12.35,
							// shown after the currency sign.
							String budgetCurAmount = currencySign + budgetAmount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
							model.setValue("fxyz_budgetamount", budgetCurAmount, i);
							String budgeMsgText = structureBudgetMsg(budgetDataJson, model);
							model.setValue("fxyz_budgetamountMsg", budgeMsgText, i);
							break;
						}
						// A matching result without a balance turns an amount that is not blank
						// into "无预算控制", and the scan goes on with the next result.
						if (expenseEntry.get("fxyz_budgetamount") != null
								&& !StringUtils.isBlank(expenseEntry.get("fxyz_budgetamount").toString())) {
							model.setValue("fxyz_budgetamount",
									ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
						}
					}
					// A row that is still blank after all results gets "无预算控制"; its message column
					// is left as it was on this path.
					if (expenseEntry.get("fxyz_budgetamount") == null
							|| StringUtils.isBlank(expenseEntry.get("fxyz_budgetamount").toString())) {
						model.setValue("fxyz_budgetamount",
								ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
					}
				}
			} else {
				// When the service returns no parsed entries, each row whose allocation value is
				// filled gets "无预算控制" and message "-"; other rows are not touched.
				for (int i = 0; i < expenseEntrySize; i++) {
					DynamicObject expenseEntry = expenseEntryEntity.get(i);
					if (expenseEntry.get(expenseItemSign) != null) {
						model.setValue("fxyz_budgetamount",
								ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
						model.setValue("fxyz_budgetamountMsg", "-", i);
					}
				}
			}
		} else {
			// No row has an allocation value, so clearBudget blanks the amount and sets the
			// message to "-" on every row.
			logger.info("请除费用项目不存在的情况下的预算信息,分录长度" + expenseEntryEntity.size());
			clearBudget(view, model, expenseItemSign, expenseEntryEntity,
					expenseEntryEntity == null ? 0 : expenseEntryEntity.size());
		}
		model.setDataChanged(dataChange);
	}

	/**
	 * 校验预算维度与当前分录行的值是否匹配
	 * @param model          数据模型
	 * @param i              分录行号
	 * @param budgetDataJson 预算接口返回的单条数据
	 * @return 不匹配时返回true
	 */
	private static boolean verifyProp(IDataModel model, int i, JSONObject budgetDataJson) {
		// Each key whose value is a JSONObject is treated as one budget dimension and compared
		// with row i; the method returns true at the first dimension that does not fit, and false
		// if none does, including when the result holds no dimension objects.
		boolean continueFlag = false;
		Iterator<String> keys = budgetDataJson.keySet().iterator();
		MainEntityType entity = EntityMetadataCache.getDataEntityType(model.getDataEntityType().getName());
		while (keys.hasNext()) {
			String key = keys.next();
			if (!(budgetDataJson.get(key) instanceof JSONObject)) {
				continue;
			}
			JSONObject dimensionObject = (JSONObject) budgetDataJson.get(key);
			String dimensionNumber = dimensionObject.getString("dimension.number");
			String notContain = "Period,Year,Version";
			// The test is substring containment in "Period,Year,Version", so "Year" and "Version"
			// are skipped, as is any number that is a piece of that text.
			if (dimensionNumber == null || notContain.contains(dimensionNumber)) {
				continue;
			}
			String prop = dimensionObject.getString("dimension.prop");
			if (prop == null) {
				continue;
			}
			String propField;
			// Only the last segment of a dotted path is used as the form field, for example
			// "a.b.fxyz_dept" gives "fxyz_dept".
			if (prop.contains(".")) {
				propField = prop.substring(prop.lastIndexOf('.') + 1, prop.length());
			} else {
				propField = prop;
			}
			// Dimensions whose field is not on the form's entity type cannot be checked and are
			// ignored.
			if (entity.findProperty(propField) == null) {
				continue;
			}
			String noneProp = dimensionObject.getString("dimension.none");
			// A dimension marked "none" as "true" accepts an empty field; without that mark an
			// empty field is a mismatch on the next check.
			if (noneProp != null && Boolean.parseBoolean(noneProp) && model.getValue(propField, i) == null) {
				continue;
			}
			if (model.getValue(propField, i) == null) {
				continueFlag = true;
				break;
			}
			// Only reference values are compared; plain values of the field pass.
			if (!(model.getValue(propField, i) instanceof DynamicObject)) {
				continue;
			}
			String propNumber = dimensionObject.getString("number");
			String modelPropNumber = ((DynamicObject) model.getValue(propField, i)).getString("number");
			// Numbers are compared ignoring case, and equal numbers mean this dimension fits.
			if (propNumber != null && modelPropNumber != null && propNumber.equalsIgnoreCase(modelPropNumber)) {
				continue;
			}
			// On a mismatch, an amount on the row that is not blank is first replaced by "无预算控制"
			// before the mismatch is reported.
			if (model.getValue("fxyz_budgetamount", i) != null
					&& !StringUtils.isBlank(model.getValue("fxyz_budgetamount", i).toString())) {
				model.setValue("fxyz_budgetamount",
						ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
			}
			continueFlag = true;
			break;
		}
		return continueFlag;
	}

	/**
	 * 清空分录的预算信息
	 */
	private static void clearBudget(IFormView view, IDataModel model, String expenseItemSign,
			DynamicObjectCollection expenseEntryEntity, int expenseEntrySize) {
		// Every row from 0 up to expenseEntrySize gets a blank amount and "-" as its message.
		for (int i = 0; i < expenseEntrySize; i++) {
			model.setValue("fxyz_budgetamount", "", i);
			model.setValue("fxyz_budgetamountMsg", "-", i);
		}
	}

	/**
	 * 组装预算余额值
	 *
	 * @param view      当前表单视图对象
	 * @param rowIndex  当前分录行号
	 * @param isPayBill 是否付款单
	 */
	public static void buildBudgetAmountField(IFormView view, Integer rowIndex, Boolean isPayBill) {
		IDataModel model = view.getModel();
		// A null copy means the row has no allocation value or the bill lacks the entry, so the
		// row is blanked.
		DynamicObject newBillObj = genBgDynamicObject(view, rowIndex, isPayBill);
		if (newBillObj == null) {
			model.setValue("fxyz_budgetamount", "", rowIndex);
			model.setValue("fxyz_budgetamountMsg", "-", rowIndex);
		} else {
			Map budgetMap = queryBudgetAmountMap(view, newBillObj);
			logger.info("预算查询结果" + budgetMap);
			// An empty map comes back when the first result reports failure; the row is then
			// blanked.
			if (budgetMap != null && budgetMap.size() > 0) {
				if (budgetMap.get("budgetAmount") != null) {
					DynamicObject currency = (DynamicObject) model.getValue("fxyz_currencyfield");
					String currencySign = "";
					int amtprecision = 2;
					if (currency != null) {
						currencySign = currency.getString("sign");
						amtprecision = currency.getInt("amtprecision");
					}
					// Rounded half-up at the currency precision: a balance of 1000.505 with
					// precision 2 is shown as the sign followed by 1000.51.
					String budgetCurAmount = currencySign + ((BigDecimal) budgetMap.get("budgetAmount")).setScale(amtprecision,
							BigDecimal.ROUND_HALF_UP);
					model.setValue("fxyz_budgetamount", budgetCurAmount, rowIndex);
				} else {
					model.setValue("fxyz_budgetamount",
							ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), rowIndex);
				}
				// The message is set only when the map holds one, so a failure after earlier
				// results keeps their message.
				if (budgetMap.containsKey("budgetMsg")) {
					model.setValue("fxyz_budgetamountMsg", budgetMap.get("budgetMsg"), rowIndex);
				}

			} else {
				model.setValue("fxyz_budgetamount", "", rowIndex);
				model.setValue("fxyz_budgetamountMsg", "-", rowIndex);
			}
		}
	}

	/**
	 * 封装调用预算接口的参数
	 * @param view      当前表单视图对象
	 * @param rowIndex  当前分录行号
	 * @param isPayBill 是否付款单，决定使用的分录及预算分配属性
	 * @return 只含当前分录行的单据副本，未填写预算分配属性时返回null
	 */
	public static DynamicObject genBgDynamicObject(IFormView view, Integer rowIndex, Boolean isPayBill) {

		IDataModel model = view.getModel();

		Map<String, String> expenseSign = new HashMap<>();
		// isPayBill picks which entry and allocation property are read; it is unboxed here, so it
		// must not be null.
		if (isPayBill) {
			expenseSign.put("expenseEntrySign", "fxyz_accountalentry");
			expenseSign.put("expenseItemSign", "fxyz_allocationaccount");
		} else {
			expenseSign.put("expenseEntrySign", "fxyz_budgetallocat");
			expenseSign.put("expenseItemSign", "fxyz_allocataccount");
		}
		expenseSign.put("entryCurrency", "");

		String expenseEntrySign = expenseSign.get("expenseEntrySign");
		String expenseItemSign = expenseSign.get("expenseItemSign");
		// A row without an allocation value is not sent at all and the caller receives null.
		DynamicObject expenseItem = (DynamicObject) model.getValue(expenseItemSign, rowIndex);
		if (expenseItem == null) {
			return null;
		}

		DynamicObject billObj = null;
		billObj = view.getModel().getDataEntity(true);
		DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
		// The clone's entry is emptied and refilled with a single row built from the model's
		// values for rowIndex.
		DynamicObjectCollection rows = (DynamicObjectCollection) newBillObj.get(expenseEntrySign);
		if (rows == null) {
			return null;
		}
		if (rows.size() > 0) {
			rows.clear();
		}
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		DataEntityPropertyCollection entryProps = rows.getDynamicObjectType().getProperties();
		// Each header-level property name that also exists on the entry type is copied from the
		// model at rowIndex.
		DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
		Iterator localIterator = properties.iterator();
		while (localIterator.hasNext()) {
			IDataEntityProperty property = (IDataEntityProperty) localIterator.next();
			String propertyName = property.getName();
			if (entryProps.get(propertyName) != null) {
				row.set(propertyName, model.getValue(propertyName, rowIndex));
			}
			// For the entry property whose name equals the entry type's name, each of its item
			// fields that the entry type has is copied, except seq, which is set below.
			if ((property instanceof EntryProp)) {
				if (rows.getDynamicObjectType().getName().equalsIgnoreCase(propertyName)) {
					DataEntityPropertyCollection entryentityProps = ((EntryProp) property).getItemType().getProperties();
					Iterator entryentityPropsIterator = entryentityProps.iterator();
					while (entryentityPropsIterator.hasNext()) {
						IDataEntityProperty entryentityProperty = (IDataEntityProperty) entryentityPropsIterator.next();
						String entryentityPropertyName = entryentityProperty.getName();
						if ((entryProps.get(entryentityPropertyName) != null) && (!entryentityPropertyName.equalsIgnoreCase("seq"))) {
							row.set(entryentityPropertyName, model.getValue(entryentityPropertyName, rowIndex));
						}
					}
				}
			}
		}
		// seq is one-based, so form row 0 is sent as seq 1; buildBudgetAmountFields compares the
		// service's entrySeq with this kind of seq.
		row.set("seq", rowIndex + 1);
		rows.add(row);
		// If the copied row's allocation value is still empty it is removed, and the bill is
		// returned with an empty entry rather than null.
		localIterator = rows.iterator();
		while (localIterator.hasNext()) {
			DynamicObject entry = (DynamicObject) localIterator.next();
			DynamicObject newExpenseItem = entry.getDynamicObject(expenseItemSign);
			if (newExpenseItem == null) {
				localIterator.remove();
			}
		}
		return newBillObj;
	}

	/**
	 * 查询预算余额
	 *
	 * @param view   当前表单视图对象
	 * @param billObj 单据实体对象
	 * @return 预算余额Map
	 */
	public static Map queryBudgetAmountMap(IFormView view, DynamicObject billObj) {
		String budgetData = queryBudgetAmount(billObj);
		List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
		Map budgetMap = new HashMap<>();
		if ((budgetDataArray != null) && (budgetDataArray.size() > 0)) {
			// Each result overwrites the same two keys, so with several results the last one's
			// amount and message remain.
			for (int i = 0; i < budgetDataArray.size(); i++) {
				JSONObject budgetDataJson = budgetDataArray.get(i);
				// A result reporting failure ends the loop and returns the map as filled by the
				// results before it, which is empty when the first result fails.
				if ((budgetDataJson.get("success") != null) && (!((Boolean) budgetDataJson.get("success")).booleanValue())) {
					return budgetMap;
				}
				// The balance may be null; it is still stored, and buildBudgetAmountField then
				// shows "无预算控制".
				BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
				budgetMap.put("budgetAmount", budgetAmount);
				budgetMap.put("budgetMsg", structureBudgetMsg(budgetDataJson, view.getModel()));
			}
		} else {
			// No budget data: the map has no budgetAmount, so the caller shows "无预算控制" and this
			// message.
			budgetMap.put("budgetMsg", ResManager.loadKDString("当前没有查到预算信息, 请检查预算编制", "BudgetCommonUtil_4", "fi-er-formplugin"));
		}
		return budgetMap;
	}

	/**
	 * 组装预算信息文本
	 * @param budgetDataJson
	 * @param model
	 * @return
	 */
	private static String structureBudgetMsg(JSONObject budgetDataJson, IDataModel model) {
		logger.info("预算接口返回JSON数据" + budgetDataJson);
		StringBuilder budgeMsgText = new StringBuilder();
		String resultMsg = "";
		BigDecimal budget = budgetDataJson.getBigDecimal("budget");
		BigDecimal occupation = budgetDataJson.getBigDecimal("occupation");
		BigDecimal execute = budgetDataJson.getBigDecimal("execute");
		BigDecimal balance = budgetDataJson.getBigDecimal("balance");
		if (Objects.isNull(budget) && Objects.isNull(occupation) && Objects.isNull(execute) && Objects.isNull(balance)) {
			budgeMsgText.append("-");
		} else {
			DynamicObject currency = (DynamicObject) model.getValue("fxyz_currencyfield");
			// Without a header currency the prefix is "-" and two decimal places are used.
			String currencySign = "-";
			int amtprecision = 2;
			if (currency != null) {
				currencySign = currency.getString("sign");
				amtprecision = currency.getInt("amtprecision");
			}

			String budgetText = "-";
			if (budget != null) {
				// Half-up at the currency precision: with precision 2, 1234.567 is shown as
				// 1234.57 after the prefix.
				budgetText = currencySign + budget.setScale(amtprecision, RoundingMode.HALF_UP);
			}
			// The text lists budget, occupation, execution and available balance in that order,
			// separated by spaces, with "-" for any missing figure.
			budgeMsgText.append(ResManager.loadKDString("预算数:", "BudgetCommonUtil_5", "fi-er-formplugin")).append(budgetText)
					.append(" ");

			String occupationText = "-";
			if (occupation != null) {
				occupationText = currencySign + occupation.setScale(amtprecision, RoundingMode.HALF_UP);
			}
			budgeMsgText.append(ResManager.loadKDString("占用数:", "BudgetCommonUtil_6", "fi-er-formplugin"))
					.append(occupationText).append(" ");

			String executeText = "-";
			if (execute != null) {
				executeText = currencySign + execute.setScale(amtprecision, RoundingMode.HALF_UP);
			}
			budgeMsgText.append(ResManager.loadKDString("执行数:", "BudgetCommonUtil_7", "fi-er-formplugin")).append(executeText)
					.append(" ");

			String balanceText = "-";
			if (balance != null) {
				balanceText = currencySign + balance.setScale(amtprecision, RoundingMode.HALF_UP);
			}
			budgeMsgText.append(ResManager.loadKDString("可用预算余额:", "BudgetCommonUtil_8", "fi-er-formplugin"))
					.append(balanceText);

			// 预算余额若没有取到，只返回"-"
			if (StringUtils.equals("-", balanceText)) {
				resultMsg = "-";
			} else {
				resultMsg = budgeMsgText.toString();
			}
		}

		return resultMsg;
	}

	/**
	 * 调预算接口查询预算余额
	 * @param billObj 单据实体对象
	 * @return 预算接口返回的余额数据
	 */
	private static String queryBudgetAmount(DynamicObject billObj) {

		logger.info("开始调用预算获取余额接口, 单据实体:" + SerializationUtils.toJsonString(billObj));
		String budgetData = null;
		try {
			// The bill is passed as the only argument to queryBalance of BgControlService in the
			// "epm" cloud, "eb" app, and the result is used as a JSON string.
			budgetData = (String) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "queryBalance",
					new Object[] { billObj});
		} catch (UndeclaredThrowableException undeclaredEx) {
			if ((undeclaredEx.getUndeclaredThrowable() instanceof InvocationTargetException)) {
				budgetData = getErrorMessage(
						((InvocationTargetException) undeclaredEx.getUndeclaredThrowable()).getTargetException()
								.getMessage());
				logger.info("调用预算获取余额接口queryBudgetAmount 失败:" + undeclaredEx.getUndeclaredThrowable());
			} else {
				budgetData = getErrorMessage(undeclaredEx.getUndeclaredThrowable().getMessage());
				logger.info("调用预算获取余额接口queryBudgetAmount 失败:" + undeclaredEx.getUndeclaredThrowable());
			}
		} catch (Exception ex) {
			budgetData = getErrorMessage(ex.getMessage());
			logger.info("调用预算获取余额接口queryBudgetAmount 失败:" + ex.getMessage());
		}

		logger.info("结束调用预算获取余额接口, 预算余额数据:" + SerializationUtils.toJsonString(budgetData));
		return budgetData;
	}

	/**
	 * Builds a one-element array [{"success":false,"message":...}] where the message is the
	 * localized prefix followed by the given text; String.format prints a null message as "null".
	 */
	private static String getErrorMessage(String message) {
		JSONArray errorArray = new JSONArray();
		JSONObject errorData = new JSONObject();
		errorData.put("success", Boolean.valueOf(false));
		errorData.put("message", String.format("%1$s%2$s",
				new Object[]{ResManager.loadKDString("查询预算余额失败: ", "BudgetCommonUtil_2", "fi-er-formplugin"), message}));

		errorArray.add(errorData);
		return JSONObject.toJSONString(errorArray);
	}
}
