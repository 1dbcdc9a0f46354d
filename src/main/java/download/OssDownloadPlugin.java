/*
 * Bridges the Flutter channel com.baibao/ms_download to OSS resumable downloads.
 * onAttachedToEngine sets the static channel, the context and a main-thread handler. initOss then
 * builds the client, whose credentials come from FederationTokenProvider, and it must succeed
 * before startOssDownload uses that client. Each download is recorded twice: its task by id, for
 * pausing, and its DownloadInfo by object key, so SDK callbacks that only see the request can be
 * turned back into id and albumId. Events go to Dart as onProgressChanged maps with status 2
 * downloading, 3 cancelled, 4 complete or 5 error.
 */
package download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableDownloadRequest;
import com.alibaba.sdk.android.oss.model.ResumableDownloadResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssDownloadPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Created with the plugin, so every client built by initOss shares it, and it reaches back to
     * this instance for mainHandler.
     */
    private final OSSCredentialProvider credentialProvider = new FederationTokenProvider(this);
    /**
     * Null until initOss succeeds; each successful initOss replaces it with a new client.
     */
    private OSS oss;
    /**
     * Static so FederationTokenProvider and the static send helpers can reach it; it is set again
     * on each engine attach.
     */
    static MethodChannel channel;
    /**
     * Channel calls are posted through this handler because Flutter requires them on the platform
     * thread.
     */
    Handler mainHandler;

    private Context context;

    /**
     * Running tasks by download id; a pause cancels and removes the entry, and a later start with
     * the same id overwrites it.
     */
    private final static HashMap<Integer, OSSAsyncTask<ResumableDownloadResult>> tasks = new HashMap<>();
    /**
     * Keyed by object key, so a second download of the same object replaces the entry and later
     * events carry the newer id and albumId. Concurrent, as download callbacks read it on worker
     * threads while the main thread adds to it.
     */
    private final static Map<String, DownloadInfo> requests = new ConcurrentHashMap<>();


    /**
     * Scans every entry for the request's object key. Keys are unique, so at most one entry
     * matches. The result is null only when no download with that key was started, since entries
     * are never removed.
     */
    public DownloadInfo findDownloadInfo(ResumableDownloadRequest request) {
        DownloadInfo downloadInfo = null;
        for (Map.Entry<String, DownloadInfo> entry : requests.entrySet()) {
            if (request.getObjectKey().equals(entry.getKey())) {
                downloadInfo = entry.getValue();
            }
        }
        return downloadInfo;
    }

    public void initOss(Map<String, ?> args, MethodChannel.Result result) {
        try {
            // Fails with code -1 when no endpoint is given, leaving any earlier client in place.
            String endpoint = (String) args.get("endpoint");
            if (endpoint == null || endpoint.isEmpty()) {
                result.error("-1", "endpoint not be null", "endpoint not be null");
                return;
            }
            // conf is optional; without it, the defaults of a new ClientConfiguration apply.
            Map<String, Integer> confMap = (Map<String, Integer>) args.get("conf");
            Log.d("MsDownloadPlugin", "initOss: endpoint-" + endpoint + ", confMap-" + confMap);

            CredentialProviderAdapter credentialProviderAdapter = new CredentialProviderAdapter(credentialProvider);

            ClientConfiguration conf = new ClientConfiguration();
            // Each value goes through String.valueOf and then parseInt, so an Integer 15000
            // becomes 15000. A missing key gives the text null, which makes parseInt throw, and
            // the catch answers -2 without building a client.
            if (confMap != null) {
                // 连接超时
                conf.setConnectionTimeout(Integer.parseInt(String.valueOf(confMap.get("connectionTimeout"))));
                // socket超时
                conf.setSocketTimeout(Integer.parseInt(String.valueOf(confMap.get("socketTimeout"))));
                // 最大并发请求数
                conf.setMaxConcurrentRequest(Integer.parseInt(String.valueOf(confMap.get("maxConcurrentRequest"))));
                // 设置操作失败后最大重试次数
                conf.setMaxErrorRetry(Integer.parseInt(String.valueOf(confMap.get("maxErrorRetry"))));

            }
            // Needs the application context set in onAttachedToEngine.
            oss = new OSSClient(this.context, endpoint, credentialProviderAdapter, conf);
            Log.d("MsDownloadPlugin", "initOss: success");
            result.success("initOss success ~");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MsDownloadPlugin", "initOss error: -2", e);
            result.error("-2", "initOss error: -2", String.valueOf(e));
        }
    }

    public void pauseDownload(Object id, MethodChannel.Result result) {
        // String.valueOf turns a null argument into the text null, hence the extra check; an id of
        // 12 becomes 12.
        String idStr = String.valueOf(id);
        Log.d("MsDownloadPlugin", "pauseOssDownload idStr: " + idStr);
        if (StringUtils.isNullOrEmpty(idStr) || idStr.equals("null")) {
            result.error("-1", "pauseOssDownload error: -1, id not be null", "id not be null");
            return;
        }
        int optId = Integer.parseInt(idStr);
        OSSAsyncTask<ResumableDownloadResult> task = tasks.get(optId);
        // An unknown or already paused id still answers success. A cancel that the SDK reports
        // through onFailure becomes status 3 in the start callback.
        if (task != null) {
            task.cancel();
            tasks.remove(optId);
        }
        Log.d("MsDownloadPlugin", "pauseOssDownload success ");
        result.success("pauseOssDownload success ~");
    }

    /**
     * Builds the event map with the byte counts and posts it to the main thread; nothing is sent
     * before the plugin is attached.
     */
    public void notifyProgress(int id, int albumId, int status, long count, long total, String errorMsg) {
        Log.d("MsDownloadPlugin", "sendProgress: id:" + id + ", albumId: " + albumId + ", status:" + status + ", count:" + count + ", total:" + total);
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("albumId", albumId);
        data.put("status", status);
        data.put("count", count);
        data.put("total", total);
        data.put("errorMsg", errorMsg);
        if (mainHandler != null && channel != null) {
            mainHandler.post(() -> sendProgressToChannel(data));
        }
    }

    /**
     * Same as notifyProgress but without count and total, for the end states 3, 4 and 5.
     */
    public void notifyStatus(int id, int albumId, int status, String errorMsg) {
        Log.d("MsDownloadPlugin", "sendProgress: id:" + id + ", albumId: " + albumId + ", status:" + status
                + ", handler: " + mainHandler
                + ", channel:" + channel);
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("albumId", albumId);
        data.put("status", status);
        data.put("errorMsg", errorMsg);
        if (mainHandler != null && channel != null) {
            mainHandler.post(() -> sendStatusToChannel(data));
        }
    }

    /**
     * Maps a finished request back to its ids through the object key; an unknown key is logged and
     * dropped.
     */
    public void reportStatus(ResumableDownloadRequest request, int status, String errorMsg) {
        DownloadInfo downloadInfo = findDownloadInfo(request);
        if (downloadInfo == null) {
            Log.e("MsDownloadPlugin", "sendProgress-status: ", new Exception("downloadInfo is null"));
            return;
        }
        notifyStatus(downloadInfo.id, downloadInfo.albumId, status, errorMsg);
    }

    public void reportProgress(ResumableDownloadRequest request, long count, long total, String errorMsg) {
        DownloadInfo downloadInfo = findDownloadInfo(request);
        if (downloadInfo == null) {
            Log.e("MsDownloadPlugin", "sendProgress: ", new Exception("downloadInfo is null"));
            return;
        }
        // status 2: downloading
        notifyProgress(downloadInfo.id, downloadInfo.albumId, 2, count, total, errorMsg);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The name must match the Dart side's channel; because the field is static, the most
        // recent attach wins.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.baibao/ms_download");
        channel.setMethodCallHandler(this);
        this.context = flutterPluginBinding.getApplicationContext();

        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Arguments arrive as decoded channel values, so the start and init calls expect a map and
        // the pause call expects the bare id.
        switch (call.method) {
            case "initOss":
                initOss((Map<String, ?>) call.arguments, result);
                break;
            case "pauseOssDownload":
                pauseDownload(call.arguments, result);
                break;
            case "startOssDownload":
                startDownload((Map<String, ?>) call.arguments, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public void startDownload(Map<String, ?> args, MethodChannel.Result result) {
        Log.d("MsDownloadPlugin", "startOssDownload start args: " + args);
        // As in pauseDownload, a null id becomes the text null and is rejected with -1.
        String idStr = String.valueOf(args.get("id"));
        if (StringUtils.isNullOrEmpty(idStr) || idStr.equals("null")) {
            result.error("-1", "startOssDownload error: -1, id not be null", "id not be null");
            return;
        }
        int id = Integer.parseInt(idStr);
        String albumIdStr = String.valueOf(args.get("albumId"));
        // albumId is optional; when absent, events carry -1.
        int albumId = -1;
        if (!StringUtils.isNullOrEmpty(albumIdStr) && !albumIdStr.equals("null")) {
            albumId = Integer.parseInt(albumIdStr);
        }

        DownloadInfo downloadInfo = new DownloadInfo(id, albumId);

        String bucketName = (String) args.get("bucketName");
        if (StringUtils.isNullOrEmpty(bucketName)) {
            result.error("-2", "startOssDownload error: -2, bucketName not be null", "bucketName not be null");
            return;
        }
        String objectName = (String) args.get("objectName");
        if (StringUtils.isNullOrEmpty(objectName)) {
            result.error("-3", "startOssDownload error: -3, objectName not be null", "objectName not be null");
            return;
        }
        String downloadFile = (String) args.get("saveDirectory");
        if (StringUtils.isNullOrEmpty(downloadFile)) {
            result.error("-4", "startOssDownload error: -4, downloadFile not be null", "downloadFile not be null");
            return;
        }
        // The checkpoint directory is the parent of the target path, so dir/sub/a.mp3 gives
        // dir/sub. A bare name such as a.mp3 has no parent and is rejected with -4.
        String checkpointFile = new File(downloadFile).getParent();
        if (StringUtils.isNullOrEmpty(checkpointFile)) {
            result.error("-4", "startOssDownload error: -4, checkpointFile not be null", "checkpointFile not be null");
            return;
        }
        File file = new File(checkpointFile);
        // Creates the directory that holds both the target file and the checkpoint records.
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d("MsDownloadPlugin", "startOssDownload: downloadFile-" + downloadFile + ", checkpointFile-" + checkpointFile);
        // 创建断点下载请求
        ResumableDownloadRequest request = new ResumableDownloadRequest(bucketName, objectName, downloadFile, checkpointFile);
        // 设置进度回调
        request.setProgressListener((OSSProgressCallback<ResumableDownloadRequest>) this::onDownloadProgress);

        // The request entry is stored before the download starts, so its first events find it.
        requests.put(request.getObjectKey(), downloadInfo);
        // 启动断点下载
        OSSAsyncTask<ResumableDownloadResult> task = oss.asyncResumableDownload(request, new OSSCompletedCallback<ResumableDownloadRequest, ResumableDownloadResult>() {
            // The requests entry stays after completion, so a later download of the same key
            // resolves again.
            @Override
            public void onSuccess(ResumableDownloadRequest request, ResumableDownloadResult result) {
                Log.d("MsDownloadPlugin", "onSuccess: request.getObjectKey - " + request.getObjectKey() + " download complete ~");
                reportStatus(request, 4, "download complete~");
            }

            @Override
            public void onFailure(ResumableDownloadRequest request, ClientException clientException, ServiceException serviceException) {
                Log.e("MsDownloadPlugin", "onFailure: request.getObjectKey - " + request.getObjectKey() + " download error" +
                        ", clientException-" + clientException + ", serviceException-" + serviceException);
                // Tells a cancel apart from real failures: a cancel gives status 3, and any other
                // client or service error gives 5 with both exceptions in the message.
                if (clientException != null && clientException.isCanceledException()) {
                    reportStatus(request, 3, "user cancel the download task");
                } else {
                    reportStatus(request, 5, "downloading error, [clientException]:" + clientException + ", [serviceException]:" + serviceException);
                }
            }
        });
        // A second start with the same id overwrites this entry, so a pause then reaches only the
        // newer task.
        tasks.put(id, task);

        // Success only means the task was queued; the outcome arrives later as status events.
        result.success("startOssDownload success~");
    }

    /**
     * Both helpers use onProgressChanged, so Dart tells progress from status by the status value
     * and the presence of count and total.
     */
    private static void sendProgressToChannel(HashMap data) {
        channel.invokeMethod("onProgressChanged", data);
    }

    private static void sendStatusToChannel(HashMap data) {
        channel.invokeMethod("onProgressChanged", data);
    }

    /**
     * Adapts to OSSProgressCallback's shape; every tick becomes one status 2 event.
     */
    private void onDownloadProgress(ResumableDownloadRequest request, long currentSize, long totalSize) {
        reportProgress(request, currentSize, totalSize, "downloading...");
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Stops routing Dart calls here; the static channel and handler stay set.
        channel.setMethodCallHandler(null);
    }


}
