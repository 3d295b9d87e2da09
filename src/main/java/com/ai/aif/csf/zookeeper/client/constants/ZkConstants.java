/*
 * Groups string constants: the data charset name, ZooKeeper client property keys, each paired with
 * a default value kept as a string, and URL parameter keys.
 */
package com.ai.aif.csf.zookeeper.client.constants;

import java.util.regex.Pattern;

public interface ZkConstants {
    /**数据编码 */
    interface ZkDataCharset{
        String UTF_8 = "UTF-8";
    }

    /**客户端固定参数 */
    interface ClientConst{
        String zkTimeout = "zk.timeout";
        /**
         * Each default is the value to use when the key just above it is absent.
         */
        String zkTimeout_default = "4000";

        String zkSessionTimeout = "zk.session.timeout";
        String zkSessionTimeout_default = "40000";

        String zkRetryTimes = "zk.retry.times";
        String zkRetryTimes_default = "5";

        String zkRetrySleepMs = "zk.retry.sleep.ms";
        String zkRetrySleepMs_default = "1000";
    }
    
    interface URLConstants{
        static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("");
        String BACKUP_KEY = "backup";
        String DEFAULT_KEY_PREFIX = "default.";
    	String LOCALHOST_KEY = "localhost";
        String ANYHOST_KEY = "anyhost";
        String GROUP_KEY = "group";
        String VERSION_KEY = "version";
        String INTERFACE_KEY = "interface";
        /**
         * The IPv4 wildcard address, which matches any host.
         */
        String ANYHOST_VALUE = "0.0.0.0";
    }
    
}
