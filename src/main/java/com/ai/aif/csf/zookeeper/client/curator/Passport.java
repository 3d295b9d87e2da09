/*
 * Holds a ZooKeeper digest user name and password and renders them for authentication or logging.
 */
package com.ai.aif.csf.zookeeper.client.curator;

public class Passport{
    public String userName;
    public String password;
    public Passport(String userName, String password) {
        super();
        this.userName = userName;
        this.password = password;
    }
    public String toAuthString(){
        return userName + ":" + password;
    }
    @Override
    public String toString() {
        // Masks the password so that logged instances do not show it.
        return "Passport [userName=" + userName + ", password=******]";
    }
}
