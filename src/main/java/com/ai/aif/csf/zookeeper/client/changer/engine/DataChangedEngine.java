/*
 * Passes the data of a ZooKeeper node to an IDataRefresher. start reads the bytes while
 * registering a lasting listener through ZkClient and hands them over with isInit true. Change
 * notifications call refresh, which waits on the latch and passes the new bytes with isInit false.
 * close removes the listener.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.google.common.base.Preconditions;

import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.common.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataChangedEngine {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DataChangedEngine.class);
	
	private final String path;
	
	private final   IDataRefresher refresher ;
	
	private final   ZkClient client;
	
	/**
	 * Opened when start ends, whether or not it succeeded, so notifications arriving during start
	 * wait for the initial refresh.
	 */
	private final CountDownLatch startedSignal = new CountDownLatch(1);
	 
	

	
	public DataChangedEngine(String path,ZkClient client,IDataRefresher refresher) {
		PathUtils.validatePath(path);
		// Rejects a null client or refresher at construction; validatePath throws on a malformed
		// path.
		Preconditions.checkArgument(client != null,"ZkClient is null");
		Preconditions.checkArgument(refresher != null,"data refresher is null");
		
		this.path = path;
		this.client = client;
		this.refresher = refresher;
		
		
	}


	private final  DataChangeListener dataListener = new DataChangeListener(){

		@Override
		public void nodeChanged(String path,DataCache.NodeData newData) throws Exception {
			// A null newData is passed on to the refresher as null bytes.
			refresh(newData != null ? newData.getData() : null);
		}
		
	};
	
	
	private void refresh(byte[] data){
		try {
			// If interrupted, the flag is restored and the refresh proceeds at once.
			startedSignal.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.error("", e);
		}
		refresher.refresh(path,data,false);
	}


	public void start() {
		try {
			byte[] bytes = client.getDataAndRegisterForeverListener(path, dataListener);
			refresher.refresh(path,bytes,true);
		} finally {
			startedSignal.countDown();
		}
	}


	public void close() {
		client.removeDataListener(path, dataListener);
	}


	
	
	
	
	public static interface IDataRefresher{
		void refresh(String path,byte[] data,boolean isInit);
	}
	


}
