/*
 * Passes the child list of a ZooKeeper path to an IChildrenRefresher. start reads the children
 * while registering a lasting listener through ZkClient and hands them over with isInit true.
 * Change notifications call refresh, which waits on the latch and then passes the new list with
 * isInit false. close removes the listener.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.common.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChildrenChangedEngine {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(ChildrenChangedEngine.class);
	
	private final String path;
	
	private final   IChildrenRefresher refresher ;
	
	private final   ZkClient client;
	/**
	 * Holds back change refreshes until start has finished its initial refresh, so isInit true
	 * always comes first.
	 */
	private final CountDownLatch startedSignal = new CountDownLatch(1);
	 
	

	
	public ChildrenChangedEngine(String path,ZkClient client,IChildrenRefresher refresher) {
		PathUtils.validatePath(path);
		// Rejects a null client or refresher at construction; validatePath throws on a malformed
		// path.
		Preconditions.checkArgument(client != null,"ZkClient is null");
		Preconditions.checkArgument(refresher != null,"children refresher is null");
		
		this.path = path;
		this.client = client;
		this.refresher = refresher;
		
		
	}


	private ChildrenChangeListener childrenListener = new ChildrenChangeListener(){

		@Override
		public void childrenChanged(String path,List<String> newChildrenList) throws Exception {
			refresh(newChildrenList);
		}
		
	};
	
	
	
	private void refresh(List<String> newChildrenList){
		try {
			// If interrupted, the flag is restored and the refresh goes ahead without waiting.
			startedSignal.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.error("", e);
		}
		refresher.refresh(path,newChildrenList,false);
	}


	public void start() {
		try {
			List<String> children = client.getChildrenAndRegisterForeverListener(path, childrenListener);
			refresher.refresh(path,children,true);
		} finally {
			// Released in finally, so a failed initial read or refresh still lets later change
			// notifications through instead of blocking them forever.
			startedSignal.countDown();
		}
	}


	public void close() {
		client.removeChildrenListener(path, childrenListener);
	}


	
	
	
	
	public static interface IChildrenRefresher{
		void refresh(String path,List<String> children,boolean isInit);
	}
	


}
