// Stand-in for the host platform's system parameter service: app parameters by org, from standin_appparam records.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import standin.Store;

/**
 * standin_appparam records, one per parameter: appid (the app's id as text), org (reference to
 * bos_org), key, value. The answer maps each asked org id (as text) that has parameters of the app
 * to its key/value map; view type and account book are not used.
 */
public class SystemParamServiceHelper {
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (DynamicObject p : Store.list("standin_appparam")) {
            long org = p.getLong("org");
            if (appParam.getAppId() == null || !appParam.getAppId().equals(p.getString("appid"))
                    || !orgIds.contains(org)) {
                continue;
            }
            Map<String, Object> values = map.get(String.valueOf(org));
            if (values == null) {
                values = new LinkedHashMap<>();
                map.put(String.valueOf(org), values);
            }
            values.put(p.getString("key"), p.get("value"));
        }
        return map;
    }
}
