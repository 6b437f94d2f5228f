/*
 * Preloads the related contract and bill number fields so they are on the operation's data
 * entities, and registers AccrualDeleteOptValidator to run before the operation executes.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AccrualDeleteOptPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("fxyz_relatedcontract");
        e.getFieldKeys().add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AccrualDeleteOptValidator());
    }
}
