/*
 * Hands out one shared lock object per string key, created on first request and kept until clear
 * empties the map.
 */
package com.ai.aif.csf.zookeeper.client.cache.container;

import java.util.concurrent.ConcurrentHashMap;

public class StringLockers{
	
    private final ConcurrentHashMap<String , Object> lockers = new ConcurrentHashMap<String, Object>();

	public Object getLocker(String key){
		Object locker = lockers.get(key);
		if (locker != null) {
			return locker;
		}
		Object newLocker = new Object();
		// If another thread stored its object first, that object is returned, so both threads lock
		// on the same one.
		locker = lockers.putIfAbsent(key, newLocker);
		if (locker == null) {
			return newLocker;
		}
		return locker;
		
	}


	public void clear() {
		lockers.clear();
	}

}
