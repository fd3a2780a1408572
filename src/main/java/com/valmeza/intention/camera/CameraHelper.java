/*
 * Drives one Camera2 camera for preview on a TextureView, single JPEG frame grabs and
 * MediaRecorder video. A Builder fills the fields, then start picks the preview size closest to
 * 1280x720 and opens the camera. startSession builds the capture session once the camera is open
 * and the texture is available, whichever arrives last. startRecord and stopRecord add or remove
 * the recorder surface by rebuilding the session, and release tears everything down. Camera and
 * session callbacks run on a main-looper handler, and every outcome is reported through the
 * CameraListener.
 */
package com.valmeza.intention.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.valmeza.intention.videorecorder.AudioEncoder;
import com.valmeza.intention.videorecorder.MediaUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Camera2 相机：预览到 TextureView，按需截取一帧 JPEG，用 MediaRecorder 录像 */
public class CameraHelper implements TextureView.SurfaceTextureListener {
    private static final int PREFERRED_PREVIEW_AREA = 1280 * 720;

    private CameraListener mListener;
    private String mCameraId;
    private Context mContext;
    private int mRotation;
    private TextureView mTextureView;
    /**
     * Camera and session callbacks are posted here, so they run on the main thread alongside the
     * TextureView callbacks and share these fields without locks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Size mPreviewSize;
    /**
     * Set by release so that a camera which finishes opening afterwards is closed instead of used.
     */
    private boolean mReleased;
    /**
     * Volatile because setTakePic may be called from another thread while the main thread reads
     * the flag on every frame.
     */
    private volatile boolean mTakePic;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private Surface mPreviewSurface;
    private MediaRecorder mMediaRecorder;

    private static CameraManager cameraManager(Context context) {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * True only if the id appears in the current camera list; throws if the list can't be queried.
     */
    public static boolean isCameraCanUse(Context context, String cameraId) throws CameraAccessException {
        return Arrays.asList(cameraManager(context).getCameraIdList()).contains(cameraId);
    }

    /**
     * Needs the context, camera id, texture view and listener set through the Builder; the lint
     * permission check is suppressed, so camera permission is not checked here.
     */
    @SuppressLint("MissingPermission")
    public void start() throws CameraAccessException {
        CameraManager manager = cameraManager(mContext);
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
        // Front-facing lenses are reported as mirrored; a missing LENS_FACING value counts as not
        // front-facing.
        final boolean mirror = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
                .equals(characteristics.get(CameraCharacteristics.LENS_FACING));
        Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);
        // Starts from the first size and replaces it only on a strictly smaller area difference,
        // so ties keep the earlier size. With 1920x1080, 1280x720 and 320x240 the differences are
        // 1152000, 0 and 844800, so 1280x720 wins.
        mPreviewSize = sizes[0];
        for (Size size : sizes) {
            if (Math.abs(size.getWidth() * size.getHeight() - PREFERRED_PREVIEW_AREA)
                    < Math.abs(mPreviewSize.getWidth() * mPreviewSize.getHeight() - PREFERRED_PREVIEW_AREA)) {
                mPreviewSize = size;
            }
        }
        // Registered before the camera opens so that either the texture or the camera can arrive
        // first; both paths end in startSession.
        mTextureView.setSurfaceTextureListener(this);
        manager.openCamera(mCameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // release already ran while the camera was opening, so the device is closed at
                // once.
                if (mReleased) {
                    camera.close();
                    return;
                }
                mCamera = camera;
                mListener.onCameraOpened(camera, mCameraId, mPreviewSize, mRotation, mirror);
                // Returns early if the texture isn't available yet; onSurfaceTextureAvailable
                // retries later.
                startSession();
            }

            @Override
            public void onClosed(CameraDevice camera) {
                mListener.onCameraClosed();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                // Not reported to the listener; later startSession calls return early while
                // mCamera is null.
                mCamera = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                mCamera = null;
                mListener.onCameraError(new IllegalStateException("camera error " + error));
            }
        }, mHandler);
    }

    /** 预览（录像时加上录像的 Surface）需要相机已打开且 TextureView 可用 */
    private void startSession() {
        if (mCamera == null || !mTextureView.isAvailable()) {
            return;
        }
        // Any earlier session and its preview Surface are closed first, so repeated calls replace
        // a session rather than add another.
        closeSession();
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // The buffer follows the chosen preview size, not the view size, so grabbed frames and
        // recordings use that resolution.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(texture);
        final List<Surface> surfaces = new ArrayList<>();
        surfaces.add(mPreviewSurface);
        // Captured locally so the callback works with the recorder this session was built for,
        // even if mMediaRecorder changes before it runs.
        final MediaRecorder recorder = mMediaRecorder;
        if (recorder != null) {
            surfaces.add(recorder.getSurface());
        }
        try {
            mCamera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera was closed while the session was configuring, so the new session
                    // is dropped.
                    if (mCamera == null) {
                        session.close();
                        return;
                    }
                    mSession = session;
                    try {
                        // Recording uses the record template and targets both surfaces, so frames
                        // reach the encoder as well as the preview.
                        CaptureRequest.Builder request = mCamera.createCaptureRequest(
                                recorder == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
                        for (Surface surface : surfaces) {
                            request.addTarget(surface);
                        }
                        session.setRepeatingRequest(request.build(), null, mHandler);
                        if (recorder != null) {
                            // MediaRecorder starts only after the repeating request is running, so
                            // frames are already flowing into its surface.
                            recorder.start();
                        }
                    } catch (Exception e) {
                        mListener.onCameraError(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    mListener.onCameraError(new IllegalStateException("capture session configure failed"));
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            mListener.onCameraError(e);
        }
    }

    /**
     * Each part is closed at most once and then nulled, so repeated calls do nothing more.
     */
    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    public Size getmPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Requests one frame: the next onSurfaceTextureUpdated encodes it and clears the flag.
     */
    public void setTakePic(boolean takePic) {
        mTakePic = takePic;
    }

    public void startRecord() {
        try {
            File file = MediaUtil.getVideoFile(mContext);
            // Removes the previous recording, so the file holds only this recording's data.
            file.delete();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(file.getAbsolutePath());
            mMediaRecorder.setVideoEncodingBitRate(2000000);
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setOrientationHint(mRotation);
            mMediaRecorder.prepare();
            // Microphone capture runs separately through AudioEncoder; this recorder has no audio
            // source set.
            AudioEncoder.getInstance(mContext).start();
            // Rebuilds the session with the recorder surface; if the camera or texture isn't ready
            // yet, the recorder starts later, when the session is eventually built.
            startSession();
        } catch (Exception e) {
            // Any setup failure goes to onCameraError instead of being thrown.
            mListener.onCameraError(e);
        }
    }

    public void stopRecord() {
        // Audio capture is stopped even when no video recording is active.
        AudioEncoder.getInstance(mContext).stop();
        if (mMediaRecorder == null) {
            return;
        }
        // The session is closed first so the camera stops writing into the recorder surface before
        // stop.
        closeSession();
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // 未收到任何帧时 stop 会失败，录像文件为空
            mListener.onCameraError(e);
        }
        // Released even when stop failed; preview then resumes with a session that no longer
        // includes the recorder.
        mMediaRecorder.release();
        mMediaRecorder = null;
        startSession();
    }

    public void release() {
        // Set first so that an onOpened callback still pending sees it.
        mReleased = true;
        closeSession();
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        // Detaching the listener keeps later texture events from building a new session.
        mTextureView.setSurfaceTextureListener(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startSession();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeSession();
        // Returning true lets the TextureView release the SurfaceTexture; the preview Surface was
        // already released by closeSession.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (!mTakePic) {
            return;
        }
        // Cleared before encoding so that each request captures exactly one frame.
        mTakePic = false;
        // Grabs the displayed frame scaled to the preview size, compresses it as JPEG at quality
        // 90 and Base64-encodes it without line breaks.
        Bitmap bitmap = mTextureView.getBitmap(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        mListener.onImageData(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP),
                bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Each setter writes straight into a single CameraHelper, and build returns that same instance
     * every time.
     */
    public static class Builder {
        private final CameraHelper helper = new CameraHelper();

        public Builder cameraListener(CameraListener cameraListener) {
            helper.mListener = cameraListener;
            return this;
        }

        public Builder specificCameraId(String cameraId) {
            helper.mCameraId = cameraId;
            return this;
        }

        public Builder context(Context context) {
            helper.mContext = context;
            return this;
        }

        public Builder rotation(int rotation) {
            helper.mRotation = rotation;
            return this;
        }

        public Builder previewOn(TextureView textureView) {
            helper.mTextureView = textureView;
            return this;
        }

        public CameraHelper build() {
            return helper;
        }
    }
}
