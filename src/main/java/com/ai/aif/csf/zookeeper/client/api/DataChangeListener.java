/*
 * Callback that receives a watched znode path and its new cached NodeData.
 */
package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.cache.DataCache;

public interface DataChangeListener {
    public void nodeChanged(String path,DataCache.NodeData nodeData)throws Exception;
}
