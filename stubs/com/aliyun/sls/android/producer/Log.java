// Stand-in for the Aliyun log producer (not served by any registry): a log service's client.
// One log: its time in seconds and its contents.
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    final Map<String, String> contents = new LinkedHashMap<>();
    long logTime = System.currentTimeMillis() / 1000;

    public void putContents(Map<String, String> contents) {
        this.contents.putAll(contents);
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }
}
