// Stand-in for the host platform's main entity type: name, table alias and caption from the bindings file.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String alias;
    private final String caption;

    public MainEntityType(String name, String alias, String caption) {
        super(name);
        this.alias = alias;
        this.caption = caption;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(caption);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperties().get(name);
    }
}
