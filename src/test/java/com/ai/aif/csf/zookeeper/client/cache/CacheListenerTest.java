/*
 * Tests the client's per-path caches that back forever listeners. Data and children listeners get
 * each change, and the cached value follows the node. A removed listener stops getting events, and
 * a path refuses more than 25 listeners. Listeners push into queues, and the tests wait on those
 * queues with the base class's await.
 */
package com.ai.aif.csf.zookeeper.client.cache;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.zookeeper.client.ZkTestSupport;
import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class CacheListenerTest extends ZkTestSupport {

    /**
     * Sorts a copy so the listener's own list is left as it is. Sorting makes the checks
     * independent of the order in which ZooKeeper returns children.
     */
    private static List<String> sorted(List<String> children) {
        List<String> copy = new ArrayList<String>(children);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void dataListenerFollowsChangesAndDeletion() throws Exception {
        client.createPersistent("/data/n", false, bytes("v1"));
        BlockingQueue<String> removedEvents = new LinkedBlockingQueue<String>();
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        DataChangeListener removed = dataListener(removedEvents);
        DataChangeListener kept = dataListener(events);
        // Two listeners are registered on the same path, and the first registration returns the
        // node's current value.
        assertEquals("v1", str(client.getDataAndRegisterForeverListener("/data/n", removed)));
        client.getDataAndRegisterForeverListener("/data/n", kept);

        client.setData("/data/n", bytes("v2"));
        await(events, "v2"::equals);
        assertEquals("v2", str(client.getCachedData("/data/n")));
        // Waiting until the listener that will be removed has also seen v2 keeps that event out of
        // the isEmpty check at the end. That check is only about events after the removal.
        await(removedEvents, "v2"::equals);
        client.removeDataListener("/data/n", removed);
        client.delete("/data/n");
        // The deletion reaches only the listener that is still registered, and the cached data
        // becomes null.
        await(events, "null"::equals);
        assertNull(client.getCachedData("/data/n"));
        assertTrue(removedEvents.isEmpty());

        // 最后一个监听器移除后缓存关闭，再次注册时新建缓存
        client.removeDataListener("/data/n", kept);
        client.createPersistent("/data/n", false, bytes("v3"));
        // Registering again returns v3, the node's current data, not the earlier null cache state.
        assertEquals("v3", str(client.getDataAndRegisterForeverListener("/data/n", kept)));
    }

    @Test
    public void childrenListenerFollowsChanges() throws Exception {
        client.createPersistent("/kids/a", false);
        BlockingQueue<List<String>> events = new LinkedBlockingQueue<List<String>>();
        ChildrenChangeListener listener = (path, children) -> events.add(sorted(children));
        // Registration returns the children present at that moment, here only "a".
        assertEquals(asList("a"), client.getChildrenAndRegisterForeverListener("/kids", listener));

        client.createEphemeral("/kids/b", false);
        await(events, asList("a", "b")::equals);
        assertEquals(asList("a", "b"), sorted(client.getCachedChildren("/kids")));

        client.removeChildrenListener("/kids", listener);
        client.delete("/kids/a");
        // There is no await here. The check expects getCachedChildren to reflect the deletion as
        // soon as delete returns, after the last listener has been removed.
        assertEquals(asList("b"), client.getCachedChildren("/kids"));
    }

    @Test
    public void atMost25ListenersAPath() throws Exception {
        // Registers 25 data and 25 children listeners, which brings each path exactly to the
        // limit.
        for (int i = 0; i < 25; i++) {
            BlockingQueue<String> events = new LinkedBlockingQueue<String>();
            client.getDataAndRegisterForeverListener("/limit/data", dataListener(events));
            client.getChildrenAndRegisterForeverListener("/limit/children", (path, children) -> events.add(path));
        }
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // A 26th listener of either kind must be rejected with a RuntimeException.
        try {
            client.getDataAndRegisterForeverListener("/limit/data", dataListener(events));
            fail("26th data listener accepted");
        } catch (RuntimeException expected) {
        }
        try {
            client.getChildrenAndRegisterForeverListener("/limit/children", (path, children) -> events.add(path));
            fail("26th children listener accepted");
        } catch (RuntimeException expected) {
        }
    }
}
