/*
 * Keeps one shared CuratorZkClient per ZooKeeper connection string, so callers asking for the same
 * hosts reuse one client. The overloads fill in defaults (timeouts and retries parsed from
 * ClientConst strings, refresh interval -1, no passport) and all end in the seven-argument
 * getInstance. That method normalises the host list into a cache key and builds the client at most
 * once per key under a per-key lock. It then checks that the caller's passport matches the one the
 * cached client was built with.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import com.ai.aif.csf.zookeeper.client.cache.container.StringLockers;
import com.ai.aif.csf.zookeeper.client.constants.ZkConstants.ClientConst;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ZkClientHolder {
	/**
	 * Used as refreshInterval when a caller gives none; it is only passed on to CuratorZkClient.
	 */
	public static final int DEFAULT_REFRESH_INTERVAL = -1;
	//客户端公用client集合
	private static final ConcurrentHashMap<String, CuratorZkClient> CLIENTS = new ConcurrentHashMap<String, CuratorZkClient>();
	/**
	 * Supplies the monitor for client creation, looked up by the normalised connection string
	 * rather than one global lock.
	 */
	private static final StringLockers LOCKERS = new StringLockers();

	public static CuratorZkClient getInstance(String connectionStr) {
		return getInstance(connectionStr, DEFAULT_REFRESH_INTERVAL);
	}

	public static CuratorZkClient getInstance(String connectionStr, Passport passport) {
		return getInstance(connectionStr, DEFAULT_REFRESH_INTERVAL, passport);
	}

	public static CuratorZkClient getInstance(String connectionStr, int refreshInterval) {
		// The defaults are strings parsed on every call, so a malformed constant would throw
		// NumberFormatException here.
		return getInstance(connectionStr, Integer.parseInt(ClientConst.zkTimeout_default), Integer.parseInt(ClientConst.zkSessionTimeout_default),
				Integer.parseInt(ClientConst.zkRetryTimes_default), Integer.parseInt(ClientConst.zkRetrySleepMs_default), refreshInterval, null);
	}

	public static CuratorZkClient getInstance(String connectionStr, int refreshInterval, Passport passport) {
		return getInstance(connectionStr, Integer.parseInt(ClientConst.zkTimeout_default), Integer.parseInt(ClientConst.zkSessionTimeout_default),
				Integer.parseInt(ClientConst.zkRetryTimes_default), Integer.parseInt(ClientConst.zkRetrySleepMs_default), refreshInterval, passport);
	}

	public static CuratorZkClient getInstance(String connectionStr, int connectionTimeOut, int sessionTimeOut,
			int retryTimes, int retryMs) {
		return getInstance(connectionStr, connectionTimeOut, sessionTimeOut, retryTimes, retryMs,
				DEFAULT_REFRESH_INTERVAL, null);
	}

	public static CuratorZkClient getInstance(String connectionStr, int connectionTimeOut, int sessionTimeOut,
			int retryTimes, int retryMs, Passport passport) {
		return getInstance(connectionStr, connectionTimeOut, sessionTimeOut, retryTimes, retryMs,
				DEFAULT_REFRESH_INTERVAL, passport);
	}

	public static CuratorZkClient getInstance(String connectionStr, int connectionTimeOut, int sessionTimeOut,
			int retryTimes, int retryMs, int refreshInterval, Passport passport) {
		if (StringUtils.isEmpty(connectionStr)) {
			throw new RuntimeException("");
		}
		// 排序连接字符串的IP port部分
		String hostsAndChroot = StringUtils.replace(connectionStr, " ", "");
		// Only the host list before the first '/' is sorted; any chroot suffix is re-appended
		// unchanged.
		String hosts = StringUtils.substringBefore(hostsAndChroot, "/");
		String[] parts = StringUtils.split(hosts, ",");
		Arrays.sort(parts);
		// E.g. "b:2181, a:2181/app" loses its space, splits into [b:2181, a:2181], sorts to
		// "a:2181,b:2181" and gets "/app" back, so either host order gives the same key.
		String finalStr = StringUtils.join(parts, ",") + hostsAndChroot.substring(hosts.length());

		// Double-checked creation: the unlocked get skips locking once a client exists, and the
		// second get under the lock stops two racing threads from both constructing one.
		if (CLIENTS.get(finalStr) == null) {
			synchronized (LOCKERS.getLocker(finalStr)) {
				if (CLIENTS.get(finalStr) == null) {
					CuratorZkClient client = new CuratorZkClient(finalStr, connectionTimeOut, sessionTimeOut,
							retryTimes, retryMs, refreshInterval, passport);
					CLIENTS.put(finalStr, client);
				}
			}
		}

		// Once a client exists for the key, the timeouts, retries and refresh interval of later
		// calls are ignored.
		CuratorZkClient rtn = CLIENTS.get(finalStr);
		// The first caller's passport fixes the client's credentials; a later call with a
		// different one, or null against non-null, throws rather than sharing that client.
		if (!samePassport(passport, rtn.getPassport())) {
			throw new RuntimeException("" + passport
					+ rtn.getPassport());
		}

		return rtn;
	}

	/**
	 * Match when both are null or the same object, or when their auth strings are equal ignoring
	 * case; exactly one null never matches.
	 */
	private static boolean samePassport(Passport passportIn, Passport gettedPassport) {
		if (passportIn == gettedPassport) {
			return true;
		}
		if (passportIn == null && gettedPassport == null) {
			return true;
		}
		if (passportIn != null && gettedPassport != null) {
			return StringUtils.equalsIgnoreCase(passportIn.toAuthString(), gettedPassport.toAuthString());
		}
		return false;
	}
}
