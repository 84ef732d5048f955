/*
 * Contract for splitting stored objects into Spark partitions and for exposing the CSV input
 * settings used to query them.
 */
package com.aliyun.oss;

import com.aliyun.oss.model.InputSerialization;

import java.util.List;

import org.apache.spark.Partition;

public interface InputProcessor {
    public List<Partition> getPartitions(OSS oss, String database, String table, long blockSize);
    public boolean convertColumnToIdx();
    public InputSerialization getInputSerialization();
}
