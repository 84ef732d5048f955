/*
 * Hands out one OSS client per JVM, built lazily on the first request from the endpoint, access
 * key pair and SLD setting in OSSConf. The volatile field, checked again under the class lock,
 * makes sure the client is built only once. Later calls ignore their OSSConf argument and return
 * the existing client.
 */
package com.aliyun.oss;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OSSClientFactory implements Serializable {
    private static final Log LOG = LogFactory.getLog(OSSClientFactory.class);
    private static volatile OSS oss = null;
    public static OSS getOss(OSSConf ossConf){
        if (oss == null) {
            synchronized (OSSClientFactory.class) {
                if (oss == null) {
                    ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
                    conf.setSLDEnabled(ossConf.sldEnable());
                    oss = new OSSClientBuilder().build(ossConf.endpoint(),
                            ossConf.accessKeyId(), ossConf.accessSecret(), conf);
                }
            }
        }
        return oss;
    }
}
