/*
 * Runs H5UploadPart end to end against an OssStandIn and a PelvadorApiStandIn, which startStandIns
 * launches once on free loopback ports and gives the same temp folder, whose videos directory
 * serves as the bucket. Each test builds a part with part(), runs it as a thread and then checks
 * three things: the object file under data/videos, the multipart uploads still open at the server,
 * and the callbacks the Recorder collected. All tests share KEY and so the same object file, and
 * the static oss.partDelayMillis, which the pause test raises so that pause and cancel land
 * mid-upload.
 */
package com.pelvador.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressEventType;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.ListMultipartUploadsRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.OssStandIn;
import stubs.PelvadorApiStandIn;

public class H5UploadPartTest {

	private static final String KEY = "demand/h5clip.mp4";
	private static File data, file;
	private static OssStandIn oss;
	private static String endpoint, api;

	/**
	 * Collects the kit's callbacks as plain strings; the list is copy-on-write because the
	 * callbacks come from the upload thread while the test thread reads them.
	 */
	static class Recorder implements ProgressListener {
		final List<String> calls = new CopyOnWriteArrayList<>();
		/**
		 * Opens on the first request-byte transfer event that reports bytes, so a waiting test
		 * knows sending has begun; later count-downs do nothing, as the count is one.
		 */
		final CountDownLatch partDone = new CountDownLatch(1);

		public void progressChanged(ProgressEvent event) {
			if (event.getEventType() == ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT && event.getBytes() > 0) {
				partDone.countDown();
			}
		}

		public void webinarCreate(String fileKey, String webinarId, String recordId) {
			calls.add("webinarCreate " + fileKey + " " + webinarId + " " + recordId);
		}

		public void onCreateWebinarError(String fileKey, String msg) {
			calls.add("onCreateWebinarError " + fileKey + " " + msg);
		}

		/**
		 * Only the key is kept, dropping msg, so the tests can compare the whole string exactly.
		 */
		public void onUploadFinal(String fileKey, String msg) {
			calls.add("onUploadFinal " + fileKey);
		}
	}

	@BeforeClass
	public static void startStandIns() throws Exception {
		data = Files.createTempDirectory("oss").toFile();
		new File(data, "videos").mkdirs();
		oss = new OssStandIn(data, 0);
		endpoint = "http://localhost:" + oss.getPort();
		// Port 0 lets each server take a free port. The map pairs app-1 with secret-1, and the
		// test that passes "wrong" as the last secret expects a 401 back.
		api = "http://localhost:" + new PelvadorApiStandIn(data, 0, "videos", Collections.singletonMap("app-1", "secret-1")).getPort() + "/api/v1/";
		file = File.createTempFile("h5clip", ".mp4");
		// Seven parts, sent five at a time: a pause after the first part lands while later parts still run.
		byte[] content = new byte[700 * 1024];
		// The fixed seed gives the same bytes on every run, and random content means a missing or
		// misplaced part changes what the byte-by-byte comparison sees.
		new Random(7).nextBytes(content);
		Files.write(file.toPath(), content);
	}

	/**
	 * Every argument is fixed except the OSS endpoint, the listener and the last secret, which are
	 * the only things the tests vary.
	 */
	private static H5UploadPart part(String ossEndpoint, Recorder listener, String paasSecret) {
		return new H5UploadPart("user-1", file, null, listener, KEY, "clip & co", "subject", ossEndpoint, "id", "secret", "token",
				"videos", api + "webinar/create", 100 * 1024, api + "record/create-demand", "app-1", "secret-1", "app-1", paasSecret);
	}

	/**
	 * Joining before returning means every callback has been recorded before the caller asserts on
	 * the list.
	 */
	private static Recorder uploadToEnd(String paasSecret) throws InterruptedException {
		Recorder listener = new Recorder();
		H5UploadPart part = part(endpoint, listener, paasSecret);
		part.start();
		part.join();
		return listener;
	}

	/**
	 * Counts the multipart uploads open in bucket videos through a plain SDK client. It is
	 * package-visible so that PelvadorUploadKitTest can reuse it.
	 */
	static int uploadsAtServer(String endpoint) {
		return new OSSClientBuilder().build(endpoint, "id", "secret")
				.listMultipartUploads(new ListMultipartUploadsRequest("videos")).getMultipartUploads().size();
	}

	@Test
	public void uploadThenRecordThenWebinar() throws Exception {
		Recorder listener = uploadToEnd("secret-1");
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(data, "videos/" + KEY).toPath()));
		assertEquals(3, listener.calls.size());
		// The expected order is a webinarCreate with a null webinar id and a numeric record id,
		// then onUploadFinal, then a webinarCreate with a numeric webinar id and the same record
		// id.
		assertTrue(listener.calls.get(0), listener.calls.get(0).matches("webinarCreate " + KEY + " null \\d+"));
		// Takes the text after the last space as the record id: for "webinarCreate
		// demand/h5clip.mp4 null 42" this is "42", which the third call must then end with.
		String recordId = listener.calls.get(0).substring(listener.calls.get(0).lastIndexOf(' ') + 1);
		assertEquals("onUploadFinal " + KEY, listener.calls.get(1));
		assertTrue(listener.calls.get(2), listener.calls.get(2).matches("webinarCreate " + KEY + " \\d+ " + recordId));
	}

	@Test
	public void wrongPaasSecretReachesTheListener() throws Exception {
		Recorder listener = uploadToEnd("wrong");
		// The API error reaches onCreateWebinarError with a message that starts with the 401 code,
		// and onUploadFinal still follows it.
		assertTrue(listener.calls.toString(), listener.calls.get(0).startsWith("onCreateWebinarError " + KEY + " PelvadorError:ErrorCode=401"));
		assertEquals("onUploadFinal " + KEY, listener.calls.get(1));
	}

	@Test
	public void pauseThenRunResumesAndCancelAborts() throws Exception {
		// Removes the object left by the earlier tests, so the comparison after the resume proves
		// that this run wrote it.
		new File(data, "videos/" + KEY).delete();
		// With every part held for 500 ms, a pause right after the first part lands while later
		// parts are still in flight.
		oss.partDelayMillis = 500;
		try {
			Recorder listener = new Recorder();
			H5UploadPart part = part(endpoint, listener, "secret-1");
			part.start();
			assertTrue(listener.partDone.await(10, TimeUnit.SECONDS));
			part.pause();
			part.join();
			// The pause leaves one open multipart upload at the server and the .ucp checkpoint
			// beside the source file; both are left for the resumed run.
			assertEquals(1, uploadsAtServer(endpoint));
			assertTrue(new File(file + ".ucp").exists());

			oss.partDelayMillis = 0;
			// A Thread that has been started cannot be started again, so the paused part is
			// resumed by calling run() directly, on the test thread, which returns once the upload
			// ends.
			part.run();
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(data, "videos/" + KEY).toPath()));
			assertTrue(listener.calls.toString(), listener.calls.get(0).startsWith("webinarCreate " + KEY));
			// Removed again so that the cancel check below can show that no object was written.
			new File(data, "videos/" + KEY).delete();
			oss.partDelayMillis = 500;

			listener = new Recorder();
			part = part(endpoint, listener, "secret-1");
			part.start();
			assertTrue(listener.partDone.await(10, TimeUnit.SECONDS));
			part.cancel();
			part.join();
			// After cancel, nothing is left: no open upload, no checkpoint, no object and no
			// callback.
			assertEquals(0, uploadsAtServer(endpoint));
			assertFalse(new File(file + ".ucp").exists());
			assertFalse(new File(data, "videos/" + KEY).exists());
			assertTrue(listener.calls.isEmpty());
		} finally {
			// oss is shared by the whole class, so the delay is put back even when an assertion
			// fails, or later tests would crawl.
			oss.partDelayMillis = 0;
		}
	}

	@Test
	public void uploadFailureIsPrinted() throws Exception {
		int closedPort;
		// Binding to port 0 and closing at once yields a port that nothing listens on, so the
		// upload's connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for an auto-flushing capture and restored in finally, so the
		// printed error can be searched and later output still reaches the console.
		System.setOut(new PrintStream(printed, true));
		try {
			H5UploadPart part = part("http://localhost:" + closedPort, new Recorder(), "secret-1");
			part.start();
			part.join();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Error Message: "));
	}
}
