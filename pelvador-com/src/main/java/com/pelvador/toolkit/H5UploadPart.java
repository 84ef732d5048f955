/*
 * Uploads one local file in parts with checkpointing through an OSSClient and, once that upload
 * succeeds, registers the uploaded key with two HTTP services. The first is reached by a signed
 * GET and yields a record ID; the second is reached by a signed form POST that carries that record
 * ID. run drives the upload, while pause and cancel shut the shared client down to break it off,
 * wait with join, then replace the client. Results reach the caller only through ProgressListener
 * callbacks and console log lines, and failures are printed rather than thrown.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.Callback;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;
import org.json.JSONObject;

/**
 *H5上传视频类，实现了H5接口上传视
 */
public class H5UploadPart extends UploadPart{

	/**
	 * Upload inputs kept for run; key is the object name in the bucket and is also the fileKey
	 * sent to both services.
	 */
	private String userId;
	private File file;
	private Callback callback;
	private ProgressListener listener;
	private String key;
	private String videoName;
	private String subjectName;

	/**
	 * The constructor assigns every field from here down to SecretKey_paas, so these initial
	 * values, including the 1,048,576-byte part size, are always replaced.
	 */
	private String accessKeyId = "";
	private String accessKeySecret = "";
	private String securityToken = "";
	private String bucketName = "";
	private String endpoint = "";
	private long partSize = 1 * 1024 * 1024;
	private String createWebinarURL_saas = "";
	private String createWebinarURL_paas = "";
	private String APPKey_saas = "";
	private String SecretKey_saas = "";
	private String APPKey_paas = "";
	private String SecretKey_paas = "";

	/**
	 * Replaced by pause and cancel after each shutdown, so run uses whichever client is current
	 * when it starts.
	 */
	private OSSClient ossClient;
	/**
	 * Built once from bucket and key and shared by every run and by cancel, so the settings
	 * applied in run stay on it across pause and resume.
	 */
	UploadFileRequest uploadFileRequest;

	public H5UploadPart(String userId, File file, Callback callback, ProgressListener listener, String key, String videoName,
						String subjectName, String endpoint, String accessKeyId, String accessKeySecret, String securityToken,
						String bucketName, String createWebinarURL_saas, long partSize, String createWebinarURL_paas,
						String APPKey_saas, String SecretKey_saas, String APPKey_paas, String SecretKey_paas) {
		this.userId = userId;
		this.file = file;
		this.callback = callback;
		this.listener = listener;
		this.key = key;
		this.videoName = videoName;
		this.subjectName = subjectName;
		this.endpoint = endpoint;
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		this.securityToken = securityToken;
		this.bucketName = bucketName;
		this.createWebinarURL_saas = createWebinarURL_saas;
		this.createWebinarURL_paas = createWebinarURL_paas;
		this.APPKey_saas = APPKey_saas;
		this.SecretKey_saas = SecretKey_saas;
		this.APPKey_paas = APPKey_paas;
		this.SecretKey_paas = SecretKey_paas;
		this.partSize = partSize;
		ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret, this.securityToken);
		uploadFileRequest = new UploadFileRequest(bucketName, key);
	}

	/**
	 *暂停上传
	 */
	@Override
	public void pause() {
		// Shuts down the client that run is uploading with, waits for run to end and builds a new
		// client, so that running again resumes the upload from its checkpoint.
		try {
			ossClient.shutdown();
			join();
			ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret, this.securityToken);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消上传
	 */
	@Override
	public void cancel() {
		try {
			ossClient.shutdown();
			// Waits for run to end, so that its final shutdown cannot close the client built below.
			join();
			ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret, this.securityToken);
			// A fresh client is needed here because the previous one was shut down above; it is
			// closed again right after the cancel request.
			ossClient.cancelUpload(uploadFileRequest);
			ossClient.shutdown();
			log("上传已取消！");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建活动
	 */
	@Override
	public void createWebinar(String userId, String APPKey, String SecretKey, String videoName, String subjectName, final String fileKey, final ProgressListener listener)  {

		//提交课程创建到PAAS平台
		String recordid = createWebinar_paas(fileKey, videoName, listener);

		// The PaaS step above runs even when these keys are empty; its record ID is empty whenever
		// that step was skipped or failed, and it is still sent below.
		if (TextUtils.isEmpty(APPKey) || TextUtils.isEmpty(SecretKey)) return;

		//提交课程创建记录到SAAS平台
		//请求生成接口，回调

		long timeMillis = System.currentTimeMillis();
		// Sign input is the secret, five name/value pairs in name order, then the secret again;
		// e.g. secret S, key A, record R, time 1700 gives
		// Sapp_keyAauth_type2player2record_idRsigned_at1700S, and the jssdk fields and
		// sdk_child_id are not part of it.
		String sign = SecretKey + "app_key" + APPKey + "auth_type" + 2 + "player" + 2 + "record_id" + recordid + "signed_at" + timeMillis + SecretKey;
		sign = Md5Encode.getMD5(sign);
		HttpPost httppost = new HttpPost(createWebinarURL_saas);
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("app_key", APPKey));
		params.add(new BasicNameValuePair("auth_type", String.valueOf(2)));
		params.add(new BasicNameValuePair("signed_at", String.valueOf(timeMillis)));
		params.add(new BasicNameValuePair("jssdk_name", videoName));
		params.add(new BasicNameValuePair("jssdk_subject", subjectName));
		params.add(new BasicNameValuePair("jssdk_url", fileKey));
		// sdk_child_id is sent only for a non-empty userId.
		if (!TextUtils.isEmpty(userId)) {
			params.add(new BasicNameValuePair("sdk_child_id", userId));
		}
		params.add(new BasicNameValuePair("sign", sign));
		params.add(new BasicNameValuePair("player", String.valueOf(2)));
		params.add(new BasicNameValuePair("record_id", recordid));

		// try-with-resources closes the client on every path; any exception, including an
		// unparsable body, is only printed and the listener is not told.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httppost);
			// Two checks: the HTTP status, then the code field of the JSON body; optInt yields 0
			// when code is missing, so such a body counts as an error.
			if (response.getStatusLine().getStatusCode() == 200) {
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");

				if (code == 200) {// 请求成功
					JSONObject obj = jsonObj.optJSONObject("data");
					if (obj != null) {
						String webinarid = obj.optString("webinar_id");
						String records_id = obj.optString("records_id");
						// This can be the second webinarCreate for the same fileKey: the PaaS step
						// may already have sent one with a null webinar ID.
						if (listener != null)
							listener.webinarCreate(fileKey,webinarid, records_id);
						log("生成回放成功,活动ID：" + webinarid + ",回放ID：" + records_id);
					} else {
						log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
					}
				} else {
					log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
				}
			} else {
				log("httpError:" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成PASS平台录播
	 * @param fileKey 文件相对路径
	 * @param videoName 可空
	 * @param listener 盒子信息回调
	 * @return recordid 录播ID
	 */
	private String createWebinar_paas(final String fileKey, String videoName, final ProgressListener listener) {
		String recordid ="";
		// Returns before the try, so with no PaaS keys none of the listener callbacks fire, not
		// even onUploadFinal.
		if (TextUtils.isEmpty(APPKey_paas) || TextUtils.isEmpty(SecretKey_paas)) return "";
		if (TextUtils.isEmpty(videoName)) videoName = "";
		long timeMillis = System.currentTimeMillis();
		createWebinarURL_paas = createWebinarURL_paas + "?app_id=" + APPKey_paas;
		createWebinarURL_paas = createWebinarURL_paas + "&signed_at=" + timeMillis;
		// Only source_url and subject are form-encoded as UTF-8; app_id and signed_at are appended
		// as they are.
		createWebinarURL_paas = createWebinarURL_paas + "&" + URLEncodedUtils.format(Arrays.asList(
				new BasicNameValuePair("source_url", fileKey), new BasicNameValuePair("subject", videoName)), "UTF-8");
		// This uses the same scheme as the SaaS sign. The decoded query values above must match these
		// exactly, which is why a null videoName was first replaced with an empty one.
		String sign = SecretKey_paas + "app_id" + APPKey_paas + "signed_at" + timeMillis + "source_url" + fileKey + "subject" + videoName + SecretKey_paas;
		sign = Md5Encode.getMD5(sign);
		createWebinarURL_paas = createWebinarURL_paas + "&sign=" + sign;
		HttpGet httpget = new HttpGet(createWebinarURL_paas);
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpResponse response = httpClient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");

				// On success the listener gets webinarCreate with a null webinar ID, since this
				// service returns only a record ID.
				if (code == 200) {// 请求成功
					JSONObject obj = jsonObj.optJSONObject("data");
					if (obj != null) {
						recordid = obj.optString("record_id");
						if (listener != null) {
							listener.webinarCreate(fileKey, null, recordid);
						}
						log("生成录播成功,recordID：" + recordid);
					} else {
						// Each failure branch both logs and reports through onCreateWebinarError,
						// and recordid stays empty.
						log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
						if (listener != null) {
							listener.onCreateWebinarError(fileKey, "PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);//回调信息
						}
					}
				} else {
					log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
					if (listener != null) {
						listener.onCreateWebinarError(fileKey, "PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);//回调信息
					}
				}
			} else {
				if (listener != null) {
					listener.onCreateWebinarError(fileKey, "httpError:" + response.getStatusLine().getStatusCode());//回调信息
				}
				log("httpError:" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				// A null message from getMessage is concatenated as the text null.
				listener.onCreateWebinarError(fileKey, "Exception:" + (e == null ? "" : e.getMessage()));//回调信息
			}
		}finally {
			// Runs after success and after every failure of this request, so onUploadFinal marks
			// the end of the PaaS step and fires before the SaaS request is sent.
			if (listener != null) {
				listener.onUploadFinal(fileKey, "upload video is end");//回调信息
			}
		}
		return recordid;
	}

	/**
	 * 开始上传任务
     */
	@Override
	public void run() {
		try {
			// callback and listener are optional; a null one is simply left off the request.
			if (callback != null) {
				uploadFileRequest.setCallback(callback);
			}
			if (listener != null) {
				uploadFileRequest.setProgressListener(listener);
			}
			// These settings are applied again on every run to the same request object, so a
			// resumed run uses the same file, part size and five threads.
			uploadFileRequest.setUploadFile(file.getAbsolutePath());// 指定要断点续传的本地文件
			uploadFileRequest.setTaskNum(5); // 指定上传并发线程数
			uploadFileRequest.setPartSize(partSize); // 指定上传的分片大小
			uploadFileRequest.setEnableCheckpoint(true); // 开启断点续传
			// 断点续传上传
			ossClient.uploadFile(uploadFileRequest);
			log("upload complete!");

			// Reached only when uploadFile returns without throwing, so a paused, cancelled or
			// failed upload never registers the key with either service.
			createWebinar(userId, APPKey_saas, SecretKey_saas, videoName, subjectName, key, listener);
		} catch (OSSException oe) {
			// An OSS error ends the run with no listener callback; the details go to standard
			// output only.
			System.out.println("Caught an OSSException, which means your request made it to OSS, "
					+ "but was rejected with an error response for some reason.");
			System.out.println("Error Message: " + oe.getErrorMessage());
			System.out.println("Error Code:       " + oe.getErrorCode());
			System.out.println("Request ID:      " + oe.getRequestId());
			System.out.println("Host ID:           " + oe.getHostId());

		} catch (ClientException ce) {
			System.out.println("Caught a ClientException, which means the client could not reach OSS "
					+ "or was shut down by pause or cancel.");
			System.out.println("Error Message: " + ce.getErrorMessage());
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// This runs on every outcome. Afterwards only pause and cancel build a new client.
			ossClient.shutdown();
		}
	}

	/**
	 * Every log line goes to standard output behind a fixed prefix.
	 */
	private void log(String msg) {
		System.out.println("PelvadorLog: " + msg);
	}

}
