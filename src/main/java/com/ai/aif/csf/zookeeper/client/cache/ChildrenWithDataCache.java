package com.ai.aif.csf.zookeeper.client.cache;

/*
 * 该类功能类似目录缓存类，但是还缓存了目录下所有子目录的数据
 * 但是当前类没有实现
 */
public class ChildrenWithDataCache {
}
