// Stand-in for the audio_service Flutter plugin's activity (not served by any registry): a plain
// FlutterActivity.
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}
