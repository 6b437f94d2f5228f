// Stand-in for the host platform's entity metadata cache: one type per entity name.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return standin.Bindings.mainType(name);
    }
}
