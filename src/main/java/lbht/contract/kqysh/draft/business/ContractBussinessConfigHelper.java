/*
 * Reports whether accrual business is on, meaning some fxyz_conbusconfig row has
 * fxyz_isopenaccrual true; change business is always reported off.
 */
package lbht.contract.kqysh.draft.business;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合同业务基础数据帮助类
 */
public class ContractBussinessConfigHelper {
	
	public static boolean isOpenAccrualBussiness() {
		Boolean isOpenAccrual = false;
		// If the query throws, the exception is dropped and false is returned.
		try {
			isOpenAccrual = QueryServiceHelper.exists("fxyz_conbusconfig", 
				new QFilter[] {new QFilter("fxyz_isopenaccrual","=",true)});
		}catch(Exception e) {
			
		}
		return isOpenAccrual;
	}
	
	public static boolean isOpenChangeBussiness() {
		return false;
	}
}
