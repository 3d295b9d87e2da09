/*
 * Tests CuratorZkClient against the test server. It covers node creation of every kind with
 * missing parents, ACLs and sequential names, reads on missing nodes, plain and recursive deletes,
 * and writes limited to a passport user. It also checks connection-state tracking when the server
 * stops and restarts, with a cache registered while disconnected. Finally it checks that the
 * refresh thread stops when the client closes.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.zookeeper.client.ZkTestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

public class CuratorZkClientTest extends ZkTestSupport {

    @Test
    public void createsAllNodeKindsWithTheirParents() throws Exception {
        // createPersistent returns the created path, and intermediate nodes such as /create/p are
        // created as needed.
        assertEquals("/create/p/a", client.createPersistent("/create/p/a", false));
        assertEquals("d", str(client.getData(client.createPersistent("/create/p/d", false, bytes("d")))));
        // For sequential nodes ZooKeeper appends a ten-digit, zero-padded counter, for example
        // /create/p/s-0000000002.
        assertTrue(client.createPersistent("/create/p/s-", true).matches("/create/p/s-\\d{10}"));
        // READ_ACL_UNSAFE grants read only, so the setData calls below must fail with
        // NoAuthException.
        client.createPersistent("/create/p/r", false, ZooDefs.Ids.READ_ACL_UNSAFE);
        client.createPersistent("/create/p/rd", false, bytes("rd"), ZooDefs.Ids.READ_ACL_UNSAFE);
        assertEquals("rd", str(client.getData("/create/p/rd")));
        for (String readOnly : new String[] {"/create/p/r", "/create/p/rd"}) {
            try {
                client.setData(readOnly, bytes("x"));
                fail("ACL not applied to " + readOnly);
            } catch (KeeperException.NoAuthException expected) {
            }
        }

        // A second session owns the ephemeral nodes, so closing it removes them while client can
        // still count them.
        CuratorZkClient owner = new CuratorZkClient(server.getConnectString());
        try {
            owner.createEphemeral("/create/e/a", false);
            assertTrue(owner.createEphemeral("/create/e/s-", true, bytes("s")).matches("/create/e/s-\\d{10}"));
            owner.createEphemeral("/create/e/r", false, ZooDefs.Ids.OPEN_ACL_UNSAFE);
            owner.createEphemeral("/create/e/rd", true, bytes("rd"), ZooDefs.Ids.OPEN_ACL_UNSAFE);
            // The four children are a, the sequential s-node, r and the sequential rd-node.
            assertEquals(4, client.getChildren("/create/e").size());
        } finally {
            owner.close();
        }
        // After the owning session closes, its ephemeral nodes are gone.
        assertEquals(0, client.getChildren("/create/e").size());
    }

    @Test
    public void readsWritesAndDeletes() throws Exception {
        // A missing node gives null data, null children and false for existence instead of
        // throwing.
        assertNull(client.getData("/rw/missing"));
        assertNull(client.getChildren("/rw/missing"));
        assertFalse(client.isPathExist("/rw/missing"));

        client.createPersistent("/rw/n/c", false);
        client.setData("/rw/n", bytes("x"));
        assertEquals("x", str(client.getData("/rw/n")));
        assertEquals(singletonList("c"), client.getChildren("/rw/n"));
        try {
            // delete does not recurse, so a node with a child raises NotEmptyException.
            client.delete("/rw/n");
            fail("node with children deleted");
        } catch (KeeperException.NotEmptyException expected) {
        }
        client.delete("/rw/n/c");
        client.createPersistent("/rw/n/c", false);
        // deleteEvenHasChildren removes the node together with its children.
        client.deleteEvenHasChildren("/rw/n");
        assertFalse(client.isPathExist("/rw/n"));
    }

    @Test
    public void passportNodesAreWritableByTheirUserOnly() throws Exception {
        // Nodes created with a passport stay readable by the anonymous client, but only the
        // passport user can write them.
        CuratorZkClient owner = new CuratorZkClient(server.getConnectString(), 4000, 40000, 5, 1000, -1,
                new Passport("owner", "secret"));
        try {
            owner.createPersistent("/acl/n", false, bytes("v1"));
            assertEquals("v1", str(client.getData("/acl/n")));
            try {
                client.setData("/acl/n", bytes("x"));
                fail("anonymous client changed a passport node");
            } catch (KeeperException.NoAuthException expected) {
            }
            owner.setData("/acl/n", bytes("v2"));
            assertEquals("v2", str(client.getData("/acl/n")));
        } finally {
            owner.close();
        }
    }

    @Test
    public void cachesWatchOnceReconnected() throws Exception {
        assertEquals(server.getConnectString(), client.connectString());
        BlockingQueue<ConnectionState> states = new LinkedBlockingQueue<ConnectionState>();
        ConnectionStateListener stateListener = (c, state) -> states.add(state);
        client.addStateListener(stateListener);
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        client.createPersistent("/conn/n", false, bytes("v1"));

        // Stopping the server should move the client into SUSPENDED.
        server.stop();
        await(states, ConnectionState.SUSPENDED::equals);
        assertFalse(client.isConnected());
        // 断连时注册的缓存在重连后读取数据并开始监听
        assertNull(client.getDataAndRegisterForeverListener("/conn/n", dataListener(events)));
        server.restart();
        await(states, ConnectionState.RECONNECTED::equals);
        // Both forms of blockUntilConnected must return once the session is back.
        assertTrue(client.blockUntilConnected(10, TimeUnit.SECONDS));
        client.blockUntilConnected();
        assertTrue(client.isConnected());
        // The cache registered while disconnected reads v1 after reconnecting and then follows
        // later writes.
        await(events, "v1"::equals);
        client.setData("/conn/n", bytes("v2"));
        await(events, "v2"::equals);

        // The state listener is removed before close, so closing adds no states. The queue must be
        // empty because await already consumed every state up to RECONNECTED.
        client.revomveStateListener(stateListener);
        client.close();
        assertFalse(client.isConnected());
        assertTrue(states.isEmpty());
    }

    @Test
    public void refreshThreadRunsUntilClose() throws Exception {
        // With 50 as the sixth constructor argument, a thread with the name searched for below is
        // expected to be running.
        CuratorZkClient refreshing = new CuratorZkClient(server.getConnectString(), 4000, 40000, 5, 1000, 50, null);
        Thread refreshThread = null;
        // Searches all live threads by name; if several match, the last one found is used.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Zookeeper Watcher Refresh Trhead")) {
                refreshThread = thread;
            }
        }
        assertNotNull(refreshThread);
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        refreshing.getDataAndRegisterForeverListener("/refresh/n", dataListener(events));
        refreshing.setData("/refresh/n", bytes("v1"));
        await(events, "v1"::equals);
        refreshing.delete("/refresh/n");
        // Deleting the node reaches the listener as "null".
        await(events, "null"::equals);

        refreshing.close();
        // close must stop the refresh thread within five seconds.
        refreshThread.join(5000);
        assertFalse(refreshThread.isAlive());
    }
}
