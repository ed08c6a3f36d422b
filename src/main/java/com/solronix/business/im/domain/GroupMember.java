/*
 * A plain serializable record with public fields and no constructor of its own, so every field
 * starts null and callers fill them in directly.
 */
package com.solronix.business.im.domain;

import com.solronix.business.domain.http.contacts.StaffContact;

import java.io.Serializable;

/**
 * A member of a chat group: the group, the member's user id and name, and the member's contact
 * (when the member is a known colleague).
 */
public class GroupMember implements Serializable {
    public String gid;
    public String uid;
    public String contactName;
    public StaffContact staffContact;
}
