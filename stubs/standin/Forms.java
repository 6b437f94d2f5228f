// Stand-in for the host platform's page engine entry: opens bills and lists the way a user does, for the
// launcher and the tests.
package standin;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.ListShowParameter;

public final class Forms {
    private Forms() {
    }

    /** Opens form {@code formId} on record {@code pk} (a new record when null) with the custom parameters. */
    public static FormView openBill(String formId, Object pk, Map<String, Object> customParams) {
        BillShowParameter p = FormView.parameterFor(formId);
        p.setFormId(formId);
        p.setPkId(pk);
        p.setCustomParams(customParams);
        return new FormView(p, null).open();
    }

    /** Opens a new bill of {@code formId} copied from record {@code pk}, as the user's "copy" does. */
    public static FormView copyBill(String formId, Object pk) {
        BillShowParameter p = FormView.parameterFor(formId);
        p.setFormId(formId);
        return new FormView(p, null).copyOf(pk).open();
    }

    /** Opens the list of {@code entity} with the custom parameters. */
    public static ListView openList(String entity, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setCustomParams(customParams);
        p.setCaption(Bindings.entity(entity).getString("caption"));
        return new ListView(entity, p, null).open();
    }
}
