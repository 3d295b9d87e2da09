/*
 * Tests string and byte conversion, and which ZooKeeper events normalZkEvent accepts.
 */
package com.ai.aif.csf.zookeeper.client.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void stringsAndBytesRoundTripInUtf8() {
        // Non-ASCII text must survive the round trip, which checks the multibyte encoding.
        assertEquals("节点数据", CommonUtils.constructStrFromByte(CommonUtils.getBytesFromStr("节点数据")));
        assertNull(CommonUtils.constructStrFromByte(null));
        assertEquals("", CommonUtils.constructStrFromByte(new byte[0]));
        // Null conversion is not symmetric: null bytes give a null string, but a null string gives
        // an empty array.
        assertArrayEquals(new byte[0], CommonUtils.getBytesFromStr(null));
    }

    @Test
    public void onlyEventsOfTheWatchedPathAreNormal() {
        // Only an event whose path equals the watched path counts as normal.
        assertTrue(CommonUtils.normalZkEvent(new WatchedEvent(EventType.NodeDataChanged, KeeperState.SyncConnected, "/a"), "/a"));
        assertFalse(CommonUtils.normalZkEvent(new WatchedEvent(EventType.NodeDataChanged, KeeperState.SyncConnected, "/b"), "/a"));
        // A connection-state event with no path is not normal, even when the watched path is also
        // null.
        assertFalse(CommonUtils.normalZkEvent(new WatchedEvent(EventType.None, KeeperState.Disconnected, null), null));
        assertFalse(CommonUtils.normalZkEvent(null, "/a"));
    }
}
