// Stand-in for the Aliyun push SDK (not served by any registry): a push server's client.
// The SDK starts this activity when a notice is opened, with extras "title", "summary" and
// "extraMap" (a HashMap of Strings), and hands them to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"),
                (Map<String, String>) getIntent().getSerializableExtra("extraMap"));
        finish();
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
