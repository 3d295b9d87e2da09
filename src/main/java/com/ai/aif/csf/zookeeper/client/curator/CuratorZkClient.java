/*
 * Wraps a Curator client to create, read, write and delete ZooKeeper nodes and to keep long-lived
 * child and data watches. The constructor builds the client and starts it, then waits up to the
 * connection timeout. When a Passport is given, it also adds digest authorization and a default
 * ACL. Watch registration keeps one ChildrenWithoutDataCache or DataCache per path in a concurrent
 * map, guarded by a per-path lock from StringLockers. Each path takes at most 25 listeners, and
 * removing the last one drops and closes that cache. Cached getters read from a registered cache
 * and otherwise fall back to a direct read, while an optional daemon thread periodically calls
 * refreshAndWatch on every cache.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.cache.ChildrenWithoutDataCache;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.ai.aif.csf.zookeeper.client.cache.container.StringLockers;
import com.ai.aif.csf.zookeeper.client.constants.ZkConstants.ClientConst;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorZkClient implements ZkClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(CuratorZkClient.class);

    /**
     * 每个节点最多可以注册25个自定义监听器
     */
    private static final int MAX_LISTENER_PER_PATH = 25;

    /**
     * Kept only so connectString can report it; the builder gets its own copy.
     */
    private final String connectionStr;

    /**
     * Null means no digest authorization and no ACL provider were installed; it is exposed through
     * getPassport.
     */
    private final Passport passport;

    /**
     * Used twice: as Curator's connection timeout and as the maximum wait in start.
     */
    private final int connectionTimeOut;

    /**
     * curator客户端
     */
    private final CuratorFramework client;

    /**
     * Stays null unless refreshInterval was positive, which is why close checks it.
     */
    private WatcherRefreshThread refreshThread;

    /**
     * 关于子节点监听的锁器
     */
    private final StringLockers childrenLockers = new StringLockers();
    /**
     * 子节点缓存集合
     */
    private final ConcurrentMap<String, ChildrenWithoutDataCache> childrenCaches = Maps.newConcurrentMap();

    /**
     * 关于数据节点监听的锁器
     */
    private final StringLockers dataLockers = new StringLockers();
    /**
     * 数据节点缓存集合
     */
    private final ConcurrentMap<String, DataCache> dataCaches = Maps.newConcurrentMap();

    // 默认不启动后台刷新线程（refreshInterval为-1）
    public CuratorZkClient(String connectionStr) {
        // Parses the default timeouts and retry settings from ClientConst strings. It passes -1 as
        // the refresh interval, so no refresh thread is created, and null as the passport, so
        // there is no authorization and no ACL provider.
        this(connectionStr, Integer.parseInt(ClientConst.zkTimeout_default),
                Integer.parseInt(ClientConst.zkSessionTimeout_default),
                Integer.parseInt(ClientConst.zkRetryTimes_default),
                Integer.parseInt(ClientConst.zkRetrySleepMs_default), -1, null);
    }

    /**
     * Builds the client, creates and starts the refresh thread if requested, and only then
     * connects. A malformed connection string or bad timeouts surface from Curator here, not
     * later.
     */
    public CuratorZkClient(String connectionStr, int connectionTimeOut, int sessionTimeOut, int retryTimes, int retryMs,
            int refreshInterval, Passport passportIn) {
        this.connectionStr = connectionStr;
        this.connectionTimeOut = connectionTimeOut;
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().retryPolicy(new RetryNTimes(retryTimes, retryMs))
                .connectionTimeoutMs(connectionTimeOut).sessionTimeoutMs(sessionTimeOut)
                .connectString(connectionStr).defaultData(null);
        this.passport = passportIn;
        if (passport != null) {
            // The credentials are sent as "user:password" bytes under the digest scheme, so this
            // session authenticates as that user on every connect.
            builder.authorization("digest", CommonUtils.getBytesFromStr(passport.toAuthString()));
            ACLProvider aclProvider = new ACLProvider() {
                private List<ACL> acls;

                @Override
                public List<ACL> getDefaultAcl() {
                    // Builds the ACL list once and reuses it. Every node this provider covers gets
                    // full rights for the digest identity plus read-only access for anyone.
                    if (acls == null) {
                        List<ACL> list = new ArrayList<ACL>();
                        try {
                            list.add(new ACL(ZooDefs.Perms.ALL, new Id("digest", DigestAuthenticationProvider
                                    .generateDigest(passport.toAuthString()))));
                        } catch (NoSuchAlgorithmException e) {
                            // If digest generation fails, the list keeps only the world-read
                            // entry, so the node is created without the owner's write rights.
                            LOGGER.error("zookeeper权限控制出错", e);
                        }

                        list.add(new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE));
                        acls = list;
                    }
                    return acls;
                }

                @Override
                public List<ACL> getAclForPath(String path) {
                    // Every path gets the same ACL, with no per-path variation.
                    return getDefaultAcl();
                }
            };
            builder.aclProvider(aclProvider);
        }
        client = builder.build();
        if (refreshInterval > 0) {
            refreshThread = new WatcherRefreshThread(refreshInterval);
            refreshThread.start();
        }
        start();
    }

    /**
     * Blocking connect used by the constructor. If the wait times out, it only logs, so the object
     * is still returned while disconnected and Curator keeps retrying in the background. An
     * interrupt restores the interrupt flag instead of swallowing it.
     */
    private void start() {
        client.start();
        try {
            if (!client.blockUntilConnected(connectionTimeOut, TimeUnit.MILLISECONDS)) {
                LOGGER.error("启动CuratorZkClient的过程中，等待" + connectionTimeOut + "毫秒仍未连接成功，不再等待");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("zookeeper client启动过程中线程被中断", e);
        }
    }
    /**
     * All eight create overloads funnel into create, differing only in the ephemeral flag and in
     * whether data and ACLs are passed as null.
     */
    @Override
    public String createPersistent(String path, boolean sequential) throws Exception {
        return create(path, false, sequential, null, null);
    }

    @Override
    public String createPersistent(String path, boolean sequential, byte[] data) throws Exception {
        return create(path, false, sequential, data, null);
    }

    @Override
    public String createPersistent(String path, boolean sequential, List<ACL> acls) throws Exception {
        return create(path, false, sequential, null, acls);
    }

    @Override
    public String createPersistent(String path, boolean sequential, byte[] data, List<ACL> acls) throws Exception {
        return create(path, false, sequential, data, acls);
    }

    @Override
    public String createEphemeral(String path, boolean sequential) throws Exception {
        return create(path, true, sequential, null, null);
    }

    @Override
    public String createEphemeral(String path, boolean sequential, byte[] data) throws Exception {
        return create(path, true, sequential, data, null);
    }

    @Override
    public String createEphemeral(String path, boolean sequential, List<ACL> acls) throws Exception {
        return create(path, true, sequential, null, acls);
    }

    @Override
    public String createEphemeral(String path, boolean sequential, byte[] data, List<ACL> acls) throws Exception {
        return create(path, true, sequential, data, acls);
    }

    /**
     * Packs the two flags into bits 4 and 0 and switches on the result. For example,
     * ephemeral=true and sequential=false gives 16, which is EPHEMERAL; both true gives 17, which
     * is EPHEMERAL_SEQUENTIAL. All four combinations are covered, so a mode is always found.
     */
    private CreateMode mode(boolean ephemeral, boolean sequential) {
        int b = 0;
        if (ephemeral) b |= (1 << 4);
        if (sequential) b |= (1 << 0);
        CreateMode mode = null;
        switch (b) {
            case 0:
                mode = CreateMode.PERSISTENT;
                break;
            case 1:
                mode = CreateMode.PERSISTENT_SEQUENTIAL;
                break;
            case 1 << 4:
                mode = CreateMode.EPHEMERAL;
                break;
            case 1 << 4 | 1 << 0:
                mode = CreateMode.EPHEMERAL_SEQUENTIAL;
                break;
        }
        return mode;
    }

    private String create(String path, boolean ephemeral, boolean sequential, byte[] data, List<ACL> acls)
            throws Exception {
        CreateMode mode = mode(ephemeral, sequential);
        try {
            // Missing parents are created as container nodes. A null ACL list lets Curator fall
            // back to the ACL provider from the constructor, and a null data array lets it use the
            // builder's default data. The returned path includes the sequence suffix for
            // sequential modes.
            return client.create().creatingParentContainersIfNeeded().withMode(mode).withACL(acls).forPath(path, data);
        } catch (Exception e) {
            LOGGER.error("创建节点失败：" + path);
            throw e;
        }
    }

    @Override
    public void setData(String path, byte[] data) throws Exception {
        try {
            // Uses no version check, so the write overwrites whatever is there. A missing node
            // throws after logging, and the data is logged as a decoded string.
            client.setData().forPath(path, data);
        } catch (Exception e) {
            LOGGER.error("设置节点数据失败,path=" + path + ",data="+CommonUtils.constructStrFromByte(data));
            throw e;
        }
    }

    @Override
    public void delete(String path) throws Exception {
        try {
            client.delete().forPath(path);
        } catch (Exception e) {
            LOGGER.error("删除节点失败：" + path);
            throw e;
        }
    }

    @Override
    public void deleteEvenHasChildren(String path) throws Exception {
        try {
            // Removes the whole subtree, deleting children before the node itself.
            client.delete().deletingChildrenIfNeeded().forPath(path);
        } catch (Exception e) {
            LOGGER.error("删除节点失败：" + path);
            throw e;
        }
    }

    /**
     * 如果节点不存在，返回null。
     */
    @Override
    public List<String> getChildren(String path) throws Exception {
        // A missing node is treated as a normal outcome and returns null without logging; other
        // failures are logged and rethrown.
        try {
            return client.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            LOGGER.error("获取子节点失败：" + path);
            throw e;
        }
    }

    /**
     * 如果节点不存在，返回null。
     */
    @Override
    public byte[] getData(String path) throws Exception {
        // Same contract as getChildren: null for a missing node, while other errors are logged and
        // rethrown.
        try {
            return client.getData().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            LOGGER.error("获取节点数据失败：" + path);
            throw e;
        }
    }

    @Override
    public boolean isPathExist(String path) throws Exception {
        // checkExists returns a Stat only when the node exists, so a null result means absent.
        return client.checkExists().forPath(path) != null;
    }

    /**
     * 判断父节点缓存器是否存在，不存在则新建并启动，否则直接使用；<br>
     * 然后在父节点缓存器注册listener，最后返回缓存器中当前的子节点列表。<br>
     * 每个路径的监听器数量超过上限时抛出异常。
     * 
     * 针对不同的path，做了行级别的锁
     */
    @Override
    public List<String> getChildrenAndRegisterForeverListener(String path, ChildrenChangeListener childrenListener) {
        // Locks per path rather than on the whole client, so registrations on different paths do
        // not block each other. Check, create and put happen under that lock, so each path gets a
        // single cache.
        synchronized (childrenLockers.getLocker(path)) {
            ChildrenWithoutDataCache cache = childrenCaches.get(path);
            // The first listener for a path creates and starts the cache. Later listeners reuse it
            // and are not notified of past changes.
            if (cache == null) {
                cache = new ChildrenWithoutDataCache(client, path);
                cache.start();
                childrenCaches.put(path, cache);
            }
            ListenerContainer<ChildrenChangeListener> listeners = cache.getListenable();
            int currentListenerNum = listeners.size();
            // The check runs before adding, so listeners 1 through 25 succeed and the 26th throws
            // without being added.
            if (currentListenerNum >= MAX_LISTENER_PER_PATH) {
                StringBuilder sb = new StringBuilder();
                sb.append("路径").append(path).append("当前已经注册了").append(listeners.size())
                        .append("个永久子节点监听器，超过系统上限:").append(MAX_LISTENER_PER_PATH);
                LOGGER.error(sb.toString());
                throw new RuntimeException(sb.toString());
            }
            cache.getListenable().addListener(childrenListener);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[Kestrel]路径" + path + "注册子节点监听成功");
            }
            // Returns the cache's current view, not a fresh server read.
            return cache.getCurrentChildren();
        }
    }

    /**
     * Reads without the path lock. With a registered cache it answers from memory; otherwise it
     * does a direct getChildren, which may return null for a missing node.
     */
    @Override
    public List<String> getCachedChildren(String path) throws Exception {
        ChildrenWithoutDataCache cache = childrenCaches.get(path);
        if (cache != null) {
            return cache.getCurrentChildren();
        }
        return getChildren(path);
    }

    @Override
    public void removeChildrenListener(String path, ChildrenChangeListener childrenListener) {
        // Uses the same per-path lock as registration, so a cache cannot be closed while a
        // registration for that path is adding to it.
        synchronized (childrenLockers.getLocker(path)) {
            ChildrenWithoutDataCache cache = childrenCaches.get(path);
            if (cache != null) {
                ListenerContainer<ChildrenChangeListener> container = cache.getListenable();
                container.removeListener(childrenListener);
                // When the last listener leaves, the cache is removed from the map before it is
                // closed. The next registration for this path then starts a new cache.
                if (container.size() == 0) {
                    try {
                        // This conditional remove only succeeds if the map still holds this exact
                        // cache instance.
                        boolean removeSuccess = childrenCaches.remove(path, cache);
                        if(removeSuccess){
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info("路径:" + path + "的子节点缓存已经没有监听者，从缓存管理中移除");
                            }
                            cache.close();                            
                        }else{
                            LOGGER.error("不可能的异常，这意味着代码有并发错误:[移除路径:" + path + "的子节点缓存失败]");
                        }
                    } catch (IOException e) {
                        LOGGER.error("关闭子节点缓存失败,路径:" + path, e);
                    }
                }
            }
        }
    }

    /**
     * 判断数据缓存器是否存在，不存在则新建并启动，否则直接使用；<br>
     * 然后在数据缓存器注册listener，最后返回缓存器中当前的节点数据。<br>
     * 每个路径的监听器数量超过上限时抛出异常。
     * 
     * 针对不同的path，做了行级别的锁
     */
    @Override
    public byte[] getDataAndRegisterForeverListener(String path, DataChangeListener dataListener) {
        // Same structure and listener cap as the children registration, but for one node's data.
        synchronized (dataLockers.getLocker(path)) {
            DataCache cache = dataCaches.get(path);
            if (cache == null) {
                cache = new DataCache(client, path);
                // Unlike the children cache, a start failure is logged and the cache is stored
                // anyway. The refresh thread can then retry it through refreshAndWatch.
                try {
                    cache.start();
                } catch (Exception e) {
                    LOGGER.error("数据监听缓存启动失败，等待后台线程刷新", e);
                }
                dataCaches.put(path, cache);
            }
            ListenerContainer<DataChangeListener> listeners = cache.getListenable();
            int currentListenerNum = listeners.size();
            if (currentListenerNum >= MAX_LISTENER_PER_PATH) {
                StringBuilder sb = new StringBuilder();
                sb.append("路径：").append(path).append("当前已经注册了").append(listeners.size())
                        .append("个数据监听器，超过系统上限:").append(MAX_LISTENER_PER_PATH);
                LOGGER.error(sb.toString());
                throw new RuntimeException(sb.toString());
            }
            cache.getListenable().addListener(dataListener);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[Kestrel]路径" + path + "注册数据监听成功");
            }
            // Null current data, for example when the node is missing or the cache has not loaded,
            // yields a null return.
            DataCache.NodeData currentData = cache.getCurrentData();
            return currentData != null ? currentData.getData() : null;
        }
    }

    /**
     * Without a registered cache, this falls back to getData, which returns null for a missing
     * node.
     */
    @Override
    public byte[] getCachedData(String path) throws Exception {
        DataCache cache = dataCaches.get(path);
        if (cache != null) {
            DataCache.NodeData currentData = cache.getCurrentData();
            return currentData != null ? currentData.getData() : null;
        }
        return getData(path);
    }

    @Override
    public void removeDataListener(String path, DataChangeListener dataListener) {
        // Mirror of removeChildrenListener for data caches: the last removal drops the map entry,
        // then closes the cache.
        synchronized (dataLockers.getLocker(path)) {
            DataCache cache = dataCaches.get(path);
            if (cache != null) {
                ListenerContainer<DataChangeListener> container = cache.getListenable();
                container.removeListener(dataListener);
                if (container.size() == 0) {
                    try {
                        boolean removeSuccess = dataCaches.remove(path, cache);
                        if(removeSuccess){
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info("路径:" + path + "的数据缓存已经没有监听者，从缓存管理中移除");
                            }
                            cache.close();                            
                        }else{
                            LOGGER.error("不可能的异常，这意味着代码有并发错误:[移除路径:" + path + "的数据缓存失败]");
                        }
                    } catch (IOException e) {
                        LOGGER.error("关闭数据缓存失败,路径:" + path, e);
                    }
                }
            }
        }
    }

    /**
     * Listeners are notified of Curator connection state changes such as suspension, loss and
     * reconnection.
     */
    @Override
    public void addStateListener(ConnectionStateListener stateListener) {
        client.getConnectionStateListenable().addListener(stateListener);
    }

    @Override
    public void revomveStateListener(ConnectionStateListener stateListener) {
        client.getConnectionStateListenable().removeListener(stateListener);
    }

    /**
     * Reports the current ZooKeeper connection only and does not wait.
     */
    @Override
    public boolean isConnected() {
        return client.getZookeeperClient().isConnected();
    }

    /**
     * Stops the refresh loop, empties the lock and cache maps, then closes the Curator client.
     */
    @Override
    public void close() {
        //停止刷新数据的线程（未配置刷新间隔时不存在）
        if (refreshThread != null) {
            // This only sets a flag, so the thread exits after finishing its current sleep and
            // refresh pass.
            refreshThread.close();
        }
        //-----数据缓冲区
        dataLockers.clear();
        dataCaches.clear();
        //-----子节点缓冲区
        childrenLockers.clear();
        childrenCaches.clear();
        client.close();
    }

    @Override
    public String connectString() {
        return connectionStr;
    }

    /**
     * 后台守护线程，按固定间隔（毫秒）刷新所有数据缓存器和子节点缓存器的监听
     */
    private class WatcherRefreshThread extends Thread {

        /**
         * Sleep length in milliseconds between refresh passes.
         */
        private final int interval;

        /**
         * Volatile so the change made by close on another thread is seen by the loop.
         */
        private volatile boolean close = false;

        public WatcherRefreshThread(int interval) {
            super("Zookeeper Watcher Refresh Trhead");
            this.interval = interval;
            this.setDaemon(true);
        }

        @Override
        public void run() {
            // Each pass sleeps first, so the first refresh happens one interval after
            // construction.
            while (!close) {
                try {
                    TimeUnit.MILLISECONDS.sleep(interval);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and carries on with the pass, since only the
                    // close flag ends the loop.
                    Thread.currentThread().interrupt();
                    LOGGER.error("线程中断异常", e);
                }
                // 刷新数据缓存器
                Collection<DataCache> datas = dataCaches.values();
                // Iterates live concurrent-map views, which tolerate caches being added or removed
                // meanwhile. Each cache's failure is logged separately, so one failure does not
                // stop the others.
                for (DataCache data : datas) {
                    try {
                        data.refreshAndWatch();
                    } catch (Exception e) {
                        LOGGER.error("刷新缓存" + data.getPath() + "失败");
                    }
                }
                // 刷新子节点缓存器
                Collection<ChildrenWithoutDataCache> children = childrenCaches.values();
                for (ChildrenWithoutDataCache child : children) {
                    try {
                        child.refreshAndWatch();
                    } catch (Exception e) {
                        LOGGER.error("刷新缓存" + child.getPath() + "失败");
                    }
                }
            }
        }

        /**
         * Does not interrupt the thread; the loop sees the flag on its next check.
         */
        public void close() {
            close = true;
        }
    }

    /**
     * Returns false if the timeout passes without a connection.
     */
    @Override
    public boolean blockUntilConnected(int maxWaitTime, TimeUnit units) throws InterruptedException {
        return client.blockUntilConnected(maxWaitTime, units);
    }

    @Override
    public void blockUntilConnected() throws InterruptedException {
        client.blockUntilConnected();
    }
    /**
     * Returns the passport given at construction, or null.
     */
    @Override
    public Passport getPassport() {
        return passport;
    }
}
