/*
 * Logs each marked api call before it runs, through a single shared instance.
 */
package com.obterex.sdk.dynamicproxy;

import com.obterex.sdk.utils.LogUtil;

import org.aspectj.lang.JoinPoint;

import java.util.Arrays;

/**
 * The aspect whose before-advice runs ahead of each woven api method.
 */
public class AopProcesser {
    private static final String LOG_TAG = AopProcesser.class.getSimpleName();
    private static final AopProcesser instance = new AopProcesser();

    /**
     * Returns the one shared aspect instance, the accessor that a singleton AspectJ aspect
     * exposes.
     */
    public static AopProcesser aspectOf() {
        return instance;
    }

    public void ApiAnnotationBefore(JoinPoint joinPoint, ApiAnnotation apiAnnotation) {
        // Example: clazz Payment, method buy and args gems_100 and order-1 give
        // Payment.buy[gems_100, order-1] at debug level.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("%s.%s%s", apiAnnotation.clazz(),
                joinPoint.getSignature().getName(), Arrays.toString(joinPoint.getArgs())));
    }
}
