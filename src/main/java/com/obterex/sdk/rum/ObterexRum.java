/*
 * Writes service monitoring records, one debug log line each, through a single shared instance.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.utils.LogUtil;

/**
 * Service monitoring records.
 */
public class ObterexRum {
    private static final String LOG_TAG = ObterexRum.class.getSimpleName();
    private static final ObterexRum instance = new ObterexRum();

    public static ObterexRum getInstance() {
        return instance;
    }

    public void traceServiceMonitoring(String name, String service, String status, int duration, int requestSize,
                                       int responseSize, String errorMessage, String requestId, String source,
                                       long startTimeStamp, long endTimeStamp) {
        // Example: name login, service auth, status ok, duration 120 and sizes 300 and 900 print
        // login service:auth status:ok duration:120ms request:300 response:900. The error, request
        // id, source and both timestamps follow, with null values printed as null.
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format(
                "%s service:%s status:%s duration:%dms request:%d response:%d error:%s request_id:%s source:%s start:%d end:%d",
                name, service, status, duration, requestSize, responseSize, errorMessage, requestId, source,
                startTimeStamp, endTimeStamp));
    }
}
