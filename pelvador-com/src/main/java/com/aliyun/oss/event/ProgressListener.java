package com.aliyun.oss.event;

/**
 * Besides transfer progress, implementations receive course-creation results. webinarCreate can
 * fire twice per upload: first with a null webinar ID once only the record exists, then with both
 * IDs.
 */
public interface ProgressListener {

    /**
     * Called to report progress since the last call to this method.
     *
     * @param progressEvent
     *            The progress event providing information about the currently
     *            executing request.
     */
    void progressChanged(ProgressEvent progressEvent);

    /**
     * 生成课程成功回调
     * @param uploadUrl
     * @param webinarID
     * @param recordID
     */
    void webinarCreate(String uploadUrl, String webinarID, String recordID);

    /**
     * 创建课程失败回调
     * @param uploadUrl
     * @param errorMsg
     */
    void onCreateWebinarError(String uploadUrl, String errorMsg);

    /**
     * 上传完成回调
     * @param uploadUrl
     * @param msg
     */
    void onUploadFinal(String uploadUrl, String msg);

    /**
     * For use in places which require an object of type ProgressListener, but
     * where you do not want the event to trigger any action.
     */
    public static final ProgressListener NOOP = new ProgressListener() {

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
        }

        // Every NOOP callback ignores its arguments, so null IDs or messages are accepted.
        @Override
        public void webinarCreate(String fileKey, String webinarId, String recordId) {
        }

        @Override
        public void onCreateWebinarError(String fileKey, String msg) {

        }

        @Override
        public void onUploadFinal(String fileKey, String msg) {
            
        }

    };
}
