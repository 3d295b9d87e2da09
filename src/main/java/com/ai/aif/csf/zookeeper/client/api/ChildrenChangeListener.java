/*
 * Callback that receives a watched znode path and its new list of child names.
 */
package com.ai.aif.csf.zookeeper.client.api;

import java.util.List;

public interface ChildrenChangeListener {
    public void childrenChanged(String path,List<String> children)throws Exception;
}
