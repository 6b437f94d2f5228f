// Stand-in for the host platform's entity type: its name and the properties its records have been given.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Learns a property the first time a record of this type is given it. */
    public void register(final String key, Object value) {
        IDataEntityProperty p = properties.get(key);
        Object ref = value instanceof Long ? standin.Store.find(value) : value;
        boolean billType = ref instanceof DynamicObject
                && "bos_billtype".equals(((DynamicObject) ref).getDataEntityType().getName());
        if (p == null || billType && !(p instanceof BillTypeProp)) {
            properties.remove(p);
            properties.add(billType ? new BillTypeProp(key) : new IDataEntityProperty() {
                public String getName() {
                    return key;
                }
            });
        }
    }

    /** The row type of entry {@code key}, made the first time it is asked for. */
    public DynamicObjectType entryType(String key) {
        IDataEntityProperty p = properties.get(key);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getItemType();
        }
        EntryProp entry = new EntryProp(key, new DynamicObjectType(key));
        if (p != null) {
            properties.remove(p);
        }
        properties.add(entry);
        return entry.getItemType();
    }
}
