/*
 * Lists open loan expense entries in a selection form and returns the chosen ones to the form that
 * opened it. When data is bound, loan bills with status G and a nonzero balance are loaded and
 * narrowed by an "em" app parameter and by custom parameters from the caller. They are then
 * flattened into one grid row per expense entry in fxyz_entryentity. Clicking fxyz_ok returns the
 * selected rows as maps keyed like the ones used to fill the grid, and fxyz_cancel returns null;
 * both close the form.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 获取借款单信息
 * @className: GetLoandInformationBillPlugin 
 */
public class GetLoandInformationBillPlugin extends AbstractBillPlugIn {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons are registered here so that click receives their events.
		this.addClickListeners("fxyz_ok");
		this.addClickListeners("fxyz_cancel");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		QFilter q1 = new QFilter("billstatus", "=", "G").and("balanceamount", "<>", BigDecimal.ZERO);
		// A missing app, an empty parameter map or any error yields null, which the blank check
		// below turns into "0".
		String filterType = (String)getAppParameter("em", "loandrawrange");
		if (StringUtils.isBlank(filterType)) {
			filterType = "0";
		}
		
		long currUser = RequestContext.get().getCurrUserId();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object org = null;
		Object costcompany = null;
		Object dept = null;
		// XDF is read whatever the filter type and is applied per entry further down, not in the
		// query.
		Object xdf = formShowParameter.getCustomParam("XDF");
		
		// Each case adds conditions only when its custom parameter was passed, and any other
		// parameter value keeps the base filter alone. Cases "0" and "1" also limit results to
		// loans whose applier is the current user; case "2" does not.
		switch (filterType) {
		case "0":
			org = formShowParameter.getCustomParam("org");
			if (org != null) {
				q1.and(new QFilter("company", "=", org))
					.and(new QFilter("applier", "=", currUser));
			}
			
			break;
		case "1":
			costcompany = formShowParameter.getCustomParam("costcompany");
			if (costcompany != null) {
				q1.and(new QFilter("costcompany", "=", costcompany))
					.and(new QFilter("applier", "=", currUser));
			}
			
			break;
		case "2":
			dept = formShowParameter.getCustomParam("dept");
			if (dept != null) {
				q1.and(new QFilter("org", "=", dept));
			}
			
			break;
		}
		
		
		DynamicObject[] erDailyloanbills = BusinessDataServiceHelper.load("er_dailyloanbill",
				  "expenseentryentity,billno,costdept,costcompany,expenseitem,reimburser,bizdate,description,accountentry,supplier,loanamount,orgiexpebalanceamount,entrycostdept,entrycostcompany",
				  new QFilter[] { q1 });

		
		// Holds one map per expense entry, keyed by the names that the grid fill below reads.
		ArrayList<Map<String, Object>> data = new ArrayList<>();
		
		if (erDailyloanbills != null && erDailyloanbills.length > 0) {
			for (DynamicObject loanBill : erDailyloanbills) {
				if (loanBill == null) {
					continue;
				}
				
				DynamicObjectCollection expenseentryentity = loanBill.getDynamicObjectCollection("expenseentryentity");
				if (expenseentryentity == null || expenseentryentity.isEmpty()) {
					continue;
				}
			
				for (DynamicObject expenseEntry : expenseentryentity) {
					if (expenseEntry == null) {
						continue;
					}
					
					HashMap<String, Object> loanMap = new HashMap<>();
					loanMap.put("billNo", loanBill.getString("billno"));
					loanMap.put("dept", expenseEntry.getDynamicObject("entrycostdept"));
					loanMap.put("company", expenseEntry.getDynamicObject("entrycostcompany"));
					loanMap.put("item", expenseEntry.getDynamicObject("expenseitem"));
					loanMap.put("loanperson", expenseEntry.getDynamicObject("reimburser"));
					loanMap.put("applyDate", loanBill.getDate("bizdate"));
					loanMap.put("desc", loanBill.getString("description"));
					// The grid's amount comes from the entry's orgiexpebalanceamount, not from the
					// bill's loanamount.
					loanMap.put("amount", expenseEntry.getBigDecimal("orgiexpebalanceamount"));
					// The entry id is carried to fxyz_srcid and comes back out as srcId on
					// confirm.
					loanMap.put("srcId", expenseEntry.get("id"));
					
					DynamicObject otherside = null;
					
					// The payee depends only on the bill's first account entry, so every expense
					// entry of one bill gets the same counterparty.
					DynamicObjectCollection accountentry = loanBill.getDynamicObjectCollection("accountentry");
					if (accountentry != null && !accountentry.isEmpty()) {
						DynamicObject firstAccount = accountentry.get(0);
						if (firstAccount != null) {
							DynamicObject supplier = firstAccount.getDynamicObject("supplier");
							if (supplier != null) {
								String supplierNumber = supplier.getString("number");
								if (StringUtils.isNotBlank(supplierNumber)) {
									// The supplier is matched to an fxyz_otherside record by
									// number, and no match leaves the payee null.
									QFilter qSupplier = new QFilter("number", "=", supplierNumber);
									otherside = BusinessDataServiceHelper.loadSingle("fxyz_otherside", "",
											new QFilter[] { qSupplier });
								}
							}
						}
					}
					
					// Only loans whose payee is the counterparty passed as XDF are listed.
					if (xdf != null && (otherside == null || !String.valueOf(xdf).equals(String.valueOf(otherside.getPkValue())))) {
						continue;
					}
					loanMap.put("person", otherside);		
					
					data.add(loanMap);
				}
			}
		}

		DynamicObject dataEntity = getModel().getDataEntity(true);
		// Without a data entity or an entry collection, the grid is left as it was.
		if (dataEntity == null) {
			return;
		}
		
		DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("fxyz_entryentity");
		if (entryentity == null) {
			return;
		}
		
		// Earlier rows are removed so that binding again does not duplicate them.
		entryentity.clear();
		for (Map<String, Object> datum : data) {
			if (datum == null) {
				continue;
			}
			
			DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());

			entry.set("fxyz_billno", datum.get("billNo"));
			entry.set("fxyz_costdept", datum.get("dept"));
			entry.set("fxyz_costcompany", datum.get("company"));
			entry.set("fxyz_expitem", datum.get("item"));
			entry.set("fxyz_loanperson", datum.get("loanperson"));
			entry.set("fxyz_payee", datum.get("person"));
			entry.set("fxyz_applicationdate", datum.get("applyDate"));
			entry.set("fxyz_reason", datum.get("desc"));
			entry.set("fxyz_beforecurrloan", datum.get("amount"));
			entry.set("fxyz_srcid", datum.get("srcId"));
			
			entryentity.add(entry);
		}

		// Refreshes the grid so that rows added straight to the collection appear.
		this.getView().updateView("fxyz_entryentity");
	}
	
	
	/**
	 * 获取App参数
	 * @param appNumber 应用标识
	 * @param key 参数标识
	 * @return 参数值
	 */
	private Object getAppParameter(String appNumber,String key) {
		// Reads the parameter for the root organization under org view type "15".
		return getAppParameter(appNumber,"15",OrgUnitServiceHelper.getRootOrgId(),key);
	}
	/**
	 * 获取App参数
	 * @param appNumber 应用标识
	 * @param orgViewType 组织视图类型
	 * @param orgId 组织Id
	 * @param key 参数标识
	 * @return 参数值
	 */
	private Object getAppParameter(String appNumber,String orgViewType,Long orgId,String key) {
		try {
			// 获取应用Id
			String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
			if(StringUtils.isBlank(appId)) {
				return null;
			}
			AppParam appParam = new AppParam();
			appParam.setActBookId(0L);
			appParam.setAppId(appId);
			appParam.setViewType(orgViewType);
			List<Long> orgIds = new ArrayList<>();
			orgIds.add(orgId);
			Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrg(appParam, orgIds);
			if(map == null || map.isEmpty()) {
				return null;
			}
			Iterator<String> it = map.keySet().iterator();
			if(!it.hasNext()) {
				return null;
			}
			// Only one org id is requested, so the first key of the result is taken.
			String tkey = it.next();
			return map.get(tkey).get(key);
		} catch (Exception e) {
			// Errors are printed and swallowed, so callers only ever see null.
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		
		if ("fxyz_ok".equals(key)) {
			EntryGrid entryGrid = this.getControl("fxyz_entryentity");
			// With no rows selected, an empty list is still returned and the form still closes.
			int[] selectRows = entryGrid.getSelectRows();
			ArrayList<Map<String, Object>> datas = new ArrayList<>();
			
			if (selectRows != null && selectRows.length > 0) {
				for (int selectRow : selectRows) {
					HashMap<String, Object> map = new HashMap<>();
					
					// These keys match the maps built in afterBindData, so the caller gets the
					// same shape either way.
					map.put("billNo", this.getModel().getValue("fxyz_billno", selectRow));
					map.put("dept", this.getModel().getValue("fxyz_costdept", selectRow));
					map.put("company", this.getModel().getValue("fxyz_costcompany", selectRow));
					map.put("item", this.getModel().getValue("fxyz_expitem", selectRow));
					map.put("loanperson", this.getModel().getValue("fxyz_loanperson", selectRow));
					map.put("person", this.getModel().getValue("fxyz_payee", selectRow));
					map.put("applyDate", this.getModel().getValue("fxyz_applicationdate", selectRow));
					map.put("desc", this.getModel().getValue("fxyz_reason", selectRow));
					map.put("amount", this.getModel().getValue("fxyz_beforecurrloan", selectRow));
					map.put("srcId", this.getModel().getValue("fxyz_srcid", selectRow));
					
					datas.add(map);
				}
			}
			
			this.getView().returnDataToParent(datas);
			this.getView().close();
		}
		
		if ("fxyz_cancel".equals(key)) {
			// Returning null lets cancel be told apart from confirming with nothing selected,
			// which returns an empty list.
			this.getView().returnDataToParent(null);
			this.getView().close();
		}
	}	
}
