/*
 * Caches the child names of one znode and passes each new list to registered
 * ChildrenChangeListener objects. initData reads the children synchronously. refreshWithWatcher
 * reads them in the background with the inherited watcher, and its callback stores the result and
 * notifies listeners. client, path, watcher, state and LOGGER come from AbstractCache.
 */
package com.ai.aif.csf.zookeeper.client.cache;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.abs.AbstractCache;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.utils.ThreadUtils;
import org.apache.zookeeper.KeeperException;

public class ChildrenWithoutDataCache extends AbstractCache {
    /**
     * Holds the latest child list; it is null before the first read and whenever the node was
     * missing at the last read.
     */
    private final AtomicReference<List<String>> data = new AtomicReference<List<String>>(null);
    private final ListenerContainer<ChildrenChangeListener> listeners = new ListenerContainer<ChildrenChangeListener>();
    public ChildrenWithoutDataCache(CuratorFramework client,String path) {
        super(client, path);
    }

    public ListenerContainer<ChildrenChangeListener> getListenable(){
        // Throws IllegalStateException once the state is CLOSED.
        Preconditions.checkState(state.get() != AbstractCache.State.CLOSED, "Closed");
        return listeners;
    }

    public List<String> getCurrentChildren(){
        return data.get();
    }

    @Override
    protected void initData() throws Exception {
        try{
            List<String> children = client.getChildren().forPath(path);
            data.set(children);
        }catch(KeeperException.NoNodeException e){
            LOGGER.error(path);
            data.set(null);
        }
    }

    @Override
    protected void refreshWithWatcher() throws Exception {
        client.getChildren().usingWatcher(watcher).inBackground(backgroundCallback).forPath(path);
    }

    private final BackgroundCallback backgroundCallback = new BackgroundCallback() {
        @Override
        public void processResult(CuratorFramework client, CuratorEvent event) throws Exception {
            // Every successful read notifies listeners, even when the list equals the cached one;
            // other result codes leave the cache untouched.
            if(event.getResultCode()== KeeperException.Code.OK.intValue()){
                data.set(event.getChildren());
                callListeners(event.getPath(),data.get());
            }else if(event.getResultCode()==KeeperException.Code.NONODE.intValue()){
                LOGGER.info(event.getPath());
                List<String> previous = data.getAndSet(null);
                // notify only when the node had children cached before it disappeared
                if(previous!=null) {
                    // data was just set to null, so listeners receive null as the child list.
                    callListeners(event.getPath(), data.get());
                }
            }
        }
    };

    private void callListeners(final String eventPath,final List<String> newChildren){
        listeners.forEach(new Function<ChildrenChangeListener, Void>() {
            @Override
            public Void apply(ChildrenChangeListener listener) {
                // Each listener runs in its own try block, so one throwing listener does not stop
                // the rest.
                try{
                    listener.childrenChanged(eventPath,newChildren);
                }catch(Exception e){
                    // checkInterrupted re-sets the interrupt flag when the exception is an
                    // InterruptedException.
                    ThreadUtils.checkInterrupted(e);
                    LOGGER.error("Calling listener", e);
                }
                return null;
            }
        });
    }

    @Override
    protected void clear() {
        data.set(null);
        listeners.clear();
    }
}
