// Stand-in for the host platform's form metadata: which plug-ins the host binds to which form, list, entity
// operation and push rule, each entity's table alias, caption and checkbox fields, and the types of form operations,
// read from bindings.json on the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;

public final class Bindings {
    private static JSONObject file;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Bindings() {
    }

    private static synchronized JSONObject file() {
        if (file == null) {
            file = resource("/bindings.json");
        }
        return file;
    }

    /** A JSON file on the classpath: bindings.json, or the program's settings.json. */
    static JSONObject resource(String name, Feature... features) {
        try (InputStream in = Bindings.class.getResourceAsStream(name)) {
            return JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, features);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException(name + " is missing from the classpath", e);
        }
    }

    private static JSONObject section(String name) {
        JSONObject s = file().getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    private static List<String> names(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            list.addAll(array.toJavaList(String.class));
        }
        return list;
    }

    public static List<String> formPlugins(String formId) {
        return names(section("forms").getJSONArray(formId));
    }

    public static List<String> listPlugins(String entity) {
        return names(section("lists").getJSONArray(entity));
    }

    /** The plug-ins of an entity operation: those bound to the key and those bound to every key ("*"). */
    public static List<String> opPlugins(String entity, String opKey) {
        JSONObject ops = section("operations").getJSONObject(entity);
        List<String> list = new ArrayList<>();
        if (ops != null) {
            list.addAll(names(ops.getJSONArray("*")));
            list.addAll(names(ops.getJSONArray(opKey)));
        }
        return list;
    }

    public static String formOperation(String formId, String opKey) {
        JSONObject ops = section("formOperations").getJSONObject(formId);
        return ops == null ? null : ops.getString(opKey);
    }

    /** The program's attachment manager plug-ins, which the host asks before an attachment operation. */
    public static List<String> attachmentPlugins() {
        return names(file().getJSONArray("attachmentPlugins"));
    }

    /** The type a form operation has ("type": save, newentry or deleteentry, with its "entry"), or null. */
    public static JSONObject operationType(String formId, String opKey) {
        JSONObject ops = section("operationTypes").getJSONObject(formId);
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    public static JSONObject convertRule(String ruleId) {
        return section("convertRules").getJSONObject(ruleId);
    }

    /** The rules as id → rule, for finding one by its source and target. */
    public static JSONObject convertRules() {
        return section("convertRules");
    }

    public static JSONObject entity(String name) {
        JSONObject e = section("entities").getJSONObject(name);
        return e == null ? new JSONObject() : e;
    }

    /** The checkbox fields of an entity: a new record starts with them false. */
    public static List<String> checkboxes(String name) {
        return names(entity(name).getJSONArray("checkboxes"));
    }

    /** Forgets the properties learned from records, for a fresh store. */
    static synchronized void clearTypes() {
        TYPES.clear();
    }

    public static synchronized MainEntityType mainType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject e = entity(name);
            type = new MainEntityType(name, e.getString("alias"), e.getString("caption"));
            for (String field : names(e.getJSONArray("fields"))) {
                type.register(field, null);
            }
            TYPES.put(name, type);
        }
        return type;
    }

    public static Object newPlugin(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }
}
