/*
 * Uploads one file through the upload kit, then blocks on a latch until the listener sees either a
 * failed transfer or the creation of a demand record. The listener prints byte progress as it
 * arrives, and the process exit code reports the outcome: 0 once a record was created, otherwise
 * 1.
 */
package example

import java.io.File
import java.util.concurrent.CountDownLatch

import com.aliyun.oss.event.{ProgressEvent, ProgressEventType, ProgressListener}
import com.pelvador.toolkit.PelvadorUploadKit

/**
 * Uploads an audio or video file with the upload kit and waits until its demand record is created
 * or the upload fails. Arguments: app id, secret, file, video name. The system properties
 * pelvador.api.url and pelvador.oss.endpoint choose the servers.
 */
object UploadExample {
  def main(args: Array[String]): Unit = {
    if (args.length < 4) {
      System.err.println("usage: UploadExample <app id> <secret> <file> <video name>")
      sys.exit(2)
    }
    val Array(appId, secret, path, videoName) = args.take(4)
    val kit = PelvadorUploadKit.getInstance()
    kit.initData(appId, secret)
    println("isEnable: " + kit.isEnable)
    // Counted down once, either by a failure event or by the record callback, so that the main
    // thread's await returns.
    val done = new CountDownLatch(1)
    // Written by the listener callback and read by the main thread before exit; it stays 1 unless
    // webinarCreate runs.
    @volatile var status = 1
    val listener = new ProgressListener {
      private var total, sent = 0L

      // Synchronized because total and sent are updated across successive events.
      override def progressChanged(event: ProgressEvent): Unit = synchronized {
        event.getEventType match {
          case ProgressEventType.REQUEST_CONTENT_LENGTH_EVENT => total = event.getBytes
          case ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT =>
            sent += event.getBytes
            println(s"uploaded $sent of $total bytes")
          // A failure releases the latch while status is still 1, so the process exits with 1.
          case ProgressEventType.TRANSFER_PART_FAILED_EVENT | ProgressEventType.TRANSFER_FAILED_EVENT =>
            println("upload failed")
            done.countDown()
          case _ =>
        }
      }

      override def webinarCreate(fileKey: String, webinarId: String, recordId: String): Unit = {
        println(s"record $recordId created for $fileKey")
        status = 0
        done.countDown()
      }

      override def onCreateWebinarError(fileKey: String, msg: String): Unit = println(msg)

      override def onUploadFinal(fileKey: String, msg: String): Unit = ()
    }
    val key = kit.uploadAndBuildVideo(new File(path), videoName, null, listener)
    println("key: " + key)
    // A null key means the upload never started, so there is nothing to wait for; the exit code is
    // whatever status holds.
    if (key != null) {
      done.await()
    }
    sys.exit(status)
  }
}
