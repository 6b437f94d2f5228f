package lbht.change.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更模型帮助类。
 * <p>
 * The change model is a plain record in the store, entity {@value #CHANGE_MODEL}, one per source
 * bill entity:
 * <ul>
 * <li>fxyz_srcbill: the source bill entity, e.g. "fxyz_conventionalcontract";</li>
 * <li>fxyz_xbill: its change bill entity, e.g. "fxyz_conventionalcont_inh";</li>
 * <li>fxyz_xbillservice: the class name of the entity's {@link lbht.change.common.XBillChangeService}
 * (optional; without it the hooks do nothing);</li>
 * <li>fxyz_enablechangeresume: whether the change resume is kept (option);</li>
 * <li>fxyz_areaconditionjson_tag: the data range, a JSON array of conditions
 * [{"field":"fxyz_contacttype","cp":"=","value":"A"}, ...] that must all hold (optional);</li>
 * <li>fxyz_mul_areaconditiondesc: the message shown when a bill is outside the data range;</li>
 * <li>enable: only a model with enable "1" (or true) counts.</li>
 * </ul>
 * fxyz_srcbill and fxyz_xbill hold entity names; the helper hands them out as entity references
 * whose id and number are the entity name, so getDynamicObject("fxyz_xbill").getString("id") is the
 * change bill's form id.
 */
public class ChangeModelHelper {
    public static final String CHANGE_MODEL = "lbht_changemodel";

    /** The enabled change model whose source bill is {@code srcEntity}, or null. */
    public static DynamicObject getChangeModel4SrcBill(String srcEntity) {
        return findEnabled("fxyz_srcbill", srcEntity);
    }

    /** The enabled change model whose change bill is {@code xBillEntity}, or null. */
    public static DynamicObject getChangeModel4XBill(String xBillEntity) {
        return findEnabled("fxyz_xbill", xBillEntity);
    }

    /** The entity name a change model names under {@code key} (fxyz_srcbill or fxyz_xbill). */
    public static String getEntityName(DynamicObject changeModel, String key) {
        DynamicObject ref = changeModel == null ? null : changeModel.getDynamicObject(key);
        return ref == null ? null : ref.getString("id");
    }

    /**
     * The data range of a change model as a filter, or null when no range is set. Each condition of
     * the JSON array is {"field", "cp", "value"}; all must hold.
     */
    public static FilterBuilder convertStringToQFilter(String conditionJson, String entityKey) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        JSONArray conditions;
        try {
            conditions = JSONArray.parseArray(conditionJson);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("变更模型【数据范围】格式不正确（" + entityKey + "）：" + conditionJson, ex);
        }
        QFilter filter = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            QFilter one = new QFilter(c.getString("field"), c.getString("cp"), c.get("value"));
            filter = filter == null ? one : filter.and(one);
        }
        return filter == null ? null : new FilterBuilder(filter);
    }

    private static DynamicObject findEnabled(String key, String entity) {
        if (entity == null) {
            return null;
        }
        DynamicObject[] models = BusinessDataServiceHelper.load(CHANGE_MODEL, "id", new QFilter[]{new QFilter(key, "=", entity)});
        for (DynamicObject model : models) {
            if (model.getBoolean("enable")) {
                asEntityRef(model, "fxyz_srcbill");
                asEntityRef(model, "fxyz_xbill");
                return model;
            }
        }
        return null;
    }

    /** Replaces an entity name held under {@code key} by a reference whose id is that name. */
    private static void asEntityRef(DynamicObject model, String key) {
        Object v = model.get(key);
        if (v instanceof String && !((String) v).isEmpty()) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType("bos_entityobject"));
            ref.set("id", v);
            ref.set("number", v);
            model.set(key, ref);
        }
    }
}
