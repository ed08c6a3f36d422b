/*
 * A callback taking a message's type number and its raw content string.
 */
package com.solronix.business.im.listener;

/**
 * Takes the chat messages that are events rather than conversation (subject 111, 112, ...).
 */
public interface ChatEventHandler {

    void onSpecialMessageReceived(int messageType, String messageContent);
}
