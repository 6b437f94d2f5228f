// Stand-in for the host platform's extraction value converter: properties here carry no type, so the text is kept.
package kd.bos.ext.ai.cvp.utils;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DataConversionUtils {
    /** The extracted text for the key, as given; blank text reads as null. */
    public static Object getPropValueToType(DataEntityPropertyCollection properties, String key, String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
