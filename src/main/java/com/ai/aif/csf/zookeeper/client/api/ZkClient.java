/*
 * Declares a ZooKeeper client facade built on Curator types. It covers creating persistent or
 * ephemeral nodes, with a sequential flag and optional data bytes and ACLs, plus reads, deletes,
 * existence checks, connection-state listeners and blocking waits for a connection. Child and data
 * reads come in three forms: plain calls that throw checked exceptions, calls that also take a
 * ChildrenChangeListener or DataChangeListener, and getCached variants.
 */
package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.data.ACL;

public interface ZkClient {
    /**
     * Each create method returns a String; the overloads below add initial data bytes, an ACL
     * list, or both.
     */
    public String createPersistent(String path,boolean sequential)throws Exception;
    public String createEphemeral(String path,boolean sequential)throws Exception;
    public void setData(String path,byte[] bytes)throws Exception;
    public void delete(String path)throws Exception;
    public void deleteEvenHasChildren(String path)throws Exception;
    public List<String> getChildren(String path)throws Exception;
    /**
     * Unlike getChildren, this declares no checked exception; the listener is removed through
     * removeChildrenListener with the same path and listener.
     */
    public List<String> getChildrenAndRegisterForeverListener(String path, ChildrenChangeListener listener);
    public void removeChildrenListener(String path, ChildrenChangeListener listener);
    public byte[] getData(String path)throws Exception;
    public byte[] getDataAndRegisterForeverListener(String path, DataChangeListener listener);
    public void removeDataListener(String path, DataChangeListener listener);
    public boolean isPathExist(String path)throws Exception;
    public void addStateListener(ConnectionStateListener listener);
    public void revomveStateListener(ConnectionStateListener listener);
    public boolean isConnected();
    public void close();
    public String connectString();
   /**
    * The timed wait returns a boolean, while the untimed overload below returns nothing; both may
    * throw InterruptedException.
    */
   public boolean blockUntilConnected(final int maxWaitTime, final TimeUnit units) throws InterruptedException ;
   public void blockUntilConnected() throws InterruptedException;
    public String createEphemeral(String path,boolean sequential,List<ACL> acls)throws Exception;
    public String createPersistent(String path,boolean sequential,List<ACL> acls)throws Exception;
    public String createPersistent(String path,boolean sequential,byte [] data )throws Exception;
    public String createPersistent(String path,boolean sequential,byte [] data,List<ACL> acls )throws Exception;
    public String createEphemeral(String path,boolean sequential,byte[] data)throws Exception;
    public String createEphemeral(String path,boolean sequential,byte[] data,List<ACL> acls)throws Exception;
    public byte[] getCachedData(String path)throws Exception;
    public List<String> getCachedChildren(String path)throws Exception;
    public Passport getPassport();
    }
