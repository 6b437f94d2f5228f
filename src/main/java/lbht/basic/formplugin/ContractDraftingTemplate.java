package lbht.basic.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 合同起草模板表单插件基类。
 * <p>
 * It is the contract form's own F7 listener: it registers itself on the template (fxyz_template)
 * and contract type (fxyz_types) pickers, and a subclass can register it on further BasedataEdit
 * controls and filter the pickers in beforeF7Select. The base filters nothing.
 */
public class ContractDraftingTemplate extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit template = this.getControl("fxyz_template");
        template.addBeforeF7SelectListener(this);
        BasedataEdit types = this.getControl("fxyz_types");
        types.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
