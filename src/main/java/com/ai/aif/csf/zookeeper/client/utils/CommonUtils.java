package com.ai.aif.csf.zookeeper.client.utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

	private CommonUtils() {
	}

	public static String constructStrFromByte(byte[] data) {
		if (data == null) {
			return null;
		}

		String dataStr = "";
		if (data.length == 0) {
			return dataStr;
		}

		try {
			dataStr = new String(data, "UTF-8");
		}
		catch (Exception e) {
		}

		return dataStr;
	}

	public static byte[] getBytesFromStr(String str) {

		if (StringUtils.isEmpty(str)) {
			return new byte[0];
		}

		try {
			return str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
		}

		return str.getBytes();
	}

	public static boolean normalZkEvent(WatchedEvent event, String settedPath) {

		if (event == null || event.getType() == Watcher.Event.EventType.None
				|| !StringUtils.equals(event.getPath(), settedPath)) {
			LOGGER.error("\u5f02\u5e38\u7684\u4e8b\u4ef6\u89e6\u53d1\uff0c\u672c\u4e0d\u5e94\u8be5\u89e6\u53d1\u5230\u8be5\u6570\u636e\u6216\u5b50\u8282\u70b9\u76d1\u542c\u5668\u4e2d\uff1a"
					+ event);
			return false;
		}

		return true;
	}
}
