// Stand-in for the host platform's page operation base: the operation key, the entity and the page it runs on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private OperateOption option;

    /** Ties the operation to its page (done by the page before it runs the operation). */
    public void init(IFormView view, String entityId, String operateKey, OperateOption option) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
