package lbht.basic.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同起草模板列表插件基类：合同列表的过滤与按钮控制由各合同的子类完成，本类不加条件。
 */
public class ContractDraftingTemplateListPlugin extends AbstractListPlugin {
}
