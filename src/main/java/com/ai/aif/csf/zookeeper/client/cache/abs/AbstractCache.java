/*
 * Keeps a cache of one ZooKeeper path up to date through a Curator client, leaving the loading and
 * re-watching to subclasses through initData, refreshWithWatcher and clear. start moves the state
 * from LATENT to STARTED, registers the connection listener, reads whether the client is connected
 * and, if it is, ensures the node exists, loads the data and refreshes with a watch. The state,
 * the isConnected flag and the startedSignal latch are shared by start, the listener, the watcher
 * and close. refreshAndWatch acts only while STARTED and connected, so callbacks after close or
 * during a disconnection do nothing.
 */
package com.ai.aif.csf.zookeeper.client.cache.abs;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.PathUtils;
import org.apache.curator.utils.ThreadUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCache implements Closeable{
	
	abstract protected void initData() throws Exception;

	abstract protected void refreshWithWatcher() throws Exception;

	abstract protected void clear();
	
	
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    
    protected enum State
    {
        LATENT,
        STARTED,
        CLOSED
    }
    
    
    /**
     * Moves LATENT to STARTED in start and STARTED to CLOSED in close, each by compareAndSet, so
     * each transition happens at most once.
     */
    protected final AtomicReference<State> state = new AtomicReference<State>(State.LATENT);
    protected  final CuratorFramework client;
    protected  final String path;
    protected final AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Opened by start only after isConnected has been set from the client, so a listener callback
     * cannot act before that initial value is in place.
     */
    private final CountDownLatch startedSignal = new CountDownLatch(1);
    
 

	protected AbstractCache(CuratorFramework client, String path) {
		this.client = client;
		this.path = PathUtils.validatePath(path);
	}


	 protected   ConnectionStateListener connectionStateListener = new ConnectionStateListener(){
	        @Override
	        public void stateChanged(CuratorFramework client, ConnectionState newState)
	        {
	        	try {
					// The listener is added just before countDown in start, so this wait only
					// spans that short window.
					startedSignal.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					LOGGER.error("",e);
				}
	            if ( (newState == ConnectionState.CONNECTED) || (newState == ConnectionState.RECONNECTED) )
	            {
	                // Refreshes only on a false-to-true change: a CONNECTED after start already
	                // found the client connected does nothing, while RECONNECTED after a SUSPENDED
	                // refreshes once.
	                if ( isConnected.compareAndSet(false, true) )
	                {
	                    try
	                    {
	                        refreshAndWatch();
	                    }
	                    catch ( Exception e )
	                    {
	                            ThreadUtils.checkInterrupted(e);
	                        LOGGER.error("",e);
	                    }
	                }
	            }
	            else
	            {
	            	// Any other state clears the flag, so refreshAndWatch skips all work until the
	            	// next CONNECTED or RECONNECTED.
	            	isConnected.set(false);
	            }
	        }

			 
	    };
	    
    
    
	    /**
	     * ZooKeeper watches fire only once, so each event calls refreshAndWatch, which calls
	     * refreshWithWatcher again.
	     */
	    protected   Watcher watcher = new Watcher(){
	        @Override
	        public void process(WatchedEvent event)
	        {
	            if (LOGGER.isDebugEnabled()) {
	            	LOGGER.debug(path+event);
				}
	            try
	            {
	                refreshAndWatch();
	            }
	            catch ( Exception e )
	            {
	                    // Restores the interrupt flag if the cause was an interruption; the error
	                    // is logged rather than thrown back to the event thread.
	                    ThreadUtils.checkInterrupted(e);
	                LOGGER.error(""+event,e);
	            }
	        }

			
	    };

    public void start(){
        // Throws IllegalStateException on a second start or a start after close.
        Preconditions.checkState(state.compareAndSet(State.LATENT, State.STARTED), "");

        client.getConnectionStateListenable().addListener(connectionStateListener);
        //避免刚要初始化，会抛出 程序与ZK未连接 异常
        isConnected.set(client.getZookeeperClient().isConnected());
        startedSignal.countDown();
        try {
        	// If the client is not yet connected, nothing is loaded here; the first CONNECTED
        	// event then calls only refreshAndWatch, not initData.
        	if (isConnected.get()) {
        		makesurePathExist();
        		initData();
        		refreshAndWatch();
			}
		} catch (Throwable t) {
			// Failures are only logged, and the cache stays STARTED.
			LOGGER.error("",t);
		}
    }
    
    /**
     * Creates the node as persistent, with any missing parents as containers; errors are logged
     * and do not stop the initial load.
     */
    private void makesurePathExist(){
    	try {
			if(client.checkExists().forPath(path) == null){
			    client.create().creatingParentContainersIfNeeded()
			    .withMode(CreateMode.PERSISTENT).forPath(path);
			}
		} catch (Exception e) {
			LOGGER.error(path,e);
		}
    }
    
    
    @Override
    public void close() throws IOException
    {
        // Closing a cache that was never started, or closing it twice, does nothing.
        if ( state.compareAndSet(State.STARTED, State.CLOSED) )
        {
            clear();
            
            client.clearWatcherReferences(watcher);
            client.getConnectionStateListenable().removeListener(connectionStateListener);
            connectionStateListener = null;
            watcher = null;
        }
    }
    
    
    public void refreshAndWatch() throws Exception{
        if ( (state.get() == State.STARTED) && isConnected.get() )
        {
        	refreshWithWatcher();
        }
    }
    
    public String getPath(){
    	return path;
    }


}
