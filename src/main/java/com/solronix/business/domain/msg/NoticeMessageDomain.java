/*
 * Push payload with three public text fields and no checks; type is a string, not a number.
 */
package com.solronix.business.domain.msg;

/**
 * The payload of a push message: type "1" new messages (id: the message to pull from), "2" a
 * control command waiting; uid the member it is for.
 */
public class NoticeMessageDomain {
    public String type;
    public String uid;
    public String id;
}
