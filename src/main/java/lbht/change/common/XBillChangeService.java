package lbht.change.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import lbht.change.util.ChangeModelHelper;

/**
 * 变更服务基类：一个源单实体的变更单在各环节的扩展点。
 * <p>
 * Each source bill entity may name its subclass in the change model (field fxyz_xbillservice, see
 * {@link ChangeModelHelper}); {@link #forXBill} finds it for a change bill. Without one, this
 * base class is used and every hook does nothing.
 */
public class XBillChangeService {

    /** Called with the source bill before its change bill is made from it. */
    public void beforeSrcBillChange(DynamicObject srcBill) {
    }

    /** Called before a change bill is submitted. */
    public void beforeXBillSubmit(DynamicObject xBill) {
    }

    /** Called before a change bill is audited. */
    public void beforeXBillAudit(DynamicObject xBill) {
    }

    /** Called before a change bill takes effect (operation "bizvalid"). */
    public void beforeXBillBizValid(DynamicObject xBill) {
    }

    /**
     * The changeable entries of the change bill, keyed by entry key. Each inner map holds at least
     * "entity", "changetype" (the row's change type field) and "srcid" (the field that keeps the id
     * of the source bill row), and optionally the entry's toolbar and buttons.
     */
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        return new HashMap<>();
    }

    /** The service of the change model that has {@code xBillEntity} as its change bill. */
    public static XBillChangeService forXBill(String xBillEntity) {
        return of(ChangeModelHelper.getChangeModel4XBill(xBillEntity));
    }

    /** A new instance of the class the change model names, or this base class. */
    public static XBillChangeService of(DynamicObject changeModel) {
        String className = changeModel == null ? null : changeModel.getString("fxyz_xbillservice");
        if (className == null || className.trim().isEmpty()) {
            return new XBillChangeService();
        }
        try {
            return (XBillChangeService) Class.forName(className.trim()).newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new IllegalStateException("变更模型的变更服务类无效：" + className, ex);
        }
    }
}
