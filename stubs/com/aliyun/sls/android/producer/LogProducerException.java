// Stand-in for the Aliyun log producer (not served by any registry): a log service's client.
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
