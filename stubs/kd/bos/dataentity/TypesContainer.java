// Stand-in for the host platform's type container: one instance per class name, made on first request.
package kd.bos.dataentity;

import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final ConcurrentHashMap<String, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(String className) {
        Object inst = INSTANCES.get(className);
        if (inst != null) {
            return inst;
        }
        try {
            inst = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
        Object prev = INSTANCES.putIfAbsent(className, inst);
        return prev != null ? prev : inst;
    }
}
