/*
 * Checks that ZkClientHolder gives out one connected client per ensemble. The same hosts in
 * another order, or with spaces, return the same instance. An empty string is refused, and so is
 * asking for a held ensemble with a different passport. A chroot suffix gives a client whose paths
 * lie under that node.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

public class ZkClientHolderTest {

    @Test
    public void oneClientPerEnsembleWhateverTheHostOrder() throws Exception {
        try (TestingServer server = new TestingServer()) {
            int port = server.getPort();
            CuratorZkClient client = ZkClientHolder.getInstance("127.0.0.1:" + port + ",localhost:" + port);
            try {
                assertTrue(client.isConnected());
                // The host order is swapped and a space is added, yet the same instance must come
                // back.
                assertSame(client, ZkClientHolder.getInstance("localhost:" + port + ", 127.0.0.1:" + port));
                try {
                    ZkClientHolder.getInstance("");
                    fail("empty connection string accepted");
                } catch (RuntimeException expected) {
                }
                try {
                    ZkClientHolder.getInstance("localhost:" + port + ",127.0.0.1:" + port, new Passport("user", "pwd"));
                    fail("held ensemble given out with another passport");
                } catch (RuntimeException expected) {
                }
                // The chroot node is created before the chrooted client is requested.
                client.createPersistent("/chroot", false);
                CuratorZkClient chrooted = ZkClientHolder.getInstance("localhost:" + port + ",127.0.0.1:" + port + "/chroot");
                try {
                    chrooted.createPersistent("/n", false);
                    // /n through the chrooted client is /chroot/n for the plain client.
                    assertTrue(client.isPathExist("/chroot/n"));
                } finally {
                    chrooted.close();
                }
            } finally {
                client.close();
            }
        }
    }
}
