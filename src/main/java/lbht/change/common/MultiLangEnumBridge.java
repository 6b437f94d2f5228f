/*
 * Keeps an enum constant's default text together with its resource id and project, so the constant
 * can show its text in the user's language.
 */
package lbht.change.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存默认文本、资源编号和资源所属项目，取值时按资源加载文本
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // The text is loaded anew on each call.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
