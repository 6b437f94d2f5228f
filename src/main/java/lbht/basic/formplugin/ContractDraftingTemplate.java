package lbht.basic.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 合同起草模板表单插件基类。
 * <p>
 * It is the contract form's own F7 listener, so a subclass can register this plug-in on its
 * BasedataEdit controls and filter the pickers in beforeF7Select. The base filters nothing.
 */
public class ContractDraftingTemplate extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
