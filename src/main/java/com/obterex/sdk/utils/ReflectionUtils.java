/*
 * Calls a public method on the singleton of a class found by name, with no compile-time link to
 * that class.
 */
package com.obterex.sdk.utils;

public class ReflectionUtils {
    /** Calls methodName on the getInstance() of className. */
    public static Object invokeInstanceMethod(String className, String methodName, Class[] types, Object[] args) throws Exception {
        Class<?> clazz = Class.forName(className);
        Object instance = clazz.getMethod("getInstance").invoke(null);
        // Types must match exactly. For example, ObterexPayment with getDelegate and empty types
        // and args returns the delegate, and any failure surfaces as an exception.
        return clazz.getMethod(methodName, types).invoke(instance, args);
    }
}
