/*
 * Walks through the bridge calls a page would make in one session, reusing the base test's setup
 * and helpers, and prints each JSON answer.
 */
package com.valmeza.intention.activity;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ifaa.esfaceauth.R;
import com.valmeza.intention.videorecorder.MediaUtil;

import org.junit.Test;

import java.io.FileOutputStream;

/** 宿主示例（见 README）：start() 像宿主 App 一样打开界面，这里像页面一样调用 IntentionNative，打印应答 */
public class HostExample extends IntentionActivityTest {

    @Test
    public void run() throws Exception {
        // Grants all three permissions (0 is PERMISSION_GRANTED) before the page is treated as
        // loaded.
        activity.onRequestPermissionsResult(1002, PERMISSIONS, new int[]{0, 0, 0});
        WebView webView = activity.findViewById(R.id.wv_test);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        // The bridge object registered under IntentionNative is the activity itself.
        IntentionActivity page = (IntentionActivity) shadowOf(webView).getJavascriptInterface("IntentionNative");
        show("OpenCamera", page.NativeApi_OpenCamera("1"));
        show("CloseCamera", page.NativeApi_CloseCamera());
        show("GetCameraData", cameraData(openCameraOnDisplay())); // 再打开摄像头，显示屏可用后取帧
        show("StartVideoRecorder", page.NativeApi_StartVideoRecorder());
        speak(new byte[]{1, 2, 3, 4});
        show("GetAudioRawData", page.NativeApi_GetAudioRawData());
        // Writes bytes into the video file so that StopVideoRecorder finds non-empty content to
        // return.
        try (FileOutputStream recorder = new FileOutputStream(MediaUtil.getVideoFile(activity))) {
            recorder.write("....ftypisom".getBytes());
        }
        show("StopVideoRecorder", page.NativeApi_StopVideoRecorder());
        show("EndAudioRecorder", page.NativeApi_EndAudioRecorder());
        show("CloseCamera", page.NativeApi_CloseCamera());
        page.NativeApi_Complete("0", "认证成功", "agent-001");
        // Complete posts its callback to the main looper, so results is filled only after idle
        // runs it.
        idle();
        show("OnAuthResult", results.get(0).toJSONString());
    }

    /**
     * Answers longer than 120 characters, such as Base64 frames, are cut to 120 and end with an
     * ellipsis.
     */
    private static void show(String api, String answer) {
        System.out.println(api + ": " + (answer.length() > 120 ? answer.substring(0, 120) + "…" : answer));
    }
}
