// Stand-in for the Aliyun log producer (not served by any registry): a log service's client.
// The replacement keeps each log it is given as a JSON log group (topic, source, tags, time and
// contents), appended as a line to the persistent file when one is set, and reports each send
// through the callback with the group's byte count and its deflated size; like the service, it
// refuses a send without an access key id and secret as unauthorized.
package com.aliyun.sls.android.producer;

import android.os.Handler;
import android.os.Looper;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final LogProducerCallback callback;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private boolean destroyed;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (isEmpty(config.endpoint) || isEmpty(config.project) || isEmpty(config.logstore)) {
            throw new LogProducerException("endpoint, project and logstore are required");
        }
        this.config = config;
        this.callback = callback;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public LogProducerResult addLog(Log log, int flush) {
        if (destroyed) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        byte[] group;
        try {
            group = new JSONObject()
                    .put("__topic__", config.topic)
                    .put("__source__", config.source)
                    .put("__tags__", new JSONObject(config.tags))
                    .put("__logs__", new JSONArray().put(new JSONObject()
                            .put("__time__", log.logTime)
                            .put("contents", new JSONObject(log.contents))))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        if (group.length > config.maxBufferLimit) {
            return LogProducerResult.LOG_PRODUCER_DROP_ERROR;
        }
        if (config.persistentFilePath != null) {
            try (FileWriter writer = new FileWriter(config.persistentFilePath, true)) {
                writer.write(new String(group, StandardCharsets.UTF_8) + "\n");
            } catch (IOException e) {
                return LogProducerResult.LOG_PRODUCER_WRITE_ERROR;
            }
        }
        sender.execute(() -> send(group));
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    private void send(byte[] group) {
        Deflater deflater = new Deflater();
        deflater.setInput(group);
        deflater.finish();
        byte[] buffer = new byte[group.length + 64];
        int compressed = deflater.deflate(buffer);
        deflater.end();
        String reqId = UUID.randomUUID().toString();
        LogProducerResult code = isEmpty(config.accessKeyId) || isEmpty(config.accessKeySecret)
                ? LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED : LogProducerResult.LOG_PRODUCER_OK;
        Runnable report = () -> callback.onCall(code.ordinal(), reqId,
                code == LogProducerResult.LOG_PRODUCER_OK ? null : "Unauthorized", group.length, compressed);
        if (config.callbackFromSenderThread) {
            report.run();
        } else {
            new Handler(Looper.getMainLooper()).post(report);
        }
    }

    public void destroyLogProducer() {
        destroyed = true;
        sender.shutdown();
    }
}
