package lbht.basic.business.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 合同业务单（作废、终止等）表单插件基类：操作前的校验由各业务单的子类完成。
 */
public class ContractBusinessTemplateBillPlugin extends AbstractBillPlugIn {
}
