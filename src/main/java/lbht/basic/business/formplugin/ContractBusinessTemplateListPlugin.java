package lbht.basic.business.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同业务单列表插件基类：列表按打开参数的过滤由子类完成（setFilter），本类不加条件。
 */
public class ContractBusinessTemplateListPlugin extends AbstractListPlugin {
}
