/*
 * Robolectric tests of IntentionActivity, which hosts a WebView page and exposes the
 * IntentionNative bridge. Setup registers fake camera "1" with three output sizes, routes
 * AudioRecord reads to the microphone queue, launches the activity through startWillAuthActivity
 * with results::add as the callback, and grants permissions. Helpers open the camera and make its
 * TextureView available, fetch a frame across threads, and feed microphone chunks. Tests assert
 * the JSON answers, the page and permission handling, and the single result delivered on
 * completion or on leaving.
 */
package com.valmeza.intention.activity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.valmeza.intention.constants.EsLivingDetectErrorCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.*;
import android.media.AudioRecord;
import android.net.Uri;
import android.net.http.*;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Size;
import android.view.*;
import android.webkit.*;

import com.ifaa.esfaceauth.R;
import com.valmeza.intention.bean.IntentionResult;
import com.valmeza.intention.videorecorder.MediaUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class IntentionActivityTest {
    static final String URL = "https://example.test/will";
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Collects every result the activity delivers; tests check that exactly one arrives.
     */
    final List<IntentionResult> results = new ArrayList<>();
    /**
     * Chunks handed to the AudioRecord source in order; concurrent because the audio thread polls
     * while the test thread adds.
     */
    final Queue<byte[]> microphone = new ConcurrentLinkedQueue<>();
    /**
     * The AudioRecord created by AudioEncoder, kept so a test can check its recording state.
     */
    AudioRecord record;
    Application app;
    ActivityController<IntentionActivity> controller;
    IntentionActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Of these sizes, CameraHelper picks 1280x720 as closest in area to 1280*720, which the
        // openCamera test asserts.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080))
                        .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(320, 240)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    byte[] chunk = microphone.poll();
                    // An empty queue yields 0 bytes, which AudioEncoder skips, so its loop keeps
                    // polling without adding data.
                    if (chunk == null) {
                        return 0;
                    }
                    // Each chunk must fit in the read buffer; the chunks used here are a few
                    // bytes.
                    System.arraycopy(chunk, 0, buffer, offset, chunk.length);
                    return chunk.length;
                }
            };
        });
        IntentionActivity.startWillAuthActivity(app, URL, results::add);
        // Builds the activity from the intent that startWillAuthActivity sent, then runs create,
        // start and resume.
        controller = Robolectric.buildActivity(IntentionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        // Granted only after setup; later bridge calls then see these permissions as granted.
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /**
     * Runs the tasks posted to the main looper, including camera and session callbacks and the
     * result callback.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String msg(String json) throws Exception {
        return new JSONObject(json).getString("msg");
    }

    /** 显示屏：让 TextureView 可用 */
    TextureView openCameraOnDisplay() throws Exception {
        assertEquals("打开成功", msg(activity.NativeApi_OpenCamera()));
        TextureView textureView = activity.findViewById(R.id.mTextureView);
        // A texture id of 0 is enough here, since frames are grabbed through
        // TextureView.getBitmap.
        textureView.setSurfaceTexture(new SurfaceTexture(0));
        // Calls the listener installed when the camera opened, so the capture session can be
        // built.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(textureView.getSurfaceTexture(), 320, 240);
        // Lets the pending open and session callbacks run, so the camera is fully started when
        // this returns.
        idle();
        return textureView;
    }

    /** 页面在自己的线程上取帧，显示屏在主线程送帧 */
    String cameraData(TextureView display) throws Exception {
        FutureTask<String> frame = new FutureTask<>(activity::NativeApi_GetCameraData);
        new Thread(frame).start();
        // Keeps delivering frame updates until the request made on the other thread has been
        // served; updates without a pending request return early.
        while (!frame.isDone()) {
            display.getSurfaceTextureListener().onSurfaceTextureUpdated(display.getSurfaceTexture());
        }
        return frame.get();
    }

    /** 空块在 chunk 入队之后才会被读走 */
    void speak(byte[] chunk) throws InterruptedException {
        microphone.add(chunk);
        microphone.add(new byte[0]);
        // Waits up to about 10 seconds (1000 x 10 ms) for the audio thread to consume both
        // entries.
        for (int i = 0; i < 1000 && !microphone.isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void startShowsPageFullScreenAndAsksPermissions() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View overlay = activity.findViewById(R.id.loading_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        WebView webView = activity.findViewById(R.id.wv_test);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("IntentionNative"));
        // Page load finishing hides the loading overlay.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void onlyOwnSiteGetsBridgeAndDevices() {
        WebView webView = activity.findViewById(R.id.wv_test);
        // Navigation within the start URL stays in the WebView (false), while another host is
        // intercepted (true).
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, URL + "/next"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.test/"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        StringBuilder answers = new StringBuilder();
        for (String origin : new String[]{"https://example.test/", "https://other.test/"}) {
            // A page permission request is granted for the start URL's origin and denied for any
            // other, giving "grant deny".
            shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return null; }
                public void grant(String[] resources) { answers.append("grant "); }
                public void deny() { answers.append("deny"); }
            });
        }
        assertEquals("grant deny", answers.toString());
    }

    @Test
    public void permissionResult() {
        // With everything granted, no result is delivered and the activity stays open.
        activity.onRequestPermissionsResult(1002, PERMISSIONS, new int[]{0, 0, 0});
        idle();
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());
        // A denied microphone shows a toast, then after idle delivers ELD_PERMISSION and finishes.
        activity.onRequestPermissionsResult(1002, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("麦克风权限被拒绝"));
        idle();
        assertEquals(ELD_PERMISSION, results.get(0).code);
        assertEquals("未获得麦克风权限", results.get(0).getMsg());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainBridgeAnswers() throws Exception {
        assertEquals("Android", activity.NativeApi_GetPlatform());
        assertEquals("NULL", activity.NativeApi_GetDeviceId());
        // The exact JSON shows a null payload serialized as JSON null.
        assertEquals("{\"code\":0,\"msg\":\"打开成功\",\"data\":null}", activity.NativeApi_OpenAudioStream());
        assertEquals("关闭成功", msg(activity.NativeApi_CloseAudioStream()));
        assertEquals("开始成功", msg(activity.NativeApi_StartAudioRecorder()));
    }

    @Test
    public void completeCallsBackOnMainThreadOnceAndFinishes() throws Exception {
        openCameraOnDisplay();
        // Code "2" maps to ELD_PERMISSION; the result is posted, not delivered inline.
        activity.NativeApi_Complete("2", "认证未成功", "detail");
        assertTrue(results.isEmpty());
        idle();
        // A second Complete, and the later pause and stop, add no further result.
        activity.NativeApi_Complete("0", "认证成功", "");
        idle();
        controller.pause().stop();
        assertEquals(1, results.size());
        assertEquals(ELD_PERMISSION, results.get(0).code);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completeWithSuccessMessageOrUnknownCode() {
        // The unknown code "9" alone maps to ELD_EXCEPTION, yet Complete with this message
        // delivers ELD_SUCCESS.
        assertEquals(ELD_EXCEPTION, getInstanceFromString("9"));
        activity.NativeApi_Complete("9", "成功", "");
        idle();
        assertEquals(ELD_SUCCESS, results.get(0).code);
    }

    @Test
    public void logoutFinishes() {
        activity.logout();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenBrightness() {
        activity.NativeApi_SetScreenBrightness(0.5f);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The getter reads the system SCREEN_BRIGHTNESS setting divided by 255, not the window
        // value: 125/255 here, and 51/255 = 0.2 after the put below.
        assertEquals(125f / 255, activity.NativeApi_GetScreenBrightness(), 1e-6);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2f, activity.NativeApi_GetScreenBrightness(), 1e-6);
    }

    @Test
    public void sslErrorCancelsLoad() {
        WebView webView = activity.findViewById(R.id.wv_test);
        final boolean[] cancelled = {false};
        // The SSL error handler must receive cancel rather than proceed.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
        assertTrue(cancelled[0]);
    }

    @Test
    public void openCamera() throws Exception {
        JSONObject size = new JSONObject(activity.NativeApi_OpenCamera("1")).getJSONObject("data");
        assertEquals(1280, size.getInt("width"));
        assertEquals(720, size.getInt("height"));
    }

    @Test
    public void openCameraErrors() throws Exception {
        // Camera id "7" isn't registered, so the open fails; a denied camera permission and a
        // second open each give their own message.
        assertEquals("打开失败", msg(activity.NativeApi_OpenCamera("7")));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals("未获得摄像头权限", msg(activity.NativeApi_OpenCamera()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openCameraOnDisplay();
        assertEquals("摄像头已打开", msg(activity.NativeApi_OpenCamera()));
    }

    @Test
    public void cameraDataIsBase64Jpeg() throws Exception {
        // Without an open camera no frame is requested and null is returned; "/9j/" is the Base64
        // form of a JPEG's leading FF D8 FF.
        assertNull(activity.NativeApi_GetCameraData());
        assertTrue(cameraData(openCameraOnDisplay()).startsWith("/9j/"));
    }

    @Test
    public void closeCameraThenOpenAgain() throws Exception {
        openCameraOnDisplay();
        assertEquals("关闭成功", msg(activity.NativeApi_CloseCamera()));
        assertEquals("打开成功", msg(activity.NativeApi_OpenCamera()));
    }

    @Test
    public void recordVideo() throws Exception {
        openCameraOnDisplay();
        assertEquals("开始成功", msg(activity.NativeApi_StartVideoRecorder()));
        idle();
        // Bytes written after recording started are what StopVideoRecorder returns,
        // Base64-encoded.
        try (FileOutputStream out = new FileOutputStream(MediaUtil.getVideoFile(activity))) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        String video = new JSONObject(activity.NativeApi_StopVideoRecorder()).getString("data");
        assertArrayEquals(new byte[]{0, 0, 0, 24}, Base64.decode(video, Base64.NO_WRAP));
    }

    @Test
    public void recordVideoErrors() throws Exception {
        // Both recorder calls need an open camera first.
        assertEquals("当前未打开视频流", msg(activity.NativeApi_StartVideoRecorder()));
        assertEquals("当前未打开视频流", msg(activity.NativeApi_StopVideoRecorder()));
        openCameraOnDisplay();
        // Stopping without a start, and starting twice, are each rejected with their own message.
        assertEquals("未开始录制", msg(activity.NativeApi_StopVideoRecorder()));
        activity.NativeApi_StartVideoRecorder();
        assertEquals("视频录制重复开启", msg(activity.NativeApi_StartVideoRecorder()));
        // No bytes reached the video file, so the stop reports empty data.
        assertEquals("录制数据为空", msg(activity.NativeApi_StopVideoRecorder()));
    }

    @Test
    public void rawAudioWhileRecording() throws Exception {
        // Audio is only available while a video recording runs.
        assertEquals("音频流未打开", msg(activity.NativeApi_GetAudioRawData()));
        openCameraOnDisplay();
        activity.NativeApi_StartVideoRecorder();
        assertEquals("队列中无数据", msg(activity.NativeApi_GetAudioRawData()));
        speak(new byte[]{1, 2, 3, 4});
        // "AQIDBA==" is the Base64 form of bytes 1, 2, 3, 4; reading drains the queue, so the next
        // call finds it empty.
        assertEquals("{\"code\":0,\"msg\":\"获取成功\",\"data\":[\"AQIDBA==\"]}", activity.NativeApi_GetAudioRawData());
        assertEquals("队列中无数据", msg(activity.NativeApi_GetAudioRawData()));
        activity.NativeApi_StopVideoRecorder();
    }

    @Test
    public void endAudioRecorderGivesRecordedAudio() throws Exception {
        openCameraOnDisplay();
        activity.NativeApi_StartVideoRecorder();
        speak(new byte[]{5, 6});
        // Draining the queue here doesn't affect the full recording returned later.
        activity.NativeApi_GetAudioRawData();
        speak(new byte[]{7});
        activity.NativeApi_StopVideoRecorder();
        String audio = new JSONObject(activity.NativeApi_EndAudioRecorder()).getString("data");
        // The full recording holds every chunk since the start, 5, 6 and 7, even though the first
        // chunk was already drained.
        assertArrayEquals(new byte[]{5, 6, 7}, Base64.decode(audio, Base64.NO_WRAP));
    }

    @Test
    public void leavingCancelsOnceAndStopsRecording() throws Exception {
        openCameraOnDisplay();
        activity.NativeApi_StartVideoRecorder();
        speak(new byte[]{1});
        // Leaving the page twice delivers a single ELD_CANCEL, stops the microphone and closes the
        // audio stream.
        controller.pause().stop().start().resume().pause().stop();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        assertEquals("音频流未打开", msg(activity.NativeApi_GetAudioRawData()));
        assertEquals(1, results.size());
        assertEquals(ELD_CANCEL, results.get(0).code);
    }
}
