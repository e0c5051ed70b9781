// Stand-in for Capacitor's PluginHandle: one registered plugin, its instance and its methods.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginHandle {
    private final Plugin instance;
    private final String id;

    PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        CapacitorPlugin info = pluginClass.getAnnotation(CapacitorPlugin.class);
        if (info == null) throw new IllegalArgumentException(pluginClass + " has no @CapacitorPlugin");
        this.id = info.name().isEmpty() ? pluginClass.getSimpleName() : info.name();
        this.instance = pluginClass.getDeclaredConstructor().newInstance();
        instance.setBridge(bridge);
        instance.setPluginHandle(this);
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    void load() {
        instance.load();
    }

    /** Calls the {@link PluginMethod} named by the call; an unknown method is rejected. */
    void invoke(PluginCall call) {
        Method method;
        try {
            method = instance.getClass().getMethod(call.getMethodName(), PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Method " + call.getMethodName() + " not implemented by " + id, "UNIMPLEMENTED");
            return;
        }
        try {
            method.invoke(instance, call);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls back a {@code @PermissionCallback} or {@code @ActivityCallback} method by name. */
    void callBack(String name, Object... args) {
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        method.invoke(instance, args);
                        return;
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("No callback " + name + " in " + id);
    }
}
