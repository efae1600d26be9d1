/*
 * Runtime-retained method marker; AopProcesser prints its clazz value before the method name in
 * each call's log line.
 */
package com.obterex.sdk.dynamicproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public SDK api; clazz names the module that it belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiAnnotation {
    String clazz();
}
