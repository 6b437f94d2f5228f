/*
 * Fills the payment request detail after conversion, using the contract that each target
 * references. When the contract has exactly one tax line, it computes the amount still open
 * (contract total minus the amount already requested). It splits that amount into pre-tax and tax
 * using the line's rate and writes the results onto every existing detail row, with bank data from
 * the counterparty. Otherwise the detail is cleared and rebuilt from the source contracts: one row
 * per tax rate and party, with summed amounts. That rebuild only covers rows whose side number is
 * "XDF_B". Targets without a contract reference, or whose number matches no contract, keep their
 * mapped values.
 */
package lbht.contract.kqysh.draft.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ContractPushPaymentConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String srcName = this.getSrcMainType().getName();  //合同标识
        String tgtName = this.getTgtMainType().getName(); //付款申请单体标识
        ExtendedDataEntity[] tgtDataLists = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);  //生成的聚合实体对象集合
        
        //单体对象循环，形参：单体对象
        for (ExtendedDataEntity tgtData : tgtDataLists) {
        	//获取付款申请单实体
        	DynamicObject tgtdataEntity = tgtData.getDataEntity();
        	//根据付款申请单的合同编号查找对应的合同信息
        	DynamicObject contractnum = tgtdataEntity.getDynamicObject("fxyz_contractnum");
        	if(contractnum!=null) {
        		String contractno = contractnum.getString("fxyz_contractno");
        		// The contract is found by its contract number, not by id, and only the listed
        		// fields are loaded.
        		DynamicObject conventionalcontract = BusinessDataServiceHelper.loadSingle("fxyz_conventionalcontract", "fxyz_totalamount,fxyz_requestedamount,fxyz_bdw,fxyz_rowrate",
            			new QFilter[] {new QFilter("fxyz_contractno", "=", contractno)});
        		if(conventionalcontract!=null) {
        			//获取无钱被请求金额为单行的税目
        			DynamicObjectCollection bdw = conventionalcontract.getDynamicObjectCollection("fxyz_bdw");
        			// Exactly one tax line selects the fill-in branch. Zero lines, or two or more,
        			// go to the rebuild branch.
        			if (bdw.size()==1) {
        				//获取合同金额
                		BigDecimal totalamount = conventionalcontract.getBigDecimal("fxyz_totalamount");
                		//获取合同已请求金额
                		BigDecimal requestedamount = conventionalcontract.getBigDecimal("fxyz_requestedamount");
                		DynamicObject rowrate = bdw.get(0).getDynamicObject("fxyz_rowrate");
                		// If the single line has no rate, the detail is left as mapped. The rate
                		// is kept as a percent, so 13 becomes 0.13. With a total of 1130 and 0
                		// already requested, the open amount is 1130, the pre-tax amount is 1130 /
                		// 1.13 = 1000.0000 (4 places, half up), and the tax is 130.0000.
                		if(rowrate!=null) {
                			//税率
                    		BigDecimal taxrate = rowrate.getBigDecimal("taxrate").multiply(new BigDecimal(0.01));
                    		//本次请求金额=合同金额-合同已请求金额
                    		BigDecimal reqAmount = totalamount.subtract(requestedamount);
                    		//请款金额(不含税)=本次请求金额/（1+税率）
                    		BigDecimal reqAmounttax = reqAmount.divide(new BigDecimal(1).add(taxrate), 4, RoundingMode.HALF_UP);	
                    		
                    		//单行，通过赋值的方式给相关字段赋值
                    		DynamicObjectCollection entryentity = tgtdataEntity.getDynamicObjectCollection("fxyz_entryentity");
                    		//循环明细获取相关信息并赋值
                    		for (DynamicObject dynamicObject : entryentity) {
                    			//获取对方单位
                    			DynamicObject otherside = dynamicObject.getDynamicObject("fxyz_otherside");
                    			//获取对方单位代码
                    			String number = otherside.getString("number");
                    			//通过对方单位代码获取对方单位
                    			DynamicObject side = BusinessDataServiceHelper.loadSingle("fxyz_otherside", new QFilter[] {new QFilter("number", "=", number)});
                    			//对方单位的账号维护
                    			DynamicObjectCollection customerbank = side.getDynamicObjectCollection("fxyz_customerbank");
                    			// The counterparty is reloaded by its number to reach its bank
                    			// entries. Only the first entry is used, and with no entries the
                    			// payee bank and account keep their mapped values.
                    			if (customerbank.size()!=0) {
                    				//开户账号
                    				DynamicObject depositbank = customerbank.get(0).getDynamicObject("fxyz_depositbank");
                    				// The pre-tax and tax amounts below are the same for every
                    				// row, because they come from the contract and not from the
                    				// row.
                    				String bankaccount = customerbank.get(0).getString("fxyz_bankaccount");
                        			//款项应向谁付款
                        			dynamicObject.set("kq_basedatafield", depositbank);
                        			//对方账户
                        			dynamicObject.set("fxyz_account", bankaccount);
        						}
                    			
                    			//税率
                    			dynamicObject.set("fxyz_taxrate", rowrate);
                    			//申请付款金额（含税）
                    			dynamicObject.set("fxyz_reqamount", reqAmount);
                    			//申请付款金额（不含税）
                    			dynamicObject.set("fxyz_reqamountunrax", reqAmounttax);
                    			//税额
                    			dynamicObject.set("fxyz_taxamounts", reqAmount.subtract(reqAmounttax));
                    			//应付款金额（含税）
                    			dynamicObject.set("fxyz_amountpayablea", reqAmount);
                    			//应付款金额（不含税）
                    			dynamicObject.set("fxyz_amountpayableaunrax", reqAmounttax);
                    			//未付款金额
                    			dynamicObject.set("fxyz_unpaidamounts", reqAmount);
                    			//依单金额已审核金额
                    			dynamicObject.set("fxyz_auditamount", reqAmount);
                    		}
              			}  			
        			}else{
        				//多行，通过生成明细的方式给相关字段赋值
        				//先获取目标单据的明细
        				DynamicObjectCollection entryentity = tgtdataEntity.getDynamicObjectCollection("fxyz_entryentity");
        				
        				//清空明细
        				entryentity.clear();
        				//获取源单数据包
        				List<DynamicObject> convertSource =  (List<DynamicObject>) tgtData.getValue("ConvertSource");
        				// Ids of the source bills behind this target, used to limit the query to
        				// them.
        				ArrayList<Long> ids = new ArrayList<>();
        				for (DynamicObject dynamicObject : convertSource) {
        					ids.add(dynamicObject.getLong("id"));
        				}
        				// The aliases given here are the names that the grouping and the row reads
        				// below rely on. The filter keeps only rows whose side number is "XDF_B",
        				// sorted by rate.
        				DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName().toString(),srcName, "id,"  //合同标识+字段
                                +"fxyz_entryentity.fxyz_party fxyz_party,"
                                +"fxyz_entryentity.fxyz_side.number fxyz_side,"
                                +"fxyz_bdw.fxyz_rowrate fxyz_rowrate,"
                                +"fxyz_bdw.fxyz_requestedamounta reqAmount,"
                                +"fxyz_bdw.fxyz_requestedamountb reqAmountNoTax,"
                                +"fxyz_bdw.fxyz_amountfield taxAmount", 
                                new QFilter[]{new QFilter("id", "in", ids).and("fxyz_entryentity.fxyz_side.number","=","XDF_B")},"fxyz_bdw.fxyz_rowrate");
        				// Rows with the same rate and party collapse into one. For example, two
        				// rows with request amounts of 100 and 50 give one detail row of 150, and
        				// the pre-tax and tax amounts are summed the same way.
        				rows = rows.groupBy(new String[]{"fxyz_rowrate","fxyz_party"}).sum("reqAmount").sum("reqAmountNoTax").sum("taxAmount").finish();
        				for (Row row : rows) {
        					//生成明细
        					DynamicObject entity = entryentity.addNew();
        					// The grouped party id is loaded as a full counterparty record, so its
        					// bank entries can be read.
        					DynamicObject party = BusinessDataServiceHelper.loadSingle("fxyz_otherside", new QFilter[] {new QFilter("id", "=", row.getLong("fxyz_party"))});
        					//对方单位的账号维护
                			DynamicObjectCollection customerbank = party.getDynamicObjectCollection("fxyz_customerbank");
        					// As in the single-line branch, only the first bank entry fills the
        					// payee bank and account.
        					if (customerbank.size()!=0) {
        						//开户账号
                				DynamicObject depositbank = customerbank.get(0).getDynamicObject("fxyz_depositbank");
                				String bankaccount = customerbank.get(0).getString("fxyz_bankaccount");
                    			//款项应向谁付款
                    			entity.set("kq_basedatafield", depositbank);
                    			//对方账户
                    			entity.set("fxyz_account", bankaccount);
    						}
        					
                			// The grouped rate id is turned back into a tax rate record for the
                			// rate field.
                			DynamicObject rowrate = BusinessDataServiceHelper.loadSingle("bd_taxrate", new QFilter[] {new QFilter("id", "=", row.getLong("fxyz_rowrate"))});  
                			//对方单位
                			entity.set("fxyz_otherside", party);
                			//款项实际向谁付款
                			entity.set("fxyz_actualpayee", party);
                			//款项收款人类型
                			entity.set("fxyz_othersidetype", "1");
                			//税率
                			entity.set("fxyz_taxrate", rowrate);
                			//申请付款金额（含税）
                			entity.set("fxyz_reqamount", row.getBigDecimal("reqAmount"));
                			//申请付款金额（不含税）
                			entity.set("fxyz_reqamountunrax", row.getBigDecimal("reqAmountNoTax"));
                			//税额
                			entity.set("fxyz_taxamounts", row.getBigDecimal("taxAmount"));
                			//应付款金额（含税）
                			entity.set("fxyz_amountpayablea", row.getBigDecimal("reqAmount"));
                			//应付款金额（不含税）
                			entity.set("fxyz_amountpayableaunrax", row.getBigDecimal("reqAmountNoTax"));
                			//未付款金额
                			entity.set("fxyz_unpaidamounts", row.getBigDecimal("reqAmount"));
                			//依单金额已审核金额
                			entity.set("fxyz_auditamount", row.getBigDecimal("reqAmount"));					
								
						}
        				// The data set is closed once all grouped rows have become detail rows.
        				rows.close();
        				
        			}
        		}
        	}
        }
    }
}
