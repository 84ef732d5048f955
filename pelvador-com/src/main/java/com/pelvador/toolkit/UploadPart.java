package com.pelvador.toolkit;

import com.aliyun.oss.event.ProgressListener;

/**
 * An upload that runs on its own thread, can be paused or cancelled, and creates the webinar for
 * the uploaded file.
 */
public abstract class UploadPart extends Thread {

	public abstract void pause();

	public abstract void cancel();

	public abstract void createWebinar(String userId, String APPKey, String SecretKey, String videoName, String subjectName, String fileKey, ProgressListener listener);
}
