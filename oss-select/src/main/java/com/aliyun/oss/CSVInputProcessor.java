/*
 * Turns the objects directly under a table prefix in an OSS bucket into Spark partitions for
 * select queries, using the CSV input settings it was built with. getPartitions pages through the
 * listing from listObjects. It gives each object smaller than blockSize one partition. For a
 * larger object it asks OSS for select metadata and cuts the reported split count into inclusive
 * split ranges. Partition indexes run from zero in listing order across all pages.
 */
package com.aliyun.oss;

import com.aliyun.oss.model.CSVFormat;
import com.aliyun.oss.model.CreateSelectObjectMetadataRequest;
import com.aliyun.oss.model.InputSerialization;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.SelectObjectMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.Partition;

public class CSVInputProcessor implements InputProcessor, Serializable {

    private InputSerialization inputSerialization = null;
    public CSVInputProcessor(InputSerialization inputSerialization) {
        this.inputSerialization = inputSerialization;
    }
    /**
     * database is used as the bucket name and table as the key prefix; blockSize must be positive
     * because object sizes are divided by it.
     */
    public List<Partition> getPartitions(OSS oss, String database, String table, long blockSize) {
        List<Partition> partitions = new ArrayList<>();

        ObjectListing objects = listObjects(oss, database, table, 1000, null, true);

        boolean morePages = true;
        int index = 0;

        while (morePages)  {
            for (OSSObjectSummary objectSummary : objects.getObjectSummaries()) {
                long size = objectSummary.getSize();
                // Small objects are not split, and both range bounds are given as -1 instead of
                // split numbers.
                if (size < blockSize) {
                    partitions.add(new OssPartition(index, objectSummary.getKey(),-1, -1));
                    index++;
                    continue;
                }
                SelectObjectMetadata selectObjectMetadata =
                        oss.createSelectObjectMetadata(new CreateSelectObjectMetadataRequest(database,
                                objectSummary.getKey()).withInputSerialization(inputSerialization));

                long splits = selectObjectMetadata.getCsvObjectMetadata().getSplits();
                // parts is size divided by blockSize rounded up, e.g. size 2500 with blockSize
                // 1000 gives 3.
                long parts = size / blockSize;
                if (parts * blockSize < size) {
                    parts ++;
                }
                // With fewer splits than parts, each split is a range of its own.
                long splitsEachPart = Math.max(splits / parts, 1);
                // Ranges are carved from the highest split downward and the last one takes the
                // remainder. With 10 splits and 3 parts, splitsEachPart is 3 and the ranges are
                // 7-9, 4-6, 1-3, then 0-0 after start is clamped, so four partitions. An object
                // reporting zero splits adds none.
                for (long remainSplits = splits; remainSplits > 0; remainSplits -= splitsEachPart) {
                    long start = remainSplits - splitsEachPart;
                    if (start < 0) {
                        start = 0;
                    }
                    long end = remainSplits - 1;
                    partitions.add(new OssPartition(index, objectSummary.getKey(),start, end));
                    index++;
                }
            }
            // Each page holds up to 1000 keys, and the next page starts after nextMarker.
            if (objects.isTruncated()) {
                String nextMarker = objects.getNextMarker();
                objects = listObjects(oss, database, table, 1000, nextMarker, true);

            } else {
                morePages = false;
            }
        }

        return partitions;
    }

    /**
     * The "/" delimiter keeps keys in deeper folders out of the summaries. A slash is appended to
     * a non-empty prefix so that prefix "t" matches only keys under "t/" and not under "tb/".
     */
    private ObjectListing listObjects(OSS oss, String bucket, String prefix, int maxKeys, String marker, boolean topLevelOnly) {
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
        String delimiter = null;
        if (topLevelOnly) {
            delimiter = "/";
        }
        if (StringUtils.isNotEmpty(prefix) && !prefix.endsWith("/")) {
            prefix += '/';
        }
        listObjectsRequest.setBucketName(bucket);
        listObjectsRequest.setPrefix(prefix);
        listObjectsRequest.setDelimiter(delimiter);
        listObjectsRequest.setMaxKeys(maxKeys);
        listObjectsRequest.setMarker(marker);

        return oss.listObjects(listObjectsRequest);
    }

    /**
     * True unless the CSV input header setting is Use.
     */
    public boolean convertColumnToIdx() {
        return !inputSerialization.getCsvInputFormat().getHeaderInfo().equals(CSVFormat.Header.Use.name());
    }

    public InputSerialization getInputSerialization() {
        return inputSerialization;
    }
}
