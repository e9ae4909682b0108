/*
 * Describes one pending change to a friend or a group. It uses int codes for the kind of target
 * and the action, plus the names and ids needed to apply the change once the reply comes back.
 */
package com.calnolia.zzchatroom.bean;

/**
 * A friend/group operation sent to the server, kept until its reply arrives.
 * type: FriendActivity.GROUP_TYPE or FRIEND_TYPE; operateType: FriendActivity.GROUP_ADD, FRIEND_DELETE ...
 */
public class OperateObject {
    /**
     * Not Serializable, unlike most beans here, so it cannot go into a Bundle as it is.
     */
    private int type;
    private String name;
    private String sid;
    private int operateType;
    private String uid;
    private String oldGroup;
    private String newGroup;

    /**
     * Leaves uid, oldGroup and newGroup null.
     */
    public OperateObject(int type, String name, String sid, int operateType) {
        this.type = type;
        this.name = name;
        this.sid = sid;
        this.operateType = operateType;
    }

    /**
     * Chains to the four-argument constructor and then sets uid; oldGroup and newGroup can be set
     * only through their setters.
     */
    public OperateObject(int type, String name, String sid, int operateType, String uid) {
        this(type, name, sid, operateType);
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOldGroup() {
        return oldGroup;
    }

    public void setOldGroup(String oldGroup) {
        this.oldGroup = oldGroup;
    }

    public String getNewGroup() {
        return newGroup;
    }

    public void setNewGroup(String newGroup) {
        this.newGroup = newGroup;
    }
}
