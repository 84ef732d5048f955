package com.pelvador.toolkit;

import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.ListMultipartUploadsRequest;
import com.aliyun.oss.model.MultipartUpload;
import com.aliyun.oss.model.UploadFileRequest;

import java.io.File;

/**
 * The OSS client with cancelUpload for the uploads of this kit.
 */
public class OSSClient extends com.aliyun.oss.OSSClient {

	public OSSClient(String endpoint, String accessKeyId, String accessKeySecret, String securityToken) {
		super(endpoint, accessKeyId, accessKeySecret, securityToken);
	}

	/**
	 * Aborts the multipart uploads of the request's bucket and key at the server and removes the
	 * request's checkpoint file, which uploadFile sets.
	 */
	public void cancelUpload(UploadFileRequest uploadFileRequest) {
		String bucketName = uploadFileRequest.getBucketName();
		String key = uploadFileRequest.getKey();
		ListMultipartUploadsRequest listRequest = new ListMultipartUploadsRequest(bucketName);
		listRequest.setPrefix(key);
		for (MultipartUpload upload : listMultipartUploads(listRequest).getMultipartUploads()) {
			if (upload.getKey().equals(key)) {
				abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, upload.getUploadId()));
			}
		}
		if (uploadFileRequest.getCheckpointFile() != null) {
			new File(uploadFileRequest.getCheckpointFile()).delete();
		}
	}
}
