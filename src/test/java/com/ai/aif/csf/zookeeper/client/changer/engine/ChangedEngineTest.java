/*
 * Tests DataChangedEngine and ChildrenChangedEngine. After start, the refresher is called with the
 * current value and isInit true, and later changes come with isInit false. After close, a separate
 * listener confirms the next change was delivered, and the refresher's queue is checked to show it
 * never got that change. Paths without a leading slash, or with a trailing slash, are refused in
 * the constructor.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ai.aif.csf.zookeeper.client.ZkTestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class ChangedEngineTest extends ZkTestSupport {

    @Test
    public void dataEngineHandsInitThenChanges() throws Exception {
        client.createPersistent("/engine/data", false, bytes("v1"));
        BlockingQueue<String> refreshed = new LinkedBlockingQueue<String>();
        DataChangedEngine engine = new DataChangedEngine("/engine/data", client,
                (path, data, isInit) -> refreshed.add(path + "=" + str(data) + "," + isInit));
        engine.start();
        // A plain poll with no wait expects the initial refresh to be queued already when start
        // returns.
        assertEquals("/engine/data=v1,true", refreshed.poll());
        client.setData("/engine/data", bytes("v2"));
        await(refreshed, "/engine/data=v2,false"::equals);

        engine.close();
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // A plain listener registered after close shows when v3 has arrived. Only then does the
        // missing refresher entry prove the closed engine ignored it.
        client.getDataAndRegisterForeverListener("/engine/data", dataListener(events));
        client.setData("/engine/data", bytes("v3"));
        await(events, "v3"::equals);
        assertFalse(refreshed.contains("/engine/data=v3,false"));
    }

    @Test
    public void childrenEngineHandsInitThenChanges() throws Exception {
        client.createPersistent("/engine/kids/a", false);
        BlockingQueue<String> refreshed = new LinkedBlockingQueue<String>();
        ChildrenChangedEngine engine = new ChildrenChangedEngine("/engine/kids", client,
                (path, children, isInit) -> refreshed.add(path + "=" + children.size() + "," + isInit));
        engine.start();
        // At start the node has one child, "a", so the initial refresh reports a size of 1.
        assertEquals("/engine/kids=1,true", refreshed.poll());
        client.createPersistent("/engine/kids/b", false);
        await(refreshed, "/engine/kids=2,false"::equals);

        engine.close();
        BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
        client.getChildrenAndRegisterForeverListener("/engine/kids", (path, children) -> events.add(children.size()));
        client.createPersistent("/engine/kids/c", false);
        // Once the plain listener sees three children, the change to c has been delivered. The
        // closed engine must not have reported it.
        await(events, Integer.valueOf(3)::equals);
        assertFalse(refreshed.contains("/engine/kids=3,false"));
    }

    @Test
    public void invalidPathsAreRefused() {
        try {
            // A path without a leading slash is refused.
            new DataChangedEngine("engine/data", client, (path, data, isInit) -> { });
            fail("invalid data path accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A path with a trailing slash is refused.
            new ChildrenChangedEngine("/engine/kids/", client, (path, children, isInit) -> { });
            fail("invalid children path accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
