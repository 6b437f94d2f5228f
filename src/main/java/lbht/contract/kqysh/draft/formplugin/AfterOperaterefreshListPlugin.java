/*
 * Refreshes the list after an "affirm" or "cancel" operation, so the rows show the state those
 * operations leave behind.
 */
package lbht.contract.kqysh.draft.formplugin;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class AfterOperaterefreshListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperateKey().equals("affirm") || e.getOperateKey().equals("cancel")){
            this.getView().invokeOperation("refresh");
        }
    }
}
