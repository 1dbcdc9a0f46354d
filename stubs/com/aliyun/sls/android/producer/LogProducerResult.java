// Stand-in for the Aliyun log producer (not served by any registry): a log service's client.
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_OK,
    LOG_PRODUCER_INVALID,
    LOG_PRODUCER_WRITE_ERROR,
    LOG_PRODUCER_DROP_ERROR,
    LOG_PRODUCER_SEND_UNAUTHORIZED;

    public static LogProducerResult fromInt(int value) {
        return values()[value];
    }
}
