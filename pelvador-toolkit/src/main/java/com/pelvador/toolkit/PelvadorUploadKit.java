/*
 * Uploads audio and video files to object storage and then registers each uploaded file as an
 * on-demand record through a signed HTTP API. A single shared instance first calls initData, which
 * fetches temporary storage credentials and the bucket name into instance fields; isEnable gates
 * every later call on those credentials being present and unexpired. uploadAndBuildVideo derives a
 * storage key from the file name and starts one UploadPart thread per key, tracked in uploadList
 * so that stopUpload and abortUpload can find it. Each thread uploads the file and, only if that
 * succeeds, calls createWebinar to register the record and report its id to the listener.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.Callback;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PelvadorUploadKit {

	private static final String ALTERNATIVE_ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Part size for the multipart upload: 1 * 1024 * 1024 = 1048576 bytes.
	 */
	private static final long partSize = 1 * 1024 * 1024L; // 1M
	/**
	 * The API base URL and the storage endpoint below can be overridden with system properties;
	 * the two request URLs are built from the base once, when the class loads.
	 */
	private static final String BASE_URL = System.getProperty("pelvador.api.url", "https://api.yun.pelvador.com/api/v1/");
	private static String getKeyURL = BASE_URL + "record/upload-auth-key";
	private static String createWebinarURL = BASE_URL + "record/create-demand";
	private static final String endpoint = System.getProperty("pelvador.oss.endpoint", "https://oss-cn-beijing.aliyuncs.com");

	private static PelvadorUploadKit instance = null;
	/**
	 * Allowed file extensions, all lowercase, because getKey lowercases the extension before
	 * looking it up.
	 */
	private List<String> extensions = null;
	private String APP_KEY = "";
	private String SECRET_KEY = "";
	private String accessKeyId = "";
	private String accessKeySecret = "";
	private String securityToken = "";
	private String bucketName = "";
	private Date expiration = new Date();

	/**
	 * Maps each storage key from getKey to the thread uploading it; entries are replaced when the
	 * same key is uploaded again, but are never removed.
	 */
	private HashMap<String, UploadPart> uploadList = new HashMap<String, UploadPart>();

	/**
	 * 构造方法
	 */
	private PelvadorUploadKit() {
		extensions = new ArrayList<String>();
		extensions.add("rmvb");
		extensions.add("mp4");
		extensions.add("avi");
		extensions.add("wmv");
		extensions.add("mkv");
		extensions.add("flv");
		extensions.add("mov");
		// 音频
		extensions.add("mp3");
		extensions.add("wav");
	}

	/**
	 * 获取VhallUpload实例
	 * 
	 * @return
	 */
	public static PelvadorUploadKit getInstance() {
		// Lazily creates the one shared instance on first call.
		if (instance == null) {
			instance = new PelvadorUploadKit();
		}
		return instance;
	}

	/**
	 * sdk是否可用
	 * 
	 * @return
	 */
	public boolean isEnable() {
		// Returns false when any of the three credential fields is empty, or when the expiry is
		// not after now. A failed expiry parse stores the parse time, so isEnable is already false
		// at the next check.
		if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)
				|| TextUtils.isEmpty(securityToken)) {
			return false;
		} else {
			// 凭证到期
			if (expiration.compareTo(new Date()) <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 初始化APPID SecretKey
	 * 
	 * @param APPID
	 * @param SecretKey
	 */
	public void initData(String APPID, String SecretKey) {
		// Empty arguments leave all fields unchanged. Failures below are only logged or printed,
		// never thrown, so callers must check isEnable afterwards.
		if (TextUtils.isEmpty(APPID) || TextUtils.isEmpty(SecretKey)) {
			return;
		}
		APP_KEY = APPID;
		SECRET_KEY = SecretKey;
		String md5Str;
		long timeMillis = (new Date()).getTime();
		String url = getKeyURL + "?app_id=" + APP_KEY;
		url += "&signed_at=" + timeMillis;
		// The signature hashes the secret, each parameter name and value in order, then the secret
		// again; with app "a1", secret "s" and time 1000 the input is "sapp_ida1signed_at1000s".
		md5Str = SECRET_KEY + "app_id" + APP_KEY + "signed_at" + timeMillis + SECRET_KEY;
		md5Str = Md5Encode.getMD5(md5Str);
		url += "&sign=" + md5Str;
		HttpGet httpget = new HttpGet(url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpResponse response = httpClient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				String responseStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(responseStr);
				int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
				// The HTTP status and the "code" field in the JSON body must both be 200. The
				// bucket name is read even when stsArr is missing, in which case the old
				// credentials stay.
				if (code == 200) {
					JSONObject obj = jsonObj.optJSONObject("data");
					if (obj != null) {
						JSONObject stsObj = obj.optJSONObject("stsArr");
						if (stsObj != null) {
							accessKeyId = stsObj.optString("AccessKeyId");
							accessKeySecret = stsObj.optString("AccessKeySecret");
							securityToken = stsObj.optString("SecurityToken");
							String exStr = stsObj.optString("Expiration");
							expiration = getAlternativeIso8601Date(exStr);
						}
						bucketName = obj.optString("oss_bucket");
						log("init complete!");
					}
				} else {
					log("PelvadorError:ErrorCode=" + code + " ErrorMsg=" + msg);
				}
			} else {
				log("httpError:" + response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析时间参数
	 * 
	 * @param timestamp
	 * @return
	 */
	private Date getAlternativeIso8601Date(String timestamp) {
		// Parses a UTC timestamp whose trailing Z is matched as a literal, in GMT. An unparsable
		// string yields the current time.
		SimpleDateFormat df = new SimpleDateFormat(ALTERNATIVE_ISO8601_DATE_FORMAT, Locale.US);
		df.setTimeZone(new SimpleTimeZone(0, "GMT"));
		try {
			return df.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new Date();
	}

	/**
	 * 上传文件，生成点播记录（可选）
	 * 
	 * @param callback
	 *            上传结果处理(可选)
	 * @param listener
	 *            上传进度(可选)
	 * @return
	 */
	public String uploadAndBuildVideo(File file, String videoName, Callback callback,
			ProgressListener listener) {
		// Returns the storage key as the handle for stopUpload and abortUpload, or null when not
		// initialised or when the file is rejected by getKey.
		if (!isEnable()) {
			log("PelvadorError:ErrorMsg=请先初始化SDK");
			return null;
		}
		String fileKey = getKey(file);
		if(TextUtils.isEmpty(fileKey))
			return null;
		// 是否在上传列表中
		if (uploadList.containsKey(fileKey)) {
			UploadPart part = uploadList.get(fileKey);
			if (part != null && part.isAlive()) {
				log("PelvadorError:ErrorMsg=文件正在上传");
				return fileKey;
			}
		}
		// The thread is started before it is put into uploadList.
		UploadPart uploadPart = new UploadPart(file, videoName, callback, listener, fileKey);
		uploadPart.start();
		uploadList.put(fileKey, uploadPart);
		return fileKey;
	}

	/**
	 * 文件上传线程
	 */
	class UploadPart extends Thread {
		/**
		 * Thread running one upload. The client is built in the constructor from the credentials
		 * current at that moment, so a later initData does not affect a running upload.
		 */
		private File file;
		private Callback callback;
		private ProgressListener listener;
		private String key;
		private String videoName;
		private OSSClient ossClient;
		UploadFileRequest uploadFileRequest;

		public UploadPart(File file, String videoName, Callback callback, ProgressListener listener,
				String key) {
			this.file = file;
			this.callback = callback;
			this.listener = listener;
			this.key = key;
			this.videoName = videoName;
			ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret, securityToken);
			uploadFileRequest = new UploadFileRequest(bucketName, key);
		}

		@Override
		public void run() {
			try {
				if (callback != null) {
					uploadFileRequest.setCallback(callback);
				}
				if (listener != null) {
					uploadFileRequest.setProgressListener(listener);
				}
				// The request uses five parallel part tasks of partSize bytes each, with
				// checkpointing enabled.
				uploadFileRequest.setUploadFile(file.getAbsolutePath());
				uploadFileRequest.setTaskNum(5);
				uploadFileRequest.setPartSize(partSize);
				uploadFileRequest.setEnableCheckpoint(true);
				ossClient.uploadFile(uploadFileRequest);
				log("upload complete!");
				// 创建点播
				createWebinar(key, videoName, listener);
			} catch (OSSException oe) {
				System.out.println("Caught an OSSException, which means your request made it to OSS, "
						+ "but was rejected with an error response for some reason.");
				System.out.println("Error Message: " + oe.getErrorMessage());
				System.out.println("Error Code:       " + oe.getErrorCode());
				System.out.println("Request ID:      " + oe.getRequestId());
				System.out.println("Host ID:           " + oe.getHostId());
			} catch (ClientException ce) {
				System.out.println("Caught a ClientException, which means the client could not reach OSS "
						+ "or was shut down by stopUpload or abortUpload.");
				System.out.println("Error Message: " + ce.getErrorMessage());
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// The client is shut down on every exit path, including after createWebinar.
				ossClient.shutdown();
			}
		}

		/**
		 * 暂停上传
		 */
		public void pause() {
			// Only shuts down the client in use; the entry stays in uploadList, so once run has
			// ended, a later upload of the same file starts a new thread.
			ossClient.shutdown();
		}

		/**
		 * 取消上传
		 */
		public void cancel() {
			// Blocks the caller until run has finished. The cancel call then needs a fresh client
			// because the first one has been shut down, and it uses the credentials current at
			// cancel time. Exceptions are printed, not rethrown.
			try {
				ossClient.shutdown();
				// Waits for run to end, so that its final shutdown cannot close the client built below.
				join();
				ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret, securityToken);
				ossClient.cancelUpload(uploadFileRequest);
				ossClient.shutdown();
				log("上传已取消！");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止上传文件
	 * 
	 * @param fileKey
	 * @return
	 */
	public boolean stopUpload(String fileKey) {
		// Returns false for an empty key, when isEnable fails, or when the key has no thread;
		// otherwise it pauses that thread and returns true.
		if(TextUtils.isEmpty(fileKey))
			return false;
		if (!isEnable()) {
			log("PelvadorError:ErrorMsg=请先初始化SDK");
			return false;
		}
		// 是否在上传列表中
		if (uploadList.containsKey(fileKey)) {
			UploadPart part = uploadList.get(fileKey);
			if (part != null) {
				part.pause();
				return true;
			}
		}
		return false;
	}

	/**
	 * 中断上传文件
	 * 
	 * @param fileKey
	 * @return
	 */
	public boolean abortUpload(String fileKey) {
		// Same checks and results as stopUpload, but calls cancel, which blocks until the upload
		// thread ends.
		if(TextUtils.isEmpty(fileKey))
			return false;
		if (!isEnable()) {
			log("PelvadorError:ErrorMsg=请先初始化SDK");
			return false;
		}
		// 是否在上传列表中
		if (uploadList.containsKey(fileKey)) {
			UploadPart part = uploadList.get(fileKey);
			if (part != null) {
				part.cancel();
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查上传文件名称合法性
	 * 
	 * @param file
	 * @return
	 */
	private String getKey(File file) {
		if (file == null) {
			log("PelvadorError:ErrorMsg=请设置上传文件");
			return null;
		}
		// A dot at index 0 or no dot is rejected: ".mp4" gives 0 and "clip" gives -1.
		String fileName = file.getName();
		int sepPosition = fileName.lastIndexOf(".");
		if (sepPosition <= 0) {
			log("PelvadorError:ErrorMsg=上传文件格式不正确！");
			return null;
		}
		// For "clip.MP4" the dot is at 4: fName "clip", sufName ".MP4" with its original case, and
		// extension "mp4" for the lookup. The key is "demand/" plus the hash of "clip" plus
		// ".MP4".
		String fName = fileName.substring(0, sepPosition);
		String sufName = fileName.substring(sepPosition);
		String extension = fileName.substring(sepPosition + 1).toLowerCase();
		if (!extensions.contains(extension)) {
			log("PelvadorError:ErrorMsg=上传文件格式不正确，只支持音、视频类文件上传！");
			return null;
		}
		fName = Md5Encode.getMD5(fName);
		return "demand/" + fName + sufName;
	}

	/**
	 * 生成视频记录
	 * 
	 * @param filename
	 */
	private void createWebinar(String filename, String subject, ProgressListener listener) {
		// Does nothing until initData has stored both keys.
		if (TextUtils.isEmpty(APP_KEY) || TextUtils.isEmpty(SECRET_KEY)) {
            return;
        }
        if (TextUtils.isEmpty(subject)) {
            subject = "";
        }
        String md5Str;
        long timeMillis = (new Date()).getTime();
        String url = createWebinarURL + "?app_id=" + APP_KEY;
        url += "&signed_at=" + timeMillis;
        // source_url and subject are URL-encoded as UTF-8 in the query, but the signature below
        // uses their raw values, in this parameter order.
        url += "&" + URLEncodedUtils.format(Arrays.asList(
                new BasicNameValuePair("source_url", filename), new BasicNameValuePair("subject", subject)), "UTF-8");
        md5Str = SECRET_KEY + "app_id" + APP_KEY + "signed_at" + timeMillis+ "source_url"+filename+ "subject"+ subject + SECRET_KEY;
        md5Str = Md5Encode.getMD5(md5Str);
        url += "&sign=" + md5Str;
        HttpGet httpget = new HttpGet(url);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
	        HttpResponse response = httpClient.execute(httpget);
	        if(response.getStatusLine().getStatusCode() == 200){
	        	String responseStr = EntityUtils.toString(response.getEntity());
	        	JSONObject jsonObj = new JSONObject(responseStr);
	        	int code = jsonObj.optInt("code");
				String msg = jsonObj.optString("msg");
	        	if(code == 200){
	        		JSONObject obj = jsonObj.optJSONObject("data");
	        		if(obj != null){
	        			// The record id goes to the listener together with the storage key; a body
	        			// without "data" is logged as an error even when its code is 200.
	        			String recordid = obj.optString("record_id");
	        			if(listener != null){
	        				listener.webinarCreate(filename, null, recordid);
	        			}
	        			log("生成录播成功,recordID："+recordid);
	        		}else {
						log("PelvadorError:ErrorCode="+code+" ErrorMsg="+ msg);
					}
	        	}else {
	        		log("PelvadorError:ErrorCode="+code+" ErrorMsg="+ msg);
				}
	        }else{
	        	log("httpError:"+response.getStatusLine().getStatusCode());
	        }
        } catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes every message to standard output with a fixed prefix.
	 */
	private void log(String msg) {
		System.out.println("PelvadorLog: " + msg);
	}
}
