/*
 * Connects a Flutter method channel to the Aliyun SLS Android log producer, so Dart code can
 * create named producer clients, add logs to them, reset their credentials and remove them.
 * onAttachedToEngine opens the channel and creates two maps. onMethodCall then sends each call, by
 * method name, to one handler, which answers through result.success or result.error with a
 * negative string code. The clients and configs maps use the same client name as key and are
 * written together on create and remove, which is how a credential reset finds the config of a
 * live client. Each client's send callback comes back through the same channel as
 * "logProducerCallback", tagged with that client's name, and onDetachedFromEngine destroys every
 * client.
 */
package ms.alilog.plugin

import android.content.Context
import androidx.annotation.NonNull
import com.aliyun.sls.android.producer.Log
import com.aliyun.sls.android.producer.LogProducerCallback
import com.aliyun.sls.android.producer.LogProducerClient
import com.aliyun.sls.android.producer.LogProducerConfig
import com.aliyun.sls.android.producer.LogProducerException
import com.aliyun.sls.android.producer.LogProducerResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.util.HashMap

/** MsAliLogPlugin */
class MsAliLogPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Application context captured on attach; buildConfig hands it to every LogProducerConfig it
     * builds.
     */
    private lateinit var context: Context
    /**
     * Live producers keyed by the client name the Dart side chooses; handleCreateClient allows
     * only one producer per name.
     */
    private lateinit var clients: HashMap<String, LogProducerClient>
    /**
     * Config of each live client under the same key as in clients, kept so
     * handleResetSecurityToken can change credentials without recreating the producer.
     */
    private lateinit var configs: HashMap<String, LogProducerConfig>

    companion object {
        private var logTag: String = "MsAliLogPlugin"


        // The plugin instance is passed in explicitly because this is a companion function called
        // from the callback lambda that handleCreateClient builds.
        private fun notifyCallback(
            clientName: String,
            plugin: MsAliLogPlugin,
            resultCode: Int,
            reqId: String?,
            errorMessage: String?,
            logBytes: Int,
            compressedBytes: Int
        ) {
            // reqId is left out of this map, so the Dart side gets name, code, message and byte
            // counts, while reqId only reaches the logcat line below.
            val callbackData = mapOf(
                "clientName" to clientName,
                "resultCode" to resultCode,
                "errorMessage" to errorMessage,
                "logBytes" to logBytes,
                "compressedBytes" to compressedBytes
            )
            plugin.channel.invokeMethod("logProducerCallback", callbackData)
            // LogProducerResult.fromInt turns the raw code into its result name, so the log shows
            // both the number and its meaning.
            android.util.Log.d(logTag, String.format("send log resultCode: %s,  result: %s, reqId: %s, errorMessage: %s, logBytes: %d, compressedBytes: %d",
                resultCode, LogProducerResult.fromInt(resultCode), reqId, errorMessage, logBytes, compressedBytes))
        }
    }


    /**
     * Steps run in order: check arguments, reject a duplicate name, build the config, construct
     * the client, and only then store both entries. A LogProducerException thrown by the builder
     * or constructor therefore leaves both maps unchanged.
     */
    private fun handleCreateClient(call: MethodCall, @NonNull result: Result) {
        try {
            // call.argument reads keys out of a map argument, so anything else is rejected with -1
            // before any key is read.
            if (call.arguments == null || call.arguments !is Map<*, *>) {
                result.error("-1", "参数错误:" + call.arguments, null)
                return
            }

            val clientName = call.argument<String>("clientName")
            val keys = call.argument<Map<String,String>>("keys")
            val config = call.argument<Map<String,Any>>("config")
            if(clientName == null || keys == null || config == null) {
                result.error("-1", "参数错误:" + call.arguments, null)
                return
            }

            // A duplicate name returns -2 and leaves the existing client and its config untouched.
            if(clients.containsKey(clientName)) {
                result.error("-2", "The client named ($clientName) already exists.", null)
                return
            }

            val logProducerConfig = buildConfig(keys, config)
            // The lambda captures clientName, so every callback from this producer reaches
            // notifyCallback tagged with the name it was created under.
            val callback = LogProducerCallback { resultCode, reqId, errorMessage, logBytes, compressedBytes ->
                notifyCallback(clientName, this@MsAliLogPlugin, resultCode, reqId, errorMessage, logBytes, compressedBytes)
            }

            //创建client
            val client = LogProducerClient(logProducerConfig, callback)
            configs[clientName] = logProducerConfig
            clients[clientName] = client
            result.success(clientName)

        } catch (e: LogProducerException) {
            e.printStackTrace()
            android.util.Log.e(logTag, "createClient occur error : ", e)
            result.error("-3", "createClient error : ${e}", null)
        }
    }

    /**
     * Each option is applied only when its key is present in config, so an absent key keeps the
     * SDK's default. Keys missing from keys are passed to the constructor as null.
     */
    private fun buildConfig(keys: Map<String,String>, config: Map<String,Any>) : LogProducerConfig {
        val endpoint = keys["endpoint"]
        val project = keys["project"]
        val logstore = keys["logstore"]
        val accessKeyID = keys["accessKeyId"]
        val accessKeySecret = keys["accessKeySecret"]
        val securityToken = keys["securityToken"]
        val logProducerConfig = LogProducerConfig(
            context,
            endpoint,
            project,
            logstore,
            accessKeyID,
            accessKeySecret,
            securityToken
        )

        // 设置发送日志的标识
        config["topic"]?.let {
            logProducerConfig.setTopic(it as String)
        }

        // 设置发送日志的标签
        config["tags"]?.let {
            // A tags value that is not a map is skipped silently; inside a map, every key and
            // value is cast to String.
            if(it is Map<*, *>) {
                for ((key, value) in it) {
                    logProducerConfig.addTag(key as String, value as String)
                }
            }
        }

        // 设置发送日志的来源
        config["source"]?.let {
            logProducerConfig.setSource(it as String)
        }

        // 设置每个日志包的最大的字节数
        config["logBytes"]?.let {
            // These Int casts rely on Flutter's standard codec, which decodes a Dart int as Int
            // when it fits in 32 bits and as Long otherwise. For example, 3221225472 arrives as
            // Long, and the cast throws ClassCastException.
            logProducerConfig.setPacketLogBytes(it as Int)
        }

        // 设置每个日志包的最大的日志条数
        config["logCount"]?.let {
            logProducerConfig.setPacketLogCount(it as Int)
        }

        // 设置每个日志包的超时时间
        config["timeout"]?.let {
            logProducerConfig.setPacketTimeout(it as Int)
        }

        //设置日志的最大缓存大小
        config["maxBufferLimit"]?.let {
            logProducerConfig.setMaxBufferLimit(it as Int)
        }

        // 设置发送的并发数量
        config["threadCount"]?.let {
            logProducerConfig.setSendThreadCount(it as Int)
        }

        // 设置默认的连接超时时间
        config["connectTimeoutSec"]?.let {
            logProducerConfig.setConnectTimeoutSec(it as Int)
        }

        // 设置默认的发送超时时间
        config["sendTimeoutSec"]?.let {
            logProducerConfig.setSendTimeoutSec(it as Int)
        }

        // 设置销毁 producer 时会等待所有日志发送完毕, 最长等待时间
        config["destroyFlusherWaitSec"]?.let {
            logProducerConfig.setDestroyFlusherWaitSec(it as Int)
        }

        // 设置销毁 producer 时会等待所有日志发送完毕，若超过该时间则强制返回
        config["destroySenderWaitSec"]?.let {
            logProducerConfig.setDestroySenderWaitSec(it as Int)
        }

        // 设置日志压缩的类型
        config["compressType"]?.let {
            logProducerConfig.setCompressType(it as Int)
        }

        // 设置 NTP 时间偏移
        config["ntpTimeOffset"]?.let {
            logProducerConfig.setNtpTimeOffset(it as Int)
        }

        // 设置日志最大延迟时间
        config["maxLogDelayTime"]?.let {
            logProducerConfig.setMaxLogDelayTime(it as Int)
        }

        // 是否丢弃延迟日志
        config["dropDelayLog"]?.let {
            logProducerConfig.setDropDelayLog(it as Int)
        }

        // 是否丢弃服务器返回未授权的日志
        config["dropUnauthorizedLog"]?.let {
            logProducerConfig.setDropUnauthorizedLog(it as Int)
        }

        // 不在 sender 线程中回调
        logProducerConfig.setCallbackFromSenderThread(false)

        // 设置是否开启本地持久化缓存
        config["open"]?.let {
            logProducerConfig.setPersistent(it as Int)
        }

        // 设置本地持久化缓存的文件位置，必要时先创建目录和文件
        config["persistentPath"]?.let {
            // For a path whose directory is missing, mkdirs creates the directory chain,
            // createNewFile makes an empty file, and only then is the absolute path set on the
            // config.
            val persistentPath = it as String
            val file = File(persistentPath)
            if(!file.exists()) {
                val parentFile = file.parentFile
                parentFile?.let {
                    if(!parentFile.exists()) {
                        parentFile.mkdirs()
                    }
                    file.createNewFile()
                    logProducerConfig.setPersistentFilePath(file.absolutePath)
                }
            } else {
                logProducerConfig.setPersistentFilePath(file.absolutePath)
            }
        }

        // 设置本地持久化缓存的立即写入磁盘的数量
        config["forceFlush"]?.let {
            logProducerConfig.setPersistentForceFlush(it as Int)
        }

        // 指定日志文件在本地持久化存储最多文件的个数
        config["maxFileCount"]?.let {
            logProducerConfig.setPersistentMaxFileCount(it as Int)
        }

        // 指定日志文件在本地持久化存储的最大文件大小
        config["maxFileSize"]?.let {
            logProducerConfig.setPersistentMaxFileSize(it as Int)
        }

        // 指定日志文件在本地持久化存储的最大缓存日志数量
        config["maxLogCount"]?.let {
            logProducerConfig.setPersistentMaxLogCount(it as Int)
        }
        return logProducerConfig;
    }

    /**
     * The producer is destroyed before both map entries are dropped, so a removed name can be
     * created again afterwards; an unknown name returns -2.
     */
    private fun handleRemoveClient(call: MethodCall, @NonNull result: Result) {
        if (call.arguments == null || call.arguments !is Map<*, *>) {
            result.error("-1", "参数错误: " + call.arguments, null)
            return
        }


        val clientName = call.argument<String>("clientName")
        if(clientName == null) {
            result.error("-1", "参数错误：clientName can not null", null)
            return
        }

        // Requires both a key and a non-null value, which makes the following !! safe against a
        // stored null.
        if(clients.containsKey(clientName) && clients[clientName] != null) {
            val client = clients[clientName]!!
            client.destroyLogProducer()
            clients.remove(clientName)
            configs.remove(clientName)
            result.success(clientName)
        }else {
            result.error("-2", "参数错误：clientName : $clientName not exists, need not to remove", null)
        }
    }

    /**
     * Expects clientName, a log map with a contents map and an optional time, and an optional
     * flush flag.
     */
    private fun handleAddLog(call: MethodCall, @NonNull result: Result) {
        if (call.arguments == null || call.arguments !is Map<*, *>) {
            result.error("-1", "参数错误: "+call.arguments, null)
            return
        }

        val clientName = call.argument<String>("clientName")
        val log = call.argument<Map<String,Any>>("log")
        // An empty name or empty log map is rejected here with -2, while a missing or non-map
        // argument gets -1 above.
        if(clientName == null || clientName.isEmpty() || log == null || log.isEmpty()) {
            result.error("-2", "参数错误: ${call.arguments}", null)
            return
        }

        // Only the outer map type is assumed by this unchecked cast; its values are handed to
        // putContents without being checked here.
        @Suppress("UNCHECKED_CAST")
        val contents = log["contents"] as Map<String, String?>?
        if(contents == null) {
            result.error("-3", "参数错误：没有发现日志内容", null)
            return
        }

        if(clients.containsKey(clientName) && clients[clientName] != null) {
            val logItem = Log()
            logItem.putContents(contents)

            // Casting through Number accepts either codec result. For example, 1700000000 arrives
            // as Int and 1700000000000 as Long, and both become a Long time.
            log["time"]?.let {
                logItem.setLogTime((it as Number).toLong())
            }

            // flush defaults to 0 when the Dart side omits it and is passed unchanged as addLog's
            // second argument.
            val flush = call.argument<Int>("flush") ?: 0

            val client = clients[clientName]!!
            val code = client.addLog(logItem, flush)
            // Any result other than LOG_PRODUCER_OK is reported as -5 with the result in the
            // message.
            if(code === LogProducerResult.LOG_PRODUCER_OK) {
                android.util.Log.d(logTag, "addLog: success")
                result.success(clientName)
            } else {
                result.error("-5", "Adding log failed with code $code.", null)
            }

        } else {
            result.error("-4", "The client named ($clientName) dose not exist.", null)
        }
    }

    /**
     * The client is looked up first (-3), then its stored config (-4), and the new credentials are
     * written into that config object.
     */
    private fun handleResetSecurityToken(call: MethodCall, @NonNull result: Result) {
        if (call.arguments == null || call.arguments !is Map<*, *>) {
            result.error("-1", "参数错误: "+call.arguments, null)
            return
        }
        val clientName = call.argument<String>("clientName")
        @Suppress("UNCHECKED_CAST")
        val keys = call.argument<Map<String, String>>("keys")

        if(clientName == null || keys == null) {
            result.error("-1", "参数错误: " + call.arguments, "clientName or keys is null")
            return
            }

        val accessKeyID = keys["accessKeyId"]
        val accessKeySecret = keys["accessKeySecret"]
        val securityToken = keys["securityToken"]

        // secrets are masked so they never reach the log output
        android.util.Log.d(logTag, "resetSecurityToken: accessKeyId -> $accessKeyID, accessKeySecret -> ***, securityToken -> ***")

        // All three credentials are required; a missing one returns -2 after the id has already
        // been logged.
        if(accessKeyID == null || accessKeySecret == null || securityToken == null) {
            result.error("-2", "参数错误: " + call.arguments, "accessKeyID or accessKeySecret or securityToken is null")
            return
        }

        if(clients.containsKey(clientName) && clients[clientName] != null) {
            if(configs.containsKey(clientName) && configs[clientName] != null) {
                val config = configs[clientName]!!
                // Only the kept config is changed; the client object stays the same, which is why
                // configs is stored beside clients.
                config.resetSecurityToken(accessKeyID, accessKeySecret, securityToken)
                result.success(clientName)
            }else {
                result.error("-4", "The config named ($clientName) not exists, can not resetSecurityToken.", null)
            }
        } else {
            result.error("-3", "The client named ($clientName) not exists, can not resetSecurityToken.", null)
        }
    }

    /**
     * The channel name must match the one the Dart side uses, or no calls reach onMethodCall.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugin.meishi.io/ms_ali_log")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        // Both maps are recreated on every attach; the clients of an earlier attach were destroyed
        // when it detached.
        clients = hashMapOf()
        configs = hashMapOf()
    }

    /**
     * Each known method name maps to exactly one handler; any other name is answered with
     * notImplemented.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when(call.method) {
            "createClient" -> {
                handleCreateClient(call, result)
            }
            "removeClient" -> {
                handleRemoveClient(call, result)
            }
            "addLog" -> {
                handleAddLog(call, result)
            }
            "resetSecurityToken" -> {
                handleResetSecurityToken(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        // The handler is cleared first, so no new call can reach the maps while the clients are
        // being destroyed and cleared.
        channel.setMethodCallHandler(null)
        // Nothing can reach the clients once detached, so they are destroyed here.
        clients.values.forEach { it.destroyLogProducer() }
        clients.clear()
        configs.clear()
    }


}
