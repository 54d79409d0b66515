/*
 * Reads a public static field by class name, or calls a public method on an object's runtime
 * class; lookup and invocation exceptions pass to the caller.
 */
package com.dortenia.mediacenter.common.util;

public class ReflectionUtils {
    public static Object getStaticFieldValue(String className, String fieldName) throws Exception {
        return Class.forName(className).getField(fieldName).get(null);
    }

    public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object[] args)
            throws Exception {
        return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
    }
}
