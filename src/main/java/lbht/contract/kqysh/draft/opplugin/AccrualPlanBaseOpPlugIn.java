/*
 * Operation plugin for accrual plan base data. onPreparePropertys makes sure the fields read by
 * AccrualPlanBaseOpValidator are loaded, and onAddValidators attaches that validator to the
 * operation. beginOperationTransaction then marks every entity that reaches the transaction as
 * enabled, before it is written.
 */
package lbht.contract.kqysh.draft.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AccrualPlanBaseOpPlugIn extends AbstractOperationServicePlugIn {
    public static Log logger = LogFactory.getLog(AccrualPlanBaseOpPlugIn.class);

    public AccrualPlanBaseOpPlugIn() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields not listed here may be missing from the entities handed to the validator and to
        // the transaction.
        e.getFieldKeys().add("fxyz_businesstype");
        e.getFieldKeys().add("fxyz_accrualmethod");
        e.getFieldKeys().add("fxyz_accrualrate");
        e.getFieldKeys().add("fxyz_gendate");
        e.getFieldKeys().add("fxyz_lifespan_start");
        e.getFieldKeys().add("fxyz_contacttype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Errors this validator adds keep the affected entities out of beginOperationTransaction.
        e.addValidator(new AccrualPlanBaseOpValidator());
    }

    /**
     * 操作事务开始时将数据设为启用
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        for (DynamicObject base : entities) {
            // The value 1 is set inside the transaction, so the flag is written together with the
            // rest of the operation's data.
            base.set("enable", 1);
        }

    }
}
