/*
 * Data formats accepted by the oss.data.format option, matched case-insensitively; CSV is the only
 * one.
 */
package com.aliyun.oss;

public enum DataFormat {
    CSV
}
