/*
 * Caches one znode's data and Stat as a NodeData and notifies registered DataChangeListener
 * objects when the cached value changes. initData reads synchronously. refreshWithWatcher starts
 * an asynchronous chain: a background exists check with the inherited watcher, then, if the node
 * exists, a background getData with the same watcher, whose result reaches setNewData. A missing
 * node is stored as null. Change is judged by NodeData.equals, which compares path and bytes only.
 */
package com.ai.aif.csf.zookeeper.client.cache;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.abs.AbstractCache;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.utils.PathUtils;
import org.apache.curator.utils.ThreadUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * 数据项在client端的缓存结构，与znode的节点一一对应
 */
public class DataCache extends AbstractCache {
    /**
     * Null before the first read and whenever the node was missing at the last check.
     */
    private final AtomicReference<NodeData>  data = new AtomicReference<NodeData>(null);
    private final ListenerContainer<DataChangeListener> listeners = new ListenerContainer<DataChangeListener>();

    public DataCache(CuratorFramework client, String path) {
        super(client, path);
    }
    public NodeData getCurrentData(){
        return data.get();
    }

    @Override
    protected void initData() throws Exception {
        // creatingParentContainersIfNeeded lets Curator create missing parents of path as
        // container nodes.
        client.checkExists().creatingParentContainersIfNeeded().forPath(path);
        try{
            Stat stat = new Stat();
            byte[] bytes = client.getData().storingStatIn(stat).forPath(path);
            data.set(new NodeData(path,stat,bytes));
        }catch(KeeperException.NoNodeException e){
            // A node that is absent when read leaves the cache empty instead of throwing.
            data.set(null);
        }
    }

    @Override
    protected void clear() {
        data.set(null);
        listeners.clear();
    }

    public ListenerContainer<DataChangeListener> getListenable(){
        // Throws IllegalStateException once the state is CLOSED.
        Preconditions.checkState(state.get() != State.CLOSED, "Closed");
        return listeners;
    }

    @Override
    protected void refreshWithWatcher() throws Exception {
        client.checkExists().creatingParentContainersIfNeeded().
                usingWatcher(watcher).inBackground(backgroundCallback).
                forPath(path);
    }

    private final BackgroundCallback backgroundCallback = new BackgroundCallback() {
        @Override
        public void processResult(CuratorFramework client, CuratorEvent event) throws Exception {
            processBackgroundResult(event);
        }
    };

    private void processBackgroundResult(CuratorEvent event) throws Exception {
        // Only GET_DATA and EXISTS results are handled; result codes not tested below leave the
        // cached value as it is.
        switch(event.getType()){
            case GET_DATA:
                if(event.getResultCode()== KeeperException.Code.OK.intValue()){
                    // Wrapping the fresh bytes and Stat in NodeData lets setNewData compare them
                    // with the cached value.
                    NodeData nodeData = new NodeData(path,event.getStat(),event.getData());
                    setNewData(nodeData);
                }
                break;

            case EXISTS:
                if(event.getResultCode()==KeeperException.Code.NONODE.intValue()){
                    LOGGER.info(event.getPath());
                    // A vanished node becomes null, which notifies listeners only if a value was
                    // cached before.
                    setNewData(null);
                }else if(event.getResultCode()==KeeperException.Code.OK.intValue()){
                    // node exists: fetch its data, again with the watcher set
                    client.getData().usingWatcher(watcher).inBackground(backgroundCallback).forPath(path);
                }
                break;

            default:
                break;
        }
    }

    private void setNewData(NodeData newData) throws InterruptedException {
        NodeData previousData = data.getAndSet(newData);
        // Example: cached bytes {1,2} at version 3 are rewritten as {1,2} at version 4. equals
        // ignores Stat, so no listener runs. Replacing null with null is also silent.
        if(!Objects.equal(previousData,newData)){
            if(LOGGER.isDebugEnabled())LOGGER.debug(path+"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

            listeners.forEach(new Function<DataChangeListener, Void>() {
                @Override
                public Void apply(DataChangeListener listener) {
                    try{
                        // Listeners read data.get() when they are called, which is the value just
                        // set unless another update has run since.
                        listener.nodeChanged(path,data.get());
                    }catch(Exception e){
                        ThreadUtils.checkInterrupted(e);
                        LOGGER.error("Calling listener", e);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Holds a path, Stat and bytes by reference: the constructor stores the array and Stat as
     * passed, and getData returns that same array.
     */
    public static class NodeData implements Comparable<NodeData>{
        private final String path;
        private final Stat stat;
        private final byte[] data;

        public NodeData(String path,Stat stat,byte[] data){
            // validatePath throws IllegalArgumentException for a malformed path, so every NodeData
            // carries a valid path.
            this.path = PathUtils.validatePath(path);
            this.stat = stat;
            this.data = data;
        }
        @Override
        public int compareTo(NodeData rhs) {
            if(this==rhs)return 0;

            // Returns -1 for null or another class; otherwise ordering is by path alone, ignoring
            // bytes and Stat.
            if(rhs==null||getClass()!=rhs.getClass()){
                return -1;
            }
            return path.compareTo(rhs.path);
        }

        @Override
        public boolean equals(Object o) {
            if(this==o)return true;
            if(o==null||getClass()!=o.getClass())return false;
            NodeData nodeData = (NodeData)o;
            if(path!=null?!path.equals(nodeData.path):nodeData.path!=null)return false;
            if(!Arrays.equals(data,nodeData.data))return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from path and bytes, the same fields equals uses, so equal nodes hash alike.
            int result = path!=null?path.hashCode():0;
            result= 31*result+Arrays.hashCode(data);
            return result;
        }

        public String getPath() {
            return path;
        }

        public Stat getStat() {
            return stat;
        }

        public byte[] getData() {
            return data;
        }
        @Override
        public String toString() {
            return "NodeData{" +
                    "path='" + path + '\'' +
                    ", stat=" + stat +
                    ", data=" + Arrays.toString(data) +
                    '}';
        }
    }
}
