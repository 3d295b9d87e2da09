/*
 * Command-line demo. It takes a shared client for the connection string in args[0] from
 * ZkClientHolder and starts a data engine and a children engine that print each refresh. For each
 * further argument it writes the argument as node data and creates an ephemeral child with the
 * same name. It then deletes the first child and prints the cached data and children. Finally it
 * closes both engines, removes the whole example tree and closes the client.
 */
package com.ai.aif.csf.zookeeper.client.example;

import com.ai.aif.csf.zookeeper.client.changer.engine.ChildrenChangedEngine;
import com.ai.aif.csf.zookeeper.client.changer.engine.DataChangedEngine;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.util.List;

/**
 * 示例：ZkClientExample 连接字符串 值1 值2 ...
 * 监听一个数据节点和一个目录节点，逐个写入值并创建同名临时子节点，删除第一个子节点后打印缓存内容
 */
public class ZkClientExample {
    private static final String ROOT = "/zk-client-example";
    private static final String DATA_PATH = ROOT + "/data";
    private static final String CHILDREN_PATH = ROOT + "/children";

    public static void main(String[] args) throws Exception {
        // args[0] must be given; without it the array access throws.
        CuratorZkClient client = ZkClientHolder.getInstance(args[0]);
        DataChangedEngine dataEngine = new DataChangedEngine(DATA_PATH, client, new DataChangedEngine.IDataRefresher() {
            @Override
            public void refresh(String path, byte[] data, boolean isInit) {
                System.out.println("data     " + path + " = " + CommonUtils.constructStrFromByte(data) + " (isInit=" + isInit + ")");
            }
        });
        ChildrenChangedEngine childrenEngine = new ChildrenChangedEngine(CHILDREN_PATH, client,
                new ChildrenChangedEngine.IChildrenRefresher() {
                    @Override
                    public void refresh(String path, List<String> children, boolean isInit) {
                        System.out.println("children " + path + " = " + children + " (isInit=" + isInit + ")");
                    }
                });
        dataEngine.start();
        childrenEngine.start();

        // Starts at 1 because args[0] is the connection string. A repeated value would target a
        // child that already exists.
        for (int i = 1; i < args.length; i++) {
            client.setData(DATA_PATH, CommonUtils.getBytesFromStr(args[i]));
            client.createEphemeral(CHILDREN_PATH + "/" + args[i], false);
            Thread.sleep(500); // 让ZooKeeper送达通知
        }
        // This runs only if at least one value was given; args[1] names the first child created.
        if (args.length > 1) {
            client.delete(CHILDREN_PATH + "/" + args[1]);
            Thread.sleep(500);
        }
        System.out.println("cached data     = " + CommonUtils.constructStrFromByte(client.getCachedData(DATA_PATH)));
        System.out.println("cached children = " + client.getCachedChildren(CHILDREN_PATH));

        // The engines are closed first, then deleteEvenHasChildren clears the data node, the
        // children and the root in one call.
        dataEngine.close();
        childrenEngine.close();
        client.deleteEvenHasChildren(ROOT);
        client.close();
    }
}
