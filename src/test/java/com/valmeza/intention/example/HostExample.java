package com.valmeza.intention.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.webkit.WebView;

import com.ifaa.esfaceauth.R;
import com.valmeza.intention.activity.IntentionActivity;
import com.valmeza.intention.videorecorder.MediaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.FileOutputStream;

/** 宿主 App 示例（见 README）：打开界面，再像页面一样调用 IntentionNative，打印应答 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", camera);

        IntentionActivity.startWillAuthActivity(app, "https://example.test/will",
                result -> System.out.println("OnAuthResult: " + result.toJSONString()));
        IntentionActivity activity = Robolectric.buildActivity(IntentionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(1002, permissions, new int[]{0, 0, 0});
        WebView webView = activity.findViewById(R.id.wv_test);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        IntentionActivity page = (IntentionActivity) shadowOf(webView).getJavascriptInterface("IntentionNative");
        show("OpenCamera", page.NativeApi_OpenCamera());
        TextureView display = activity.findViewById(R.id.mTextureView);
        display.setSurfaceTexture(new SurfaceTexture(0));
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(display.getSurfaceTexture(), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        page.NativeApi_GetCameraData();
        display.getSurfaceTextureListener().onSurfaceTextureUpdated(display.getSurfaceTexture());
        show("GetCameraData", page.NativeApi_GetCameraData());
        show("StartVideoRecorder", page.NativeApi_StartVideoRecorder());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1);
        show("GetAudioRawData", page.NativeApi_GetAudioRawData());
        try (FileOutputStream recorder = new FileOutputStream(MediaUtil.getVideoFile(activity))) {
            recorder.write("....ftypisom".getBytes());
        }
        show("StopVideoRecorder", page.NativeApi_StopVideoRecorder());
        show("EndAudioRecorder", page.NativeApi_EndAudioRecorder());
        show("CloseCamera", page.NativeApi_CloseCamera());
        page.NativeApi_Complete("0", "认证成功", "agent-001");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String api, String answer) {
        System.out.println(api + ": " + (answer.length() > 120 ? answer.substring(0, 120) + "…" : answer));
    }
}
