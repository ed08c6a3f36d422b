/*
 * A serializable group model. The id, creator and creation time are fixed; the name, both flags
 * and the member list can change. A new group is announced, not dissolved, and has no members.
 */
package com.solronix.business.im.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat group: its id, name, creator and creation time, its members, whether its new messages
 * are announced (noti_flag) and whether it was dissolved.
 */
public class GroupItem implements Serializable {

    private String groupId;
    private String name;
    private String creator;
    private long createTime;
    /**
     * Starts true, so a new group's messages are announced until this is turned off.
     */
    private boolean noti_flag = true;
    /**
     * Starts false, so a group counts as active until it is marked dissolved.
     */
    private boolean group_dissolve;
    /**
     * Starts as an empty list. The getter returns this same list, so adding to it changes the
     * group directly.
     */
    private List<GroupMember> groupMembers = new ArrayList<>();

    public GroupItem(String groupId, String name, String creator, long createTime) {
        this.groupId = groupId;
        this.name = name;
        this.creator = creator;
        this.createTime = createTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isNoti_flag() {
        return noti_flag;
    }

    public void setNoti_flag(boolean noti_flag) {
        this.noti_flag = noti_flag;
    }

    public boolean isGroup_dissolve() {
        return group_dissolve;
    }

    public void setGroup_dissolve(boolean group_dissolve) {
        this.group_dissolve = group_dissolve;
    }

    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    /**
     * Replaces the list with the one passed in, not with a copy; null is accepted as is.
     */
    public void setGroupMembers(List<GroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }
}
