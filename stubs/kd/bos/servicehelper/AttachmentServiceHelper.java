// Stand-in for the host platform's attachment service: lists a bill's attachments from bos_attachment records in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.url.UrlService;
import standin.Store;

/**
 * Attachments are bos_attachment records: fbilltype (entity name), finterid (bill id as text),
 * fattachmentpanel (panel key), fattachmentname, fextname, fattachmentsize, ffileid (file path),
 * fnumber, fcreatetime. Field names are matched ignoring case. Each attachment of the bill and
 * panel is returned as a map: uid, name, type, size, relativeUrl, url, number, createdate.
 */
public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        String billId = String.valueOf(pkId);
        for (DynamicObject att : Store.list("bos_attachment")) {
            if (!String.valueOf(value(att, "fbilltype")).equals(formId)
                    || !String.valueOf(value(att, "finterid")).equals(billId)
                    || attachKey != null && !attachKey.equals(value(att, "fattachmentpanel"))) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            Object path = value(att, "ffileid");
            map.put("uid", att.getPkValue());
            map.put("name", value(att, "fattachmentname"));
            map.put("type", value(att, "fextname"));
            map.put("size", value(att, "fattachmentsize"));
            map.put("relativeUrl", path);
            map.put("url", path == null ? null : UrlService.getAttachmentFullUrl(path.toString()));
            map.put("number", value(att, "fnumber"));
            map.put("createdate", value(att, "fcreatetime"));
            list.add(map);
        }
        return list;
    }

    public static List<Map<String, Object>> getAttachments(String formId, long pkId, String attachKey) {
        return getAttachments(formId, (Object) Long.valueOf(pkId), attachKey);
    }

    private static Object value(DynamicObject obj, String key) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }
}
