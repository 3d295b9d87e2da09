/*
 * Static helpers for turning node data into UTF-8 strings and back, and for checking that a
 * watcher event concerns the path a listener was set on.
 */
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
		// An empty array gives "", while a null array gives null.
		if (data.length == 0) {
			return dataStr;
		}

		// If decoding throws, the empty string is returned.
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

		// Fallback uses the platform default charset.
		return str.getBytes();
	}

	public static boolean normalZkEvent(WatchedEvent event, String settedPath) {

		// None-type events are connection state changes with no node, so they are rejected like
		// events for another path.
		if (event == null || event.getType() == Watcher.Event.EventType.None
				|| !StringUtils.equals(event.getPath(), settedPath)) {
			LOGGER.error("异常的事件触发，本不应该触发到该数据或子节点监听器中："
					+ event);
			return false;
		}

		return true;
	}
}
