// Stand-in for the host platform's bill-type property: a property holding a bos_billtype record.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillTypeProp implements IDataEntityProperty {
    private final String name;

    public BillTypeProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
