/*
 * Events that CameraHelper reports: the camera opened with its preview size, rotation and
 * front-facing flag, the camera closed, errors, and each requested frame.
 */
package com.valmeza.intention.camera;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

public interface CameraListener {
    void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    void onCameraClosed();

    void onCameraError(Exception e);

    /** imageData: Base64 编码的 JPEG */
    void onImageData(String imageData, int width, int height);
}
