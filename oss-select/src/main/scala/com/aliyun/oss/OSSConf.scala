package com.aliyun.oss

/**
 * Endpoint, credentials and second-level-domain switch that OSSClientFactory builds its client from.
 */
case class OSSConf(
        endpoint: String,
        accessKeyId: String,
        accessSecret: String,
        sldEnable: Boolean)
