/*
 * Exercises the PelvadorUploadKit singleton against an OssStandIn and a PelvadorApiStandIn, whose
 * URLs startStandIns puts into the pelvador.oss.endpoint and pelvador.api.url system properties
 * before any test calls the kit. The upload work runs on PelvadorUploadKit.UploadPart threads, so
 * each test calls joinUploads before it checks the object under data/videos, the uploads left
 * open, or the Recorder borrowed from H5UploadPartTest. Raising oss.partDelayMillis slows each
 * part so that a stop or abort lands mid-upload.
 */
package com.pelvador.toolkit;

import static com.pelvador.toolkit.H5UploadPartTest.uploadsAtServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelvador.toolkit.H5UploadPartTest.Recorder;

import stubs.OssStandIn;
import stubs.PelvadorApiStandIn;

/**
 * The kit is one instance per JVM and the tests run in name order, so the initData test runs first:
 * a wrong secret must leave the kit disabled.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PelvadorUploadKitTest {

	private static File data, file;
	private static OssStandIn oss;
	/** "demand/" + the MD5 of "lesson" + ".mp4". */
	private static final String KEY = "demand/6220a030be5f7a8c4760d3e9b4d5d9ee.mp4";

	@BeforeClass
	public static void startStandIns() throws Exception {
		data = Files.createTempDirectory("oss").toFile();
		new File(data, "videos").mkdirs();
		oss = new OssStandIn(data, 0);
		PelvadorApiStandIn api = new PelvadorApiStandIn(data, 0, "videos", Collections.singletonMap("app-1", "secret-1"));
		System.setProperty("pelvador.oss.endpoint", "http://localhost:" + oss.getPort());
		System.setProperty("pelvador.api.url", "http://localhost:" + api.getPort() + "/api/v1/");
		// The file is named lesson.mp4 because the documented KEY is built from the name "lesson".
		file = new File(Files.createTempDirectory("videos").toFile(), "lesson.mp4");
		// Nine parts, sent five at a time: a stop after the first part lands while later parts still run.
		byte[] content = new byte[8 * 1024 * 1024 + 4096];
		new Random(7).nextBytes(content);
		Files.write(file.toPath(), content);
	}

	/**
	 * Calls initData with the right secret each time, so every test after the initData test starts
	 * with the kit enabled.
	 */
	private static PelvadorUploadKit kit() {
		PelvadorUploadKit kit = PelvadorUploadKit.getInstance();
		kit.initData("app-1", "secret-1");
		return kit;
	}

	/** Waits for every upload thread of the kit to end. */
	private static void joinUploads() throws InterruptedException {
		// getAllStackTraces gives a snapshot of the live threads, so threads that have already
		// ended are skipped and only the kit's upload threads are waited on.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof PelvadorUploadKit.UploadPart) {
				thread.join();
			}
		}
	}

	private static File object() {
		return new File(data, "videos/" + KEY);
	}

	@Test
	public void initDataEnablesOnlyWithTheRightSecret() {
		PelvadorUploadKit kit = PelvadorUploadKit.getInstance();
		kit.initData("app-1", "wrong");
		assertFalse(kit.isEnable());
		kit.initData("app-1", "secret-1");
		assertTrue(kit.isEnable());
	}

	@Test
	public void uploadCreatesTheDemandRecord() throws Exception {
		Recorder listener = new Recorder();
		// The call returns the object key, even for a title with an ampersand; the upload itself
		// is awaited through joinUploads.
		assertEquals(KEY, kit().uploadAndBuildVideo(file, "lesson 1 & 2", null, listener));
		joinUploads();
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(object().toPath()));
		// Only the one webinarCreate with a null webinar id is expected here, unlike the three
		// calls in the H5UploadPart test.
		assertEquals(1, listener.calls.size());
		assertTrue(listener.calls.get(0), listener.calls.get(0).matches("webinarCreate " + KEY + " null \\d+"));

		File notes = new File(file.getParentFile(), "notes.txt");
		Files.write(notes.toPath(), new byte[] {1});
		// A .txt file gets null back instead of a key.
		assertNull(kit().uploadAndBuildVideo(notes, "notes", null, listener));
	}

	@Test
	public void uploadStoppedThenRepeatedResumes() throws Exception {
		// Clears the object from the previous test so that the check after the stop means this run
		// wrote nothing.
		object().delete();
		Recorder listener = new Recorder();
		oss.partDelayMillis = 500;
		kit().uploadAndBuildVideo(file, "lesson", null, listener);
		assertTrue(listener.partDone.await(10, TimeUnit.SECONDS));
		// A stop leaves one multipart upload open at the server and no object.
		assertTrue(kit().stopUpload(KEY));
		joinUploads();
		assertEquals(1, uploadsAtServer(System.getProperty("pelvador.oss.endpoint")));
		assertFalse(object().exists());

		oss.partDelayMillis = 0;
		assertEquals(KEY, kit().uploadAndBuildVideo(file, "lesson", null, listener));
		joinUploads();
		assertEquals(0, uploadsAtServer(System.getProperty("pelvador.oss.endpoint")));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(object().toPath()));
		// The listener is shared by both runs, so a single call overall means the stopped run made
		// no callback.
		assertEquals(1, listener.calls.size());
		// Stopping a key with no upload in progress returns false.
		assertFalse(kit().stopUpload("demand/unknown.mp4"));
	}

	@Test
	public void uploadAbortedLeavesNoUploadObjectOrCheckpoint() throws Exception {
		object().delete();
		Recorder listener = new Recorder();
		oss.partDelayMillis = 500;
		try {
			kit().uploadAndBuildVideo(file, "lesson", null, listener);
			assertTrue(listener.partDone.await(10, TimeUnit.SECONDS));
			// An abort, unlike the stop above, must leave no open upload, no object, no checkpoint
			// and no callback.
			assertTrue(kit().abortUpload(KEY));
			joinUploads();
			assertEquals(0, uploadsAtServer(System.getProperty("pelvador.oss.endpoint")));
			assertFalse(object().exists());
			assertFalse(new File(file + ".ucp").exists());
			assertTrue(listener.calls.isEmpty());
			assertFalse(kit().abortUpload("demand/unknown.mp4"));
		} finally {
			oss.partDelayMillis = 0;
		}
	}
}
