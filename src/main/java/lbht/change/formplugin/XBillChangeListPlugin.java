package lbht.change.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 变更单列表插件基类：变更单列表的过滤由各源单的子类按打开参数补充（setFilter），本类不加条件。
 */
public class XBillChangeListPlugin extends AbstractListPlugin {
}
