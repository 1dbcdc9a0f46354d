/*
 * Bridges a Flutter method channel named "ms_draleria" to an Android media session and to the
 * car-side event service reached through EventMgr. Calls from Dart arrive in onMethodCall, which
 * turns their maps into MediaMetadataCompat, session-event Bundles, a permission event, or a
 * UI-style Bundle set as the session extras. Platform callbacks go the other way: the static emit
 * and notify methods invoke Dart methods on the same channel. The channel, main-thread handler,
 * media session and connect listener are static and shared by every instance. onAttachedToEngine
 * must run before any emit call, and setMediaSession must be called before session-dependent calls
 * have any effect.
 */
package draleria.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaDescription;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.huawei.hicarsdk.event.EventMgr;
import com.huawei.hicarsdk.exception.RemoteServiceNotRunning;
import com.huawei.hicarsdk.util.LogUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import util.BundleMapConverter;
import util.PermissionStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraleRiaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Created in onAttachedToEngine. The emit methods use it without a null check, so they need
     * the engine to be attached first.
     */
    private static MethodChannel channel;

    /**
     * Application context from the binding; it is null until attach. It is used for resource
     * lookups, PermissionStore and EventMgr.
     */
    public Context context;

    /**
     * Main-looper handler that the notify methods post through; while it is null, those methods do
     * nothing.
     */
    public static Handler mainHandler;

    /**
     * Supplied from outside through setMediaSession. While it is null, setMetadata and
     * sendSessionEvent change nothing but still answer Dart with success.
     */
    public static MediaSessionCompat mediaSession;

    /**
     * Invoked by connectListenerAndEmit before Dart is told about the connection.
     */
    public static DraleRiaConnectListener connectListener;

    /**
     * Builds a two-level Bundle: the top level holds the flags read from the JSON root, and the
     * nested UI_STYLE bundle holds the display options. Each getX call throws JSONException when
     * its key is missing or has the wrong type, so the whole parse stops at the first bad key.
     */
    private Bundle parseUiStyle(JSONObject json) throws JSONException {
        Bundle draleriaStyleUI = new Bundle();

        JSONObject uiStyle = json.getJSONObject("draleria.media.bundle.UI_STYLE");


        // An empty TABS_STYLE array makes parseQueueItems return null, so a null list is stored
        // under this key.
        draleriaStyleUI.putParcelableArrayList("draleria.media.bundle.TABS_STYLE", parseQueueItems(uiStyle.getJSONArray("draleria.media.bundle.TABS_STYLE")));
        draleriaStyleUI.putInt("draleria.media.bundle.LOGO_HIGH_LIGHT_COLOR", uiStyle.getInt("draleria.media.bundle.LOGO_HIGH_LIGHT_COLOR"));
        draleriaStyleUI.putInt("draleria.media.bundle.ALBUM_IMAGE_STYLE", uiStyle.getInt("draleria.media.bundle.ALBUM_IMAGE_STYLE"));
        draleriaStyleUI.putInt("draleria.media.bundle.SUB_TITLE_STYLE", uiStyle.getInt("draleria.media.bundle.SUB_TITLE_STYLE"));
        draleriaStyleUI.putInt("draleria.media.bundle.THIRD_TITLE_STYLE", uiStyle.getInt("draleria.media.bundle.THIRD_TITLE_STYLE"));
        draleriaStyleUI.putInt("draleria.media.bundle.TITLE_LINKABLE", uiStyle.getInt("draleria.media.bundle.TITLE_LINKABLE"));
        draleriaStyleUI.putInt("draleria.media.bundle.PAGE_SIZE", uiStyle.getInt("draleria.media.bundle.PAGE_SIZE"));
        draleriaStyleUI.putString("draleria.media.bundle.DETAIL_PAGE_STYLE", uiStyle.getString("draleria.media.bundle.DETAIL_PAGE_STYLE"));
        // The "type/name" string goes through resolveResourceId, which yields 0 for an unknown
        // name. BitmapFactory.decodeResource returns null when it cannot decode the resource.
        draleriaStyleUI.putParcelable("draleria.media.bundle.DEFAULT_ICON_BITMAP"
            , BitmapFactory.decodeResource(context.getResources(), resolveResourceId(uiStyle.getString("draleria.media.bundle.DEFAULT_ICON_BITMAP"))));

        draleriaStyleUI.putBoolean("draleria.media.bundle.EXTRA_PLAY_MODE", uiStyle.getBoolean("draleria.media.bundle.EXTRA_PLAY_MODE"));
        draleriaStyleUI.putIntegerArrayList("draleria.media.bundle.PLAY_MODE_EXTRA_BITMAP_LIST", new ArrayList<>());

        draleriaStyleUI.putBoolean("draleria.media.bundle.EXTRA_PLAY_RATE", uiStyle.getBoolean("draleria.media.bundle.EXTRA_PLAY_RATE"));

        JSONArray playRateArray = uiStyle.getJSONArray("draleria.media.bundle.PLAY_RATE_LIST");
        ArrayList<String> rateList = new ArrayList<>();
        for (int i = 0; i < playRateArray.length(); i++) {
            // Each entry must be a JSON string, such as "1.5". A numeric entry throws
            // ClassCastException, not JSONException.
            rateList.add((String) playRateArray.get(i));
        }
        draleriaStyleUI.putStringArrayList("draleria.media.bundle.PLAY_RATE_LIST", rateList);

        Bundle ret = new Bundle();
        // FOR_DRALERIA is always true for a style bundle built here.
        ret.putBoolean("draleria.media.bundle.FOR_DRALERIA", true);
        // These three values are read from the root object, not from the UI_STYLE object.
        ret.putBoolean("draleria.media.bundle.SUPPORT_SCROLL_PROGRESS", json.getBoolean("draleria.media.bundle.SUPPORT_SCROLL_PROGRESS"));
        ret.putInt("draleria.media.bundle.PLAY_MODE", json.getInt("draleria.media.bundle.PLAY_MODE"));
        ret.putInt("draleria.media.bundle.PLAY_RATE", json.getInt("draleria.media.bundle.PLAY_RATE"));
        ret.putBundle("draleria.media.bundle.UI_STYLE", draleriaStyleUI);

        LogUtils.i("MsDraleRiaPlugin", "final draleriaUIStyle: " + ret);
        return ret;
    }

    /**
     * Each tab object becomes a QueueItem whose description carries a bitmap drawn from a local
     * resource and a PATTERN_STYLE bundle in its extras. A null or empty array yields null rather
     * than an empty list.
     */
    private ArrayList<MediaSession.QueueItem> parseQueueItems(JSONArray tabsStyle) throws JSONException {
        if (tabsStyle == null || tabsStyle.length() == 0) {
            return null;
        }
        ArrayList<MediaSession.QueueItem> ret = new ArrayList<>();

        for (int i = 0; i < tabsStyle.length(); i++) {
            JSONObject tab = tabsStyle.getJSONObject(i);
            final int queueItemId = tab.getInt("draleria.media.bundle.QUEUE_ITEM_ID");

            JSONObject queueDescriptionMap = tab.getJSONObject("draleria.media.bundle.QUEUE_DESCRIPTION");
            JSONObject mediaExtras = queueDescriptionMap.getJSONObject("draleria.media.bundle.MEDIA_EXTRAS");
            JSONObject patternStyleJson = mediaExtras.getJSONObject("draleria.media.bundle.PATTERN_STYLE");

            // Only PATTERN_STYLE is copied into the extras; any other key inside MEDIA_EXTRAS is
            // ignored.
            Bundle realExtras = new Bundle();

            Bundle patternStyle = new Bundle();
            patternStyle.putInt("draleria.media.bundle.IS_MUSIC", patternStyleJson.getInt("draleria.media.bundle.IS_MUSIC"));
            patternStyle.putInt("draleria.media.bundle.HAS_CHILD", patternStyleJson.getInt("draleria.media.bundle.HAS_CHILD"));
            patternStyle.putInt("draleria.media.bundle.GRIDLIST_STYLE", patternStyleJson.getInt("draleria.media.bundle.GRIDLIST_STYLE"));
            patternStyle.putInt("draleria.media.bundle.INDEX_STYLE", patternStyleJson.getInt("draleria.media.bundle.INDEX_STYLE"));
            patternStyle.putInt("draleria.media.bundle.LINE_STYLE", patternStyleJson.getInt("draleria.media.bundle.LINE_STYLE"));
            realExtras.putParcelable("draleria.media.bundle.PATTERN_STYLE", patternStyle);

            String iconStr = queueDescriptionMap.getString("draleria.media.bundle.MEDIA_ICON");
            int resourceId = resolveResourceId(iconStr);
            Bitmap bitmap = drawableToBitmap(context, resourceId);

            MediaDescription.Builder builder = new MediaDescription.Builder()
                .setMediaId(queueDescriptionMap.getString("draleria.media.bundle.MEDIA_ID"))
                .setTitle(queueDescriptionMap.getString("draleria.media.bundle.MEDIA_TITLE"))
                .setSubtitle(queueDescriptionMap.getString("draleria.media.bundle.MEDIA_SUB_TITLE"))
                .setDescription(queueDescriptionMap.getString("draleria.media.bundle.MEDIA_DESCRIPTION"))
                .setIconBitmap(bitmap)
                .setIconUri(Uri.parse(queueDescriptionMap.getString("draleria.media.bundle.MEDIA_ICON_URI")))
                .setExtras(realExtras);
            MediaDescription mediaDescription = builder.build();

            // MediaSession.QueueItem rejects the id QueueItem.UNKNOWN_ID (-1) with
            // IllegalArgumentException, so each tab needs a different id.
            MediaSession.QueueItem queueItem = new MediaSession.QueueItem(mediaDescription, queueItemId);
            ret.add(queueItem);
        }
        return ret;
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. It returns null only
     * when ContextCompat finds no drawable. A drawable whose intrinsic width or height is not
     * positive makes Bitmap.createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Context context, int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Without these bounds the drawable keeps its default empty bounds and draws nothing into
        // the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * The local listener runs synchronously on the caller's thread. The Dart event is only posted
     * to the main looper and arrives later.
     */
    public static void connectListenerAndEmit() {
        if (connectListener != null) {
            connectListener.onConnect();
        }

        notifyDraleRiaConnect();
    }

    /**
     * Unlike the notify methods, this calls invokeMethod directly. The caller must therefore
     * already be on the main thread, as Flutter channels require.
     */
    public static void emitCustomAction(String name, Bundle extrasBundle) {
        LogUtils.i("MsDraleRiaPlugin", "onCustomAction: action: " + name + ", extras: " + extrasBundle);
        Map<String, Object> extras = BundleMapConverter.toMap(extrasBundle);
        channel.invokeMethod("onCustomAction", BundleMapConverter.of("name", name, "extras", extras));
    }

    public static void notifyDraleRiaConnect() {
        LogUtils.i("MsDraleRiaPlugin", "to emit onDraleRiaConnect event ");
        // Posting moves the Dart call onto the main thread, so this can be called from any thread.
        // Before attach, the event is dropped rather than queued.
        if (mainHandler != null && channel != null) {
            mainHandler.post(DraleRiaPlugin::sendConnectEvent);
        }
    }

    public static void notifyDraleRiaDisconnect() {
        LogUtils.i("MsDraleRiaPlugin", "to emit onDraleRiaDisconnect event ");
        if (mainHandler != null && channel != null) {
            mainHandler.post(DraleRiaPlugin::sendDisconnectEvent);
        }
    }

    /**
     * A later call replaces the session that every instance uses.
     */
    public static void setMediaSession(MediaSessionCompat mediaSession) {
        DraleRiaPlugin.mediaSession = mediaSession;
    }

    /**
     * Converts the extras to a map and invokes Dart on the calling thread, in the same way as
     * emitCustomAction.
     */
    public static void emitPlayFromMediaId(String mediaId, Bundle extras) {
        LogUtils.i("MsDraleRiaPlugin", "onPlayFromMediaId: "
            + " mediaId: " + mediaId
            + ", extras: " + extras);
        Map<String, Object> _extras = BundleMapConverter.toMap(extras);
        channel.invokeMethod("onPlayFromMediaId", BundleMapConverter.of(
            "mediaId", mediaId,
            "extras", _extras));
    }

    public static void emitPlayFromSearch(String query, Bundle extras) {
        LogUtils.i("MsDraleRiaPlugin", "onPlayFromSearch: "
            + " query: " + query
            + ", extras: " + extras);
        Map<String, Object> _extras = BundleMapConverter.toMap(extras);
        channel.invokeMethod("onPlayFromSearch", BundleMapConverter.of("query", query, "extras", _extras));
    }

    /**
     * Expects a map of the form {"type": int, "value": ...}. For example, type RATING_5_STARS with
     * value 4 gives newStarRating(RATING_5_STARS, 4). Heart and thumb ratings need a Boolean
     * value, and percentage needs a Double such as 50.0; an Integer 50 throws ClassCastException.
     */
    private static RatingCompat parseRating(Map<?, ?> map) {
        if (map == null)
            return null;
        //noinspection ConstantConditions
        Integer type = (Integer) map.get("type");
        Object value = map.get("value");
        // A rating with no value is treated as unrated for its type; one with no type gives none.
        if (value == null || type == null)
            return RatingCompat.newUnratedRating(type == null ? RatingCompat.RATING_NONE : type);
        switch (type) {
            case RatingCompat.RATING_HEART: return RatingCompat.newHeartRating((Boolean)value);
            case RatingCompat.RATING_THUMB_UP_DOWN: return RatingCompat.newThumbRating((Boolean)value);
            case RatingCompat.RATING_3_STARS:
            case RatingCompat.RATING_4_STARS:
            case RatingCompat.RATING_5_STARS:
                return RatingCompat.newStarRating(type, (int)value);
            case RatingCompat.RATING_PERCENTAGE:
                return RatingCompat.newPercentageRating(((Double)value).floatValue());
            // An unrecognised type number still yields an unrated rating of that type.
            default: return RatingCompat.newUnratedRating(type);
        }
    }

    /**
     * The id and title are always put, even when null. Every other field is put only when it is
     * non-null, so an absent argument leaves that key unset in the new metadata.
     */
    MediaMetadataCompat buildMetadata(String id, String title, String album, String artist, String genre,
        Long duration, String artUri, Boolean playable, String displayTitle, String displaySubtitle,
        String displayDescription, RatingCompat rating, Map<?, ?> extras) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        if (album != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        if (artist != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        if (genre != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
        if (duration != null)
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        if (artUri != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artUri);
        if (playable != null)
            builder.putLong("playable_long", playable ? 1 : 0);
        if (displayTitle != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayTitle);
        if (displaySubtitle != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, displaySubtitle);
        if (displayDescription != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, displayDescription);
        if (rating != null)
            builder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, rating);
        // Extra values are mapped by type. Integer is widened to long and Boolean becomes 1 or 0.
        // Double is stored as its string form, so 1.5 becomes "1.5". Lists, maps and nulls are
        // skipped. Each key must be a String, or the cast throws ClassCastException.
        if (extras != null) {
            for (Object keyObject : extras.keySet()) {
                String key = (String) keyObject;
                Object _extra = extras.get(key);
                if (_extra instanceof Long) {
                    builder.putLong(key, (Long)_extra);
                } else if (_extra instanceof Integer) {
                    builder.putLong(key, ((Integer) _extra).longValue());
                } else if (_extra instanceof String) {
                    builder.putString(key, (String) _extra);
                } else if (_extra instanceof Boolean) {
                    builder.putLong(key, (Boolean)_extra ? 1L : 0L);
                } else if (_extra instanceof Double) {
                    builder.putString(key, _extra.toString());
                }
            }
        }
        return builder.build();
    }

    // Resolves an encoded "type/name" string to a resource id of this package.
    int resolveResourceId(String iconStr) {
        // Decoding comes first so that an escaped separator also splits. For example,
        // "drawable%2Fic_logo" becomes "drawable/ic_logo", giving type "drawable" and name
        // "ic_logo". A string with no "/" throws ArrayIndexOutOfBoundsException, segments after
        // the second are ignored, and getIdentifier returns 0 when nothing matches.
        iconStr = Uri.decode(iconStr);
        String[] parts = iconStr.split("/");
        String type = parts[0];
        String name = parts[1];
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Overwrites the static channel and handler on every attach, so the engine attached last
     * receives all static emits.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "ms_draleria");
        channel.setMethodCallHandler(this);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each handled method answers result once on its normal path. Exceptions other than those
     * caught below propagate without an answer.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;

            case "setMetadata":
                // Each field is cast to the type the Dart side is expected to send. For example, a
                // "playable" that is not a Boolean throws ClassCastException.
                Map<?, ?> args = (Map<?, ?>) call.arguments;

                if (args != null && mediaSession != null) {
                    LogUtils.i("MsDraleRiaPlugin", "setMetadata args : " + args);
                    MediaMetadataCompat metadata = buildMetadata(
                        (String) args.get("id"),
                        (String) args.get("title"),
                        (String) args.get("album"),
                        (String) args.get("artist"),
                        (String) args.get("genre"),
                        toLong(args.get("duration")),
                        (String) args.get("artUri"),
                        (Boolean) args.get("playable"),
                        (String) args.get("displayTitle"),
                        (String) args.get("displaySubtitle"),
                        (String) args.get("displayDescription"),
                        parseRating((Map<?, ?>) args.get("rating")),
                        (Map<?, ?>) args.get("extras")
                    );
                    mediaSession.setMetadata(metadata);
                }
                result.success(null);
                break;

            case "sendSessionEvent":
                Map<?, ?> params = (Map<?, ?>) call.arguments;
                if (mediaSession != null) {

                    String _action = (String) params.get("action");
                    Map<String, ?> _extras = (Map<String, ?>) params.get("extras");
                    // parseBundleFromMap returns null both for null input and for a failed parse.
                    // Checking _extras tells the two apart: absent extras send the event with a
                    // null bundle, while malformed ones are reported as an error.
                    Bundle resultBundle = parseBundleFromMap(_extras);
                    if (_extras != null && resultBundle == null) {
                        result.error("-1", "sendSessionEvent: malformed extras", null);
                        break;
                    }
                    LogUtils.i("MsDraleRiaPlugin", "to sendSessionEvent: action---" + _action + ", resultBundle---" + resultBundle);
                    mediaSession.sendSessionEvent(_action, resultBundle);
                }
                result.success(null);
                break;

            case "sendPermission":
                // -1 stands for an absent status. Any status other than 0, including this default,
                // stores true under KEY_PERMISSION.
                int state = -1;
                if (call.argument("status") != null) {
                    state = Objects.<Integer>requireNonNull(call.argument("status"));
                }
                // The flag is stored before sending, so it stays updated even when the send below
                // fails.
                PermissionStore.getInstance(context).putBoolean("KEY_PERMISSION", state != 0);
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", state);
                LogUtils.i("MsDraleRiaPlugin", "send permission request status: " + state);
                try {
                    // The car's result callback only logs; Dart is answered once the event is sent.
                    EventMgr.sendEvent(context, 301000, bundle,
                        DraleRiaPlugin::logPermissionResult);
                    result.success(null);
                } catch (RemoteServiceNotRunning e) {
                    e.printStackTrace();
                    // EventMgr throws RemoteServiceNotRunning when its service cannot be reached;
                    // Dart then gets error "-1" with the exception message.
                    result.error("-1", e.getMessage(), null);
                }
                break;
            case "setUiConfig":
                try {
                    Map<?, ?> map = (Map<?, ?>) call.arguments;
                    // JSONObject wraps the nested maps and lists from the channel. Every key read
                    // in parseUiStyle is required, and a missing one throws JSONException, which
                    // leaves the session extras unchanged and is answered as an error.
                    Bundle uiConfig = parseUiStyle(new JSONObject(map));
                    // Parsing runs even without a session, so malformed input is still reported.
                    // The extras are set before the session is activated.
                    if (mediaSession != null) {
                        mediaSession.setExtras(uiConfig);
                        mediaSession.setActive(true);
                    }
                    result.success(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.error("-1", e.getMessage(), null);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Converts the whole map with BundleMapConverter, then overwrites the QUEUE_RESULT key with
     * real QueueItems built from the nested maps. Any exception while building, such as a failed
     * cast, a missing description map or a missing id, is caught and turns into a null return.
     */
    public Bundle parseBundleFromMap(Map<String, ?> map) {
        LogUtils.i("MsDraleRiaPlugin", "getBundleFormMap: map: " + map);
        if (map == null) {
            return null;
        }

        try {
            Bundle extras = BundleMapConverter.toBundle(map);

            Object bundleQueueList = map.get("draleria.media.bundle.QUEUE_RESULT");
            if (bundleQueueList != null) {
                ArrayList<MediaSession.QueueItem> queueResult = new ArrayList<>();
                // The standard message codec delivers Dart lists as ArrayList and Dart maps as
                // HashMap, and these casts rely on that.
                ArrayList<HashMap<String, Object>> queueList = (ArrayList<HashMap<String, Object>>) bundleQueueList;
                for (int i = 0; i < queueList.size(); i++) {
                    HashMap<String, Object> queueItem = queueList.get(i);
                    HashMap<String, Object> queueDescriptionMap
                        = (HashMap<String, Object>) queueItem.get("draleria.media.bundle.QUEUE_DESCRIPTION");

                    Map<String, Object> descriptionExtras
                        = (Map<String, Object>) queueDescriptionMap.get("draleria.media.bundle.MEDIA_EXTRAS");

                    Bundle descriptionExtrasBundle = BundleMapConverter.toBundle(descriptionExtras);

                    MediaDescription.Builder builder = new MediaDescription.Builder()
                        .setMediaId((String) queueDescriptionMap.get("draleria.media.bundle.MEDIA_ID"))
                        .setTitle((CharSequence) queueDescriptionMap.get("draleria.media.bundle.MEDIA_TITLE"))
                        .setSubtitle((CharSequence) queueDescriptionMap.get("draleria.media.bundle.MEDIA_SUB_TITLE"))
                        .setDescription((CharSequence) queueDescriptionMap.get("draleria.media.bundle.MEDIA_DESCRIPTION"))
                        .setExtras(descriptionExtrasBundle);
                    String iconUriStr = (String) queueDescriptionMap.get("draleria.media.bundle.MEDIA_ICON_URI");
                    // The icon URI is optional here; a null or empty string leaves the description
                    // without a URI.
                    if (iconUriStr != null && iconUriStr.length() > 0) {
                        builder.setIconUri(Uri.parse(iconUriStr));
                    }

                    MediaDescription description = builder.build();

                    // QUEUE_ITEM_ID must be a present Integer. A null value fails on unboxing,
                    // which is caught above.
                    queueResult.add(new MediaSession.QueueItem(
                        description,
                        (Integer) queueItem.get("draleria.media.bundle.QUEUE_ITEM_ID")));
                }
                extras.putParcelableArrayList("draleria.media.bundle.QUEUE_RESULT", queueResult);
            }

            LogUtils.i("MsDraleRiaPlugin", "final getBundleFormMap: extras: " + extras);
            return extras;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The channel sends small integers as Integer and larger ones as Long. For example, 180000
     * arrives as an Integer and returns 180000L. Null passes through as null, and any other type,
     * such as Double, throws ClassCastException.
     */
    public static Long toLong(Object o) {
        return null == o || o instanceof Long ? (Long) o : Long.valueOf(((Integer) o).longValue());
    }

    /**
     * Runs on the main thread through mainHandler and reads the static channel at the time it
     * runs.
     */
    private static void sendConnectEvent() {
        channel.invokeMethod("onDraleRiaConnect", null);
    }

    private static void sendDisconnectEvent() {
        channel.invokeMethod("onDraleRiaDisconnect", null);
    }

    /**
     * Callback for the permission event; it only writes the returned bundle to the log.
     */
    private static void logPermissionResult(Bundle bundle) {
        Log.i("MsDraleRiaPlugin", "send permission request result:" + bundle);
    }

    /**
     * Replaces the listener for every instance; passing null stops the local callback but not the
     * Dart event.
     */
    public static void setConnectListener(DraleRiaConnectListener connectListener) {
        DraleRiaPlugin.connectListener = connectListener;
    }

    /**
     * Only removes the call handler. The static channel, handler, session and listener keep their
     * values.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
