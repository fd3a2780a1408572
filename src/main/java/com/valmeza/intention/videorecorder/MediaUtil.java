/*
 * Remembers the video file last handed out by getVideoFile and reads it back as Base64.
 */
package com.valmeza.intention.videorecorder;

import android.content.Context;
import android.util.Base64;

import com.valmeza.intention.util.MyLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaUtil {
    private static File sVideoFile;

    public static File getVideoFile(Context context) {
        // Always the same cache path, so each recording overwrites the previous one.
        sVideoFile = new File(context.getCacheDir(), "intention_video.mp4");
        return sVideoFile;
    }

    /** 最近一次录制的视频，Base64 编码；没有或为空时返回 null */
    public static String getVideoContent() {
        if (sVideoFile == null || sVideoFile.length() == 0) {
            return null;
        }
        byte[] bytes = new byte[(int) sVideoFile.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(sVideoFile))) {
            in.readFully(bytes);
        } catch (IOException e) {
            // Read errors are logged and reported as null, the same as a missing or empty file.
            MyLog.error("读取录像失败：" + e.getMessage());
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
