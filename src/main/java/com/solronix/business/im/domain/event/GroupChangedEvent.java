package com.solronix.business.im.domain.event;

/**
 * A group's members or name changed; the group screens show it again.
 */
public class GroupChangedEvent {
}
