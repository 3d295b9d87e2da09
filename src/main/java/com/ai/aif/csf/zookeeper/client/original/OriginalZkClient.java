/*
 * Implements the ZkClient interface without contacting ZooKeeper. Every method that returns an
 * object gives back null, the boolean queries give false, and every void method returns at once
 * with no effect. Nothing is stored, so call order does not matter and a listener passed in is
 * never notified.
 */
package com.ai.aif.csf.zookeeper.client.original;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.data.ACL;

public class OriginalZkClient implements ZkClient {

	@Override
	public String createPersistent(String fullPath, boolean sequential) throws Exception {
		// Callers get null instead of a created path, so code using the result must cope with
		// null.
		return null;
	}

	@Override
	public String createEphemeral(String fullPath, boolean sequential) throws Exception {
		return null;
	}

	@Override
	public void setData(String fullPath, byte[] datas) throws Exception {
	}

	@Override
	public void delete(String fullPath) {
	}

	@Override
	public void deleteEvenHasChildren(String fullPath) {
	}

	@Override
	public List<String> getChildren(String fullPath) throws Exception {
		return null;
	}

	@Override
	public List<String> getChildrenAndRegisterForeverListener(String fullPath, ChildrenChangeListener childrenListener) {
		// No listener reference is kept, so childrenListener is never called.
		return null;
	}

	@Override
	public void removeChildrenListener(String fullPath, ChildrenChangeListener childrenListener) {
	}

	@Override
	public byte[] getData(String fullPath) throws Exception {
		return null;
	}

	@Override
	public byte[] getDataAndRegisterForeverListener(String fullPath, DataChangeListener dataListener) {
		return null;
	}

	@Override
	public void removeDataListener(String fullPath, DataChangeListener dataListener) {
	}

	@Override
	public boolean isPathExist(String fullPath) throws Exception {
		// Every path is reported as absent.
		return false;
	}

	@Override
	public void addStateListener(ConnectionStateListener stateListener) {
	}

	@Override
	public void revomveStateListener(ConnectionStateListener stateListener) {
	}

	@Override
	public boolean isConnected() {
		// Reports disconnected regardless of any earlier call.
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public String connectString() {
		return null;
	}

	@Override
	public boolean blockUntilConnected(int maxWaitTime, TimeUnit units) throws InterruptedException {
		// Returns false at once without waiting, which a caller reads as not connected within
		// maxWaitTime.
		return false;
	}

	@Override
	public void blockUntilConnected() throws InterruptedException {
	}

	@Override
	public String createEphemeral(String fullPath, boolean sequential, List<ACL> acls) throws Exception {
		return null;
	}

	@Override
	public String createPersistent(String fullPath, boolean sequential, List<ACL> acls) throws Exception {
		return null;
	}

	@Override
	public String createPersistent(String fullPath, boolean sequential, byte[] datas) throws Exception {
		return null;
	}

	@Override
	public String createPersistent(String fullPath, boolean sequential, byte[] datas, List<ACL> acls)
			throws Exception {
		return null;
	}

	@Override
	public String createEphemeral(String fullPath, boolean sequential, byte[] datas) throws Exception {
		return null;
	}

	@Override
	public String createEphemeral(String fullPath, boolean sequential, byte[] datas, List<ACL> acls)
			throws Exception {
		return null;
	}

	@Override
	public byte[] getCachedData(String fullPath) throws Exception {
		// Cached reads return null, not an empty array or list.
		return null;
	}

	@Override
	public List<String> getCachedChildren(String fullPath) throws Exception {
		return null;
	}

	@Override
	public Passport getPassport() {
		return null;
	}
}
