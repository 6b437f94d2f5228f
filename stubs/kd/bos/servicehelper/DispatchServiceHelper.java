// Stand-in for the host platform's service dispatch: routes a service call to the project's service or the budget stand-in.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import kd.bos.dataentity.TypesContainer;
import lbht.contract.kqysh.draft.servicehelper.ServiceFactory;

/**
 * The budget application's "BgControlService" goes to {@link standin.BudgetService}; every other
 * service name goes to the project's ServiceFactory.getService. The method is found by name and
 * argument count and called by reflection. A failure inside the method comes back as an
 * UndeclaredThrowableException around the InvocationTargetException, as from a remote proxy.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        Object service = "BgControlService".equals(serviceName)
                ? TypesContainer.getOrRegisterSingletonInstance(standin.BudgetService.class.getName())
                : ServiceFactory.getService(serviceName);
        Object[] params = args == null ? new Object[0] : args;
        Method method = find(service.getClass(), methodName, params);
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " with " + params.length
                    + " argument(s) on service " + serviceName);
        }
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            throw new UndeclaredThrowableException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
                continue;
            }
            boolean fits = true;
            Class<?>[] pt = m.getParameterTypes();
            for (int i = 0; i < pt.length && fits; i++) {
                fits = args[i] == null ? !pt[i].isPrimitive() : box(pt[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        return Object.class;
    }
}
