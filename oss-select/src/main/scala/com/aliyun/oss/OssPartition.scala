/*
 * A Spark partition that pairs one file with start and end split values.
 */
package com.aliyun.oss

import org.apache.spark.Partition

case class OssPartition(
        index: Int,
        file: String,
        startSplit: Long,
        endSplit: Long)
    extends Partition
