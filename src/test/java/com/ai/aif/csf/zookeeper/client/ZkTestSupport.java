/*
 * Base class for tests that run against a real in-process ZooKeeper. One TestingServer is started
 * before each test class and closed after it, and each test gets a fresh CuratorZkClient that
 * connects before the test and closes after it. Subclasses share the static server and the
 * per-test client field. The helpers convert between strings and bytes through CommonUtils, build
 * data listeners that feed a queue, and wait on such a queue for an expected event.
 */
package com.ai.aif.csf.zookeeper.client;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * 测试基类：每个测试类一个进程内的真实ZooKeeper服务（TestingServer，回环地址），每个测试一个客户端
 */
public abstract class ZkTestSupport {
    /**
     * Longest time await waits for a matching event; the failure message also reports it.
     */
    private static final long WAIT_MS = 10000;

    protected static TestingServer server;

    protected CuratorZkClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void connect() {
        client = new CuratorZkClient(server.getConnectString());
    }

    @After
    public void disconnect() {
        client.close();
    }

    protected static byte[] bytes(String str) {
        return CommonUtils.getBytesFromStr(str);
    }

    protected static String str(byte[] data) {
        return CommonUtils.constructStrFromByte(data);
    }

    /** 把每次数据变化（节点删除时为"null"）放入队列的监听器 */
    protected static DataChangeListener dataListener(final BlockingQueue<String> events) {
        // When the node is deleted the data object is null, so String.valueOf turns it into the
        // text "null". Tests can then await "null" like any other value.
        return (path, data) -> events.add(String.valueOf(data == null ? null : str(data.getData())));
    }

    /** 等待队列中出现满足条件的事件，最多等待10秒 */
    protected static <T> T await(BlockingQueue<T> events, Predicate<T> expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The time left is worked out again on each pass, so the total wait stays near WAIT_MS.
        // For example, if a poll returns a non-matching event after 3000 ms, the next poll waits
        // about 7000 ms. Events that do not match are taken off the queue and dropped.
        for (long left = WAIT_MS; left > 0; left = deadline - System.currentTimeMillis()) {
            T event = events.poll(left, TimeUnit.MILLISECONDS);
            if (event != null && expected.test(event)) {
                return event;
            }
        }
        throw new AssertionError("no expected event within " + WAIT_MS + "ms");
    }
}
