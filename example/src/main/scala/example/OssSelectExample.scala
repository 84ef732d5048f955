package example

import scala.collection.JavaConverters._

import com.aliyun.oss.{OSSClientFactory, OSSConf, OssPartition, Utils}
import com.aliyun.oss.model.SelectObjectRequest

/**
 * Prints the partitions of a table (bucket = database, key prefix = table), then the rows of each
 * partition, selected by its split range and read through the output processor.
 * Arguments: endpoint, bucket, table, block size, column count, then data source options as key=value.
 */
object OssSelectExample {
  def main(args: Array[String]): Unit = {
    if (args.length < 5) {
      System.err.println("usage: OssSelectExample <endpoint> <bucket> <table> <block size> <column count> [key=value ...]")
      sys.exit(2)
    }
    val Array(endpoint, bucket, table, blockSize, columnCount) = args.take(5)
    val options = args.drop(5).map(o => o.substring(0, o.indexOf('=')) -> o.substring(o.indexOf('=') + 1)).toMap
    val (input, output) = Utils.getProcessors(options)
    val oss = OSSClientFactory.getOss(OSSConf(endpoint, sys.env.getOrElse("OSS_ACCESS_KEY_ID", "example"),
      sys.env.getOrElse("OSS_ACCESS_KEY_SECRET", "example"), false))
    val partitions = input.getPartitions(oss, bucket, table, blockSize.toLong).asScala.map(_.asInstanceOf[OssPartition])
    partitions.foreach(println)
    for (partition <- partitions) {
      val request = new SelectObjectRequest(bucket, partition.file).withExpression("select * from ossobject")
        .withInputSerialization(input.getInputSerialization).withOutputSerialization(output.getOutputSerialization)
      if (partition.startSplit != -1) {
        request.withSplitRange(partition.startSplit, partition.endSplit)
      }
      println(s"rows of partition ${partition.index}:")
      output.setSource(oss.selectObject(request).getObjectContent)
      val columns = new Array[String](columnCount.toInt)
      while (!output.eof()) {
        output.nextRow(columns)
        println("  " + columns.mkString(" | "))
      }
    }
    oss.shutdown()
  }
}
