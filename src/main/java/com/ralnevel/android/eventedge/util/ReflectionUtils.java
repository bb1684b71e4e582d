/*
 * Calls public methods by name through reflection, returning null or a given default instead of
 * throwing when the method is missing, inaccessible or throws.
 */
package com.ralnevel.android.eventedge.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Parameter types come from each argument's runtime class, and getMethod needs an exact match,
     * so passing Integer 5 finds m(Integer) but not m(int) or m(Number).
     */
    public static Object tryInvoke(Object object, String methodName, Object... args) {
        Class<?>[] argClasses = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            argClasses[i] = args[i].getClass();
        }
        return tryInvoke(object, methodName, argClasses, args);
    }

    public static Object tryInvoke(Object object, String methodName, Class<?>[] argClasses, Object... args) {
        try {
            Method method = object.getClass().getMethod(methodName, argClasses == null ? null : argClasses);
            return method.invoke(object, args);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        return null;
    }

    /**
     * Calls a public no-argument method; the cast to E is unchecked, so a wrong type shows up at
     * the caller. A method that returns null yields null, not the default.
     */
    public static <E> E callWithDefault(Object object, String methodName, E defaultValue) {
        try {
            Method method = object.getClass().getMethod(methodName, (Class<?>[]) null);
            //noinspection unchecked
            return (E) method.invoke(object);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        return defaultValue;
    }
}
