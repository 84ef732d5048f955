/*
 * Checks how the CSV input processor reads the header option and how it splits table objects into
 * partitions. The partition test serves a temporary directory as a local bucket and compares each
 * partition's index, file and split range.
 */
package com.aliyun.oss

import java.io.File
import java.nio.file.Files

import com.aliyun.oss.model.CSVFormat
import org.junit.Assert._
import org.junit.Test
import stubs.OssStandIn

class CSVInputProcessorTest {

  @Test
  def columnsGoByIndexUnlessHeaderIsUsed(): Unit = {
    val modes = CSVFormat.Header.values.toList
    // Only the third header mode, in declaration order, leaves convertColumnToIdx false.
    assertEquals(List(true, true, false), modes.map(h => Utils.getProcessors(Map("oss.input.csv.header" -> h.name))._1.convertColumnToIdx))
  }

  private def put(data: File, key: String, content: String): Unit = {
    val file = new File(data, key)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, content.getBytes("UTF-8"))
  }

  /**
   * The large file is 10 rows of 5 bytes, so 50 bytes. The sub/ object and the t10 object must not
   * be listed under t1, and objects below block size keep -1 split bounds, meaning the whole
   * object is read.
   */
  @Test(timeout = 60000)
  def tableObjectsBecomePartitions(): Unit = {
    val data = Files.createTempDirectory("oss").toFile
    put(data, "warehouse/t1/large.csv", (0 until 10).map(i => s"r$i,x\n").mkString)
    put(data, "warehouse/t1/small1.csv", "a,b\n")
    put(data, "warehouse/t1/small2.csv", "c,d\n")
    put(data, "warehouse/t1/sub/deep.csv", "e,f\n")
    put(data, "warehouse/t10/other.csv", "g,h\n")
    put(data, "warehouse/few/two.csv", "r0,x\nr1,x\n")
    (0 to 1000).foreach(i => put(data, f"warehouse/many/$i%04d.csv", "i,j\n"))
    val oss = OSSClientFactory.getOss(OSSConf("http://localhost:" + new OssStandIn(data, 0).getPort, "id", "secret", false))
    val input = Utils.getProcessors(Map[String, String]())._1

    // 50 bytes at block size 20 give 3 parts of the 10 splits, cut from the last split down.
    assertEquals(List((0, "t1/large.csv", 7, 9), (1, "t1/large.csv", 4, 6), (2, "t1/large.csv", 1, 3), (3, "t1/large.csv", 0, 0),
      (4, "t1/small1.csv", -1, -1), (5, "t1/small2.csv", -1, -1)), partitions(input.getPartitions(oss, "warehouse", "t1", 20)))

    // 10 bytes at block size 4 give 3 parts, more than the 2 splits: one split each.
    assertEquals(List((0, "few/two.csv", 1, 1), (1, "few/two.csv", 0, 0)), partitions(input.getPartitions(oss, "warehouse", "few", 4)))

    val many = partitions(input.getPartitions(oss, "warehouse", "many", 20))
    // Indexes run on without gaps across files and listing pages.
    assertEquals((0 to 1000).toList, many.map(_._1))
    assertEquals((1000, "many/1000.csv", -1, -1), many.last)
  }

  private def partitions(list: java.util.List[org.apache.spark.Partition]) = {
    import scala.collection.JavaConverters._
    // Anything that is not an OssPartition fails the match.
    list.asScala.toList.map { case p: OssPartition => (p.index, p.file, p.startSplit, p.endSplit) }
  }
}
