// Stand-in for the Huawei car SDK (not served by any registry; the car is a device): it keeps each
// event sent to the car and answers its callback with the event's id.
package com.huawei.hicarsdk.event;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import com.huawei.hicarsdk.exception.RemoteServiceNotRunning;
import java.util.ArrayList;
import java.util.List;

public class EventMgr {
    public interface EventCallback {
        void onResult(Bundle result);
    }

    public static final List<Pair<Integer, Bundle>> sentEvents = new ArrayList<>();

    public static void sendEvent(Context context, int eventId, Bundle data, EventCallback callback)
            throws RemoteServiceNotRunning {
        sentEvents.add(new Pair<>(eventId, data));
        Bundle result = new Bundle();
        result.putInt("eventId", eventId);
        callback.onResult(result);
    }
}
