/*
 * Hosts a full-screen WebView that loads the redirect URL given to startWillAuthActivity and
 * exposes this activity to the page as the JavaScript object IntentionNative. Through the
 * NativeApi_ methods the page drives camera preview, frame capture, video recording, audio-queue
 * reads and screen brightness, and each call returns an IntentionResult serialized to JSON. Static
 * fields carry the URL and result callback from the launcher into the instance, so
 * startWillAuthActivity must run before onCreate. The session ends once, either through close
 * (page completion or a denied permission) or through onStop reporting a user cancel. Several
 * methods synchronize on the activity because bridge calls and camera callbacks arrive on threads
 * other than the UI thread.
 */
package com.valmeza.intention.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.valmeza.intention.bean.EsWillAuthCallback;
import com.valmeza.intention.bean.IntentionResult;
import com.valmeza.intention.camera.CameraHelper;
import com.valmeza.intention.camera.CameraListener;
import com.valmeza.intention.constants.EsLivingDetectErrorCode;
import com.valmeza.intention.util.FrameRateUtil;
import com.valmeza.intention.util.MyLog;
import com.valmeza.intention.videorecorder.AudioEncoder;
import com.valmeza.intention.videorecorder.MediaUtil;
import com.valmeza.livingdetection.util.AppExecutors;
import com.ifaa.esfaceauth.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * 意愿认证 Activity
 * 通过 WebView 加载页面，并向页面提供相机、录像、音频等本地接口
 */
@SuppressWarnings("all")
public class IntentionActivity extends Activity implements CameraListener {

    //申请权限
    private static final int MY_PERMISSION_REQUEST = 1002;
    /**
     * Each flag starts false and is set only when onRequestPermissionsResult sees that permission
     * granted; any flag still false after the result is processed ends the session.
     */
    private boolean permissionCamera = false;
    private boolean permissionAudio = false;
    private boolean permissionStorage = false;

    /**
     * Built fresh on every successful opencamera and set back to null by releaseCamera, so a null
     * value means no camera session exists.
     */
    private CameraHelper mCameraHelper;
    private TextureView mTextureView=null;

    private boolean mIsOpenCamera=false;
    /**
     * Guards both video recording and audio reads: NativeApi_GetAudioRawData only returns queued
     * audio while this is true.
     */
    private boolean mIsVideoRecording =false;
    /**
     * Set by whichever of close or onStop runs first, so the callback receives exactly one result
     * per activity instance.
     */
    private boolean mIsCloseActivity =false;
    private Context mContext;

    private WebView mWebView;

    /**
     * All three are requested together in onCreate; results are matched by name, not by position,
     * in onRequestPermissionsResult.
     */
    private String[] needPermissionList = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Static so the launcher can hand values to an instance it cannot reach directly; initWebView
     * loads this URL and isOwnSite compares against its authority.
     */
    private static String smRedirectUrl = "";
    /**
     * Written by onImageData and read by NativeApi_GetCameraData, both under this activity's
     * monitor.
     */
    private String mCameraData;
    static private EsWillAuthCallback smAuthCallback;


    /**
     * Stores the URL and callback before starting the activity, because onCreate reads them; a
     * second launch overwrites both for any instance still running. FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it.
     */
    public static void startWillAuthActivity(Context context, String redirectUrl,EsWillAuthCallback callback) {
        smAuthCallback = callback;
        smRedirectUrl = redirectUrl;
        Intent intent = new Intent(context, IntentionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise requestWindowFeature
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionStatusBar();
        setContentView(R.layout.activity_will);
        // The overlay stays visible until onPageFinished of the client set below hides it.
        showLoading();
        hideBottomStatusBar();
        // The request is asynchronous; the page keeps loading while the system dialog is shown,
        // and the outcome arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, needPermissionList, MY_PERMISSION_REQUEST);

        initWebView();
        // Set after initWebView returns, so this client is the one in effect for the page.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true keeps the WebView on its current page; returning false lets the
                // WebView load a URL with the same authority as the redirect URL itself.
                return !isOwnSite(Uri.parse(url)); // 其他站点不在此加载，拿不到 IntentionNative
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                hideLoading();
            }

            @Override
            public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书校验失败时不继续加载
                MyLog.error("SSL ERROR : " + error.toString());
            }
        });
        // opencamera needs both the preview view and mContext, which are only assigned here at the
        // end of onCreate.
        mTextureView=findViewById(R.id.mTextureView);
        mContext=mWebView.getContext();
    }

    /**
     * Authority covers host, port and user info, so the same host on a different port counts as
     * another site. Used both for navigation and for web permission grants.
     */
    private static boolean isOwnSite(Uri uri) {
        return Objects.equals(uri.getAuthority(), Uri.parse(smRedirectUrl).getAuthority());
    }

    private void hideActionStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    /**
     * 隐藏底部的一排虚拟按键
     */
    @SuppressLint({"InlinedApi"})
    protected void hideBottomStatusBar() {
        // Sticky immersive mode hides the navigation and status bars; a swipe shows them briefly
        // and they hide again without app code.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showLoading() {
        FrameLayout frameLayout = findViewById(R.id.loading_overlay);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        frameLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        FrameLayout frameLayout = findViewById(R.id.loading_overlay);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        frameLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Checks run in a fixed order and the first failing one decides the result: already open,
     * camera unusable, camera permission, microphone permission, storage permission. Only when all
     * pass is a CameraHelper built, previewing on mTextureView with rotation 90, and the result
     * carries the preview size.
     */
    private String opencamera(String direction) {
            IntentionResult cameraResult;
            // A second open while a session exists is rejected rather than replacing the helper,
            // so the existing preview is never leaked.
            if(mIsOpenCamera){
                cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"摄像头已打开");
            }
            else{
                try {
                        if(!CameraHelper.isCameraCanUse(mContext,direction)) {
                            cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"打开失败");
                        }
                        else if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
                            cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_PERMISSION,"未获得摄像头权限");
                        }
                        else if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) {
                            cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_PERMISSION,"未获得麦克风权限");
                        }

                        else if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                            cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_PERMISSION,"未获得文件读写权限");
                        } else {
                            mCameraHelper = new CameraHelper.Builder()
                                    .cameraListener(this)
                                    .specificCameraId(direction)
                                    .context(mContext)
                                    .rotation(90)
                                    .previewOn(mTextureView)
                                    .build();
                            mCameraHelper.start();
                            // Set only after start returns; if start throws, the catch below
                            // reports the failure and the flag stays false.
                            mIsOpenCamera=true;
                            cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS,"打开成功",mCameraHelper.getmPreviewSize());
                        }
                } catch (Exception e) {
                    // Any exception, including one from the builder, becomes ELD_EXCEPTION with
                    // the exception message appended to the text.
                    e.printStackTrace();
                    cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"打开摄像头失败"+e.getMessage());
                }
            }
            return cameraResult.toJSONString();
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
        MyLog.debug("onCameraOpened");
    }

    @Override
    public void onCameraClosed() {
        MyLog.debug("onCameraClosed");
    }

    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();
        MyLog.error("摄像头异常："+e.getMessage());
    }

    @Override
    public synchronized void onImageData(String imageData, int width, int height) {
        // Synchronized so the write and notifyAll happen under the monitor that
        // NativeApi_GetCameraData waits on.
        mCameraData=imageData;
        notifyAll();
    }

    /**
     * Only results for MY_PERMISSION_REQUEST are handled. A denied entry calls close immediately;
     * later close calls are ignored because of mIsCloseActivity, so the first denial wins.
     * Example: camera denied, others granted gives the message 未获得摄像头权限.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionName, int[] permissionResult) {
        MyLog.debug("onRequestPermissionsResult");

        if (requestCode == MY_PERMISSION_REQUEST) {
            for (int i = 0; i < permissionResult.length; i++) {
                int result = permissionResult[i];
                String permission = permissionName[i];
                String permissionCN = "";
                if (result == PackageManager.PERMISSION_DENIED) {

                    if (permission.equals(Manifest.permission.CAMERA)) {
                        Toast.makeText(IntentionActivity.this, permission + "摄像头权限被拒绝了，请手动添加", Toast.LENGTH_SHORT).show();
                        permissionCN = "摄像头";
                    } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(IntentionActivity.this, permission + "麦克风权限被拒绝了，请手动添加", Toast.LENGTH_SHORT).show();
                        permissionCN = "麦克风";
                    } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(IntentionActivity.this, permission + "文件读写权限被拒绝了，请手动添加", Toast.LENGTH_SHORT).show();
                        permissionCN = "文件读写权限";
                    }
                    // Stays only the surrounding text when the denied permission is none of the
                    // three listed.
                    String msg = "未获得" + permissionCN + "权限";
                    IntentionResult callbackResult = new IntentionResult(EsLivingDetectErrorCode.ELD_PERMISSION,msg,"");
                    close(callbackResult);
                }
                else {
                    if (permission.equals(Manifest.permission.CAMERA)) {
                        permissionCamera = true;
                    }
                    if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        permissionAudio = true;
                    }
                    if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        permissionAudio = true;
                    }
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionStorage = true;
                    }
                }
            }
            // Builds a comma-prefixed list of still-missing permissions. If the request was
            // interrupted and permissionResult is empty, all flags stay false and the message
            // becomes ",摄像头,麦克风,文件读写", which also ends the session.
            String msg = "";
            if (permissionCamera == false) {
                msg += ",摄像头";
            }
            if (permissionAudio == false) {
                msg += ",麦克风";
            }
            if (permissionStorage == false) {
                msg += ",文件读写";
            }
            if (!msg.isEmpty()) {
                IntentionResult callbackResult = new IntentionResult(EsLivingDetectErrorCode.ELD_PERMISSION,msg,"");
                close(callbackResult);
            }
        }
    }

    /**
     * Recording is stopped before the helper is released, and mCameraHelper is nulled so later
     * NativeApi_GetCameraData calls return null instead of using a released helper.
     */
    public synchronized void releaseCamera() {
        if(mIsVideoRecording){
            mIsVideoRecording =false;
            mCameraHelper.stopRecord();

        }
        if (mIsOpenCamera) {
            mCameraHelper.release();
            mCameraHelper = null;
            mIsOpenCamera =false;
        }
    }

    //退出视频界面
    public void close(final IntentionResult intentionResult) {
        MyLog.info("close called");
        if(mIsCloseActivity){
            return;
        }
        // Set before posting so onStop, which may run before the posted task, does not also report
        // a cancel.
        mIsCloseActivity=true;
        // 上层回调一定要切换到主线程
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (smAuthCallback != null) {
                    if (intentionResult.getMsg() != null && intentionResult.getMsg().equals("成功")){
                        // 描述为“成功”时按成功返回
                        intentionResult.code = EsLivingDetectErrorCode.ELD_SUCCESS;
                    }
                    smAuthCallback.OnAuthResult(intentionResult);
                }
                // Runs after the callback so the listener gets the result before camera teardown
                // and finish.
                releaseCamera();
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 未经 close 结束就离开界面时，认为用户取消。
     */
    @Override
    protected void onStop() {
        // Reached after finish from close as well; the flag then skips the cancel report. Leaving
        // via logout or the home screen without close reports ELD_CANCEL here.
        super.onStop();
        if(!mIsCloseActivity) {
            IntentionResult callbackResult =
                    new IntentionResult(EsLivingDetectErrorCode.ELD_CANCEL, "用户主动取消","");
            if (smAuthCallback != null) {
                smAuthCallback.OnAuthResult(callbackResult);
            } else {
                MyLog.error("onStop esLivingDetectCallback 已经被释放");
            }
            releaseCamera();
            mIsCloseActivity =true;
        }
        // Cleared on every stop, so a later activity instance needs a new startWillAuthActivity
        // call to receive results.
        smAuthCallback=null;
    }


    /**
     * Only runs its setup once; JavaScript is enabled because the page talks to the native side
     * through the IntentionNative bridge.
     */
    private void initWebView(){
        MyLog.info("call initWebView");
        if(mWebView==null){
            mWebView = findViewById(R.id.wv_test);

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.loadUrl(smRedirectUrl);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Remote WebView debugging is turned on only for builds whose application info carries
            // the debuggable flag.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            mWebView.addJavascriptInterface(this, "IntentionNative");  // IntentionNative 是页面 JavaScript 中调用的对象名
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    webView.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                }

                @Override
                public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
                    handler.cancel(); // 证书校验失败时不继续加载
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Page requests for resources such as camera or microphone are granted in full
                    // only when the requesting origin has the redirect URL's authority; all others
                    // are denied.
                    if (isOwnSite(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void logout() {
        MyLog.info("logout");
        finish();
    }

    @JavascriptInterface
    public String NativeApi_GetPlatform() {

        MyLog.info("NativeApi_GetPlatform");
        return "Android";
    }

    @JavascriptInterface
    public String NativeApi_GetDeviceId() {
        MyLog.info("NativeApi_GetDeviceId");
        // Returns the literal four-letter string, not a Java null.
        return "NULL";
    }

    @JavascriptInterface
    public String NativeApi_OpenCamera(String strcameraId) {
        MyLog.info("NativeApi_OpenCamera : " + strcameraId);
        return opencamera(strcameraId);
    }

    @JavascriptInterface
    public String NativeApi_OpenCamera() {
        MyLog.info("NativeApi_OpenCamera");
        // Uses camera id "1" when the page passes no id.
        return opencamera("1");
    }

    /**
     * Clears the previous frame, asks the helper for a new one, then waits up to 1000 ms; wait
     * releases the monitor so onImageData can store the frame and wake this thread. Returns null
     * when no camera is open or no frame arrived in time. Bridge methods run off the UI thread, so
     * the wait does not block the UI.
     */
    @JavascriptInterface
    public synchronized String NativeApi_GetCameraData() {
        if (mCameraHelper == null) {
            return null;
        }
        mCameraData = null;
        mCameraHelper.setTakePic(true);
        try {
            wait(1000); // 等 onImageData 送来这次请求的帧
        } catch (InterruptedException e) {
        }
        return mCameraData;
    }

    @JavascriptInterface
    public String NativeApi_CloseCamera() {
        MyLog.info("NativeApi_CloseCamera");
        IntentionResult cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS,"关闭成功");
        releaseCamera();
        return cameraResult.toJSONString();
    }

    /**
     * Always reports success; NativeApi_GetAudioRawData depends on mIsVideoRecording, not on
     * anything set here.
     */
    @JavascriptInterface
    public String NativeApi_OpenAudioStream() {
        IntentionResult cameraResult=new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS,"打开成功");
        return cameraResult.toJSONString();
    }

    private FrameRateUtil audioFrameRateUtil =null;
    @JavascriptInterface
    public String NativeApi_GetAudioRawData() {
        IntentionResult intentionResult;
        MyLog.debug("NativeApi_GetAudioRawData : "+AudioEncoder.getInstance(mContext).audioQueue.size());
        if(mIsVideoRecording) {
            if(!AudioEncoder.getInstance(mContext).audioQueue.isEmpty()){
                ArrayList bytelist;
                // Copy and clear run as one step for any code that also synchronizes on the queue.
                // The emptiness check above runs outside the lock, so the copied list can still be
                // empty.
                synchronized (AudioEncoder.getInstance(mContext).audioQueue) {
                    bytelist = new ArrayList(AudioEncoder.getInstance(mContext).audioQueue);
                    AudioEncoder.getInstance(mContext).audioQueue.clear();
                }

                // Created on the first successful read and counted once per non-empty drain.
                if(audioFrameRateUtil ==null){
                    audioFrameRateUtil =new FrameRateUtil("H5音频");
                }
                audioFrameRateUtil.frameProcessed();
                intentionResult = new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS, "获取成功", bytelist);
            } else {
                intentionResult = new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS, "队列中无数据");
            }
        } else{
            intentionResult = new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION, "音频流未打开");
        }
        return intentionResult.toJSONString();
    }

    @JavascriptInterface
    public String NativeApi_CloseAudioStream() {
        String result = new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS, "关闭成功").toJSONString();
        MyLog.info("NativeApi_CloseAudioStream");
        return result;
    }

    @JavascriptInterface
    public synchronized String NativeApi_StartVideoRecorder() {
        IntentionResult result;
        MyLog.info("NativeApi_StartVideoRecorder");
        if(!mIsOpenCamera){
            result=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"当前未打开视频流");
        }
        else if(mIsVideoRecording){
            result=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"视频录制重复开启");
        }
        else{
            mIsVideoRecording =true;
            mCameraHelper.startRecord();
            result=new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS,"开始成功");
        }
        return result.toJSONString();
    }

    @JavascriptInterface
    public synchronized String NativeApi_StopVideoRecorder() {
       IntentionResult result;
        MyLog.info("NativeApi_StopVideoRecorder");
        if(!mIsOpenCamera){
            result=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"当前未打开视频流");
        }
        else if(!mIsVideoRecording){
            result=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"未开始录制");
        }
        else{
            // Cleared before stopRecord so the audio reads stop returning data as soon as
            // recording is being stopped.
            mIsVideoRecording =false;
            mCameraHelper.stopRecord();
            // A null result is reported as ELD_EXCEPTION; anything else is returned as the payload
            // of a success.
            String videovalue=MediaUtil.getVideoContent();
            if(videovalue==null){
                result=new IntentionResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"录制数据为空");
            }
            else {
                result=new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS,"成功",videovalue);
            }

        }
        return result.toJSONString();
    }

    @JavascriptInterface
    public String NativeApi_StartAudioRecorder() {
        IntentionResult result=new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS,"开始成功");
        MyLog.info("NativeApi_StartAudioRecorder");
        return result.toJSONString();
    }

    @JavascriptInterface
    public String NativeApi_EndAudioRecorder() {

        MyLog.info("NativeApi_EndAudioRecorder");
        // Returns success with whatever content the encoder holds, including null.
        String audiovalue= AudioEncoder.getInstance(mContext).getAudioContent();
        IntentionResult result=new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS,"结束成功",audiovalue);
        return result.toJSONString();
    }

    @JavascriptInterface
    public void NativeApi_Complete(String code,String agentcode,String msg) {
        MyLog.info("NativeApi_Complete");
        IntentionResult result=new IntentionResult(
                EsLivingDetectErrorCode.getInstanceFromString(code),agentcode,msg);
        close(result);
    }

    @JavascriptInterface
    public void NativeApi_SetScreenBrightness(final float value) {
        MyLog.info("NativeApi_SetScreenBrightness");
        // Window attributes are changed on the UI thread because bridge calls arrive on another
        // thread; the value applies only to this window, not the system setting.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = value;
                window.setAttributes(lp);
            }
        });
    }



    @JavascriptInterface
    public float NativeApi_GetScreenBrightness() {
            MyLog.info("NativeApi_GetScreenBrightness");
        final int max=255;
        // Reads the system brightness setting, falling back to 125 when it is missing. Example:
        // 125 gives 125 / 255 ≈ 0.49.
        int light = Settings.System.getInt(
                mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                125
        );
        // 除255为了将其转化为0-1之间
        return (float) light / max;
    }

}
