package com.aliyun.oss;

import com.aliyun.oss.model.OutputSerialization;

import java.io.InputStream;

/**
 * Reads rows from a select result stream; setSource must be called before nextRow or eof.
 */
public interface OutputProcessor {

    /**
     * @param in stream
     */
    public void setSource(InputStream in) throws Exception;

    /**
     * @param columns to be assigned with current row
     * @return if reach to end of stream
     */
    public boolean nextRow(String[] columns) throws Exception;

    /**
     * @return true if reach to end of stream
     */
    public boolean eof();

    /**
     * @return serialization description
     */
    public OutputSerialization getOutputSerialization();
}
