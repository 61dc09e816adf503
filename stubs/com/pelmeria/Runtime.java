package com.pelmeria;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the script runtime, which can't run here. Its caller (a test, an example)
 * registers a plain Java object as the script side of a binding class; each instance of that
 * class is bound to it when it is created, and a call from the binding invokes the script side's
 * public method of the same name and argument count.
 */
public final class Runtime {

    private static final Map<Class<?>, Object> scriptSides = new ConcurrentHashMap<>();
    private static final Map<Object, Object> counterparts =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private Runtime() {
    }

    /** Makes scriptSide the counterpart of every instance of bindingClass created from now on. */
    public static void register(Class<?> bindingClass, Object scriptSide) {
        scriptSides.put(bindingClass, scriptSide);
    }

    public static void initInstance(Object instance) {
        Object scriptSide = scriptSides.get(instance.getClass());
        if (scriptSide == null) {
            throw new IllegalStateException("no script side for " + instance.getClass().getName());
        }
        counterparts.put(instance, scriptSide);
    }

    public static Object callJSMethod(Object thiz, String name, Class<?> returnType, Object[] args) {
        Object scriptSide = counterparts.get(thiz);
        if (scriptSide == null) {
            throw new IllegalStateException("instance not bound: " + thiz.getClass().getName());
        }
        for (Method method : scriptSide.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(scriptSide, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("script side has no " + name + "/" + args.length);
    }
}
