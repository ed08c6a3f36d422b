/*
 * Wraps one Smack conversation, either a one-to-one Chat or a MultiUserChat room, as a
 * BaseChatSession that remote ChatListener callbacks can register with. Outgoing MessageItems
 * become Smack Message packets whose subject carries the numeric item type; after a send, the
 * packet id is written back to the AppVersionStore row. Incoming packets from either chat kind go
 * through handleIncomingMessage, which parses that subject back into a type. Depending on the
 * type, a packet is dropped, passed to the ChatEventHandler, only logged, or saved and then
 * broadcast to every registered listener. The packet-id lookup in the store means a packet already
 * saved is not saved or broadcast again.
 */
package com.solronix.business.im.chat;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.im.aidl.ChatListener;
import com.solronix.business.im.aidl.Chat2.BaseChatSession;
import com.solronix.business.im.listener.ChatEventHandler;
import com.solronix.business.im.domain.Contact;
import com.solronix.business.im.domain.MessageItem;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatStub extends BaseChatSession {

	private static final String TAG = "ChatStub";

	/**
	 * Holds the remote callbacks. Each broadcast over it must be bracketed by beginBroadcast and
	 * finishBroadcast on the same list.
	 */
	private final RemoteCallbackList<ChatListener> listeners = new RemoteCallbackList<ChatListener>();
	private final ChatStateHandler chatStateListener = new ChatStateHandler();
	private final GroupMessageListener groupMessageListener = new GroupMessageListener();

	/**
	 * Exactly one of chat and groupChat is non-null, and the group flag records which one. The
	 * send paths dereference the matching field without a null check.
	 */
	private final Chat chat;
	private final MultiUserChat groupChat;
	private final Contact contact;
	private boolean group;
	/**
	 * Set from the Smack ChatState name in stateChanged, or by callers through setChatState. It
	 * stays null until one of those runs.
	 */
	private String chatState;
	private boolean typing;
	private final ChatEventHandler eventHandler;

	private final AppVersionStore messageStore;

	/**
	 * One-to-one session: the contact is the Chat participant, and ChatStateHandler receives both
	 * the messages and the state changes.
	 */
	public ChatStub(Chat chat, AppVersionStore messageStore, ChatEventHandler eventHandler) {
		this.chat = chat;
		this.groupChat = null;
		this.group = false;
		this.messageStore = messageStore;

		this.contact = new Contact(chat.getParticipant());

		Log.d(TAG, "new chat >>>>> ");
		this.chat.addMessageListener(chatStateListener);
		this.eventHandler = eventHandler;
	}

	/**
	 * Group session: the contact comes from the user argument rather than the room, and
	 * GroupMessageListener receives the room's packets.
	 */
	public ChatStub(MultiUserChat groupChat, String user, AppVersionStore messageStore, ChatEventHandler eventHandler) {
		this.chat = null;
		this.groupChat = groupChat;
		this.group = true;
		this.messageStore = messageStore;
		this.contact = new Contact(user);
		this.groupChat.addMessageListener(groupMessageListener);
		this.eventHandler = eventHandler;
	}

	/**
	 * A null listener is ignored instead of being registered.
	 */
	@Override
	public void addListener(ChatListener listener) throws RemoteException {
		Log.d(TAG, "add message listener");
		if (listener != null) {
			listeners.register(listener);
		}
	}

	@Override
	public Contact getContact() throws RemoteException {
		return this.contact;
	}

	@Override
	public String getChatState() throws RemoteException {
		return this.chatState;
	}

	@Override
	public boolean isTyping() throws RemoteException {
		return this.typing;
	}

	@Override
	public void removeListener(ChatListener listener) throws RemoteException {
		if (listener != null) {
			listeners.unregister(listener);
		}
	}

	/**
	 * Builds a Message from the item and sends it through whichever chat this session wraps. It
	 * returns false if anything in the try block throws, including the store update after a
	 * successful send.
	 */
	@Override
	public boolean sendMessage(MessageItem msg) throws RemoteException {
		boolean ret = true;
		Message newMessage = new Message();
		String to = msg.getTo();

		newMessage.setTo(msg.getTo());
		Log.d(TAG, "message to " + to);
		// Only types 51 and 52 reuse the item's stored packet id. For every other type the Message
		// keeps the id that Smack assigns.
		switch (msg.getType()) {
		case 51:
		case 52:
			newMessage.setPacketID(msg.getPacketId());
			break;
		default:
			break;
		}
		newMessage.setThread(msg.getThread());
		// The type travels as the subject text, for example "52", and handleIncomingMessage parses
		// it back on the receiving side.
		newMessage.setSubject(String.valueOf(msg.getType()));
		newMessage.setBody(msg.getBody());
		try {
			if (isGroupChat()) {
				newMessage.setType(Message.Type.groupchat);
				MessageEventManager.addNotificationsRequests(newMessage, false, false, true, false, false, false,
						false, false, false);
				groupChat.sendMessage(newMessage);
			} else {
				if (msg.getType() == 51) {
					newMessage.setType(Message.Type.chat);
					MessageEventManager.addNotificationsRequests(newMessage, false, false, false, false, false,
							true, true, false, false);
					chat.sendMessage(newMessage);
				} else {
					newMessage.setType(Message.Type.chat);
					MessageEventManager.addNotificationsRequests(newMessage, true, true, true, true, false, false,
							false, false, false);
					chat.sendMessage(newMessage);
				}
			}
			Log.d(TAG, "id:" + newMessage.getPacketID());
			// Storing the sent packet id lets isMessageStored recognise the same packet if it
			// comes back. A revoke notice carries the revoked row's id: that row keeps its own.
			if (msg.getType() != 51) {
				messageStore.updatePacketId(msg.getId(), newMessage.getPacketID());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Follows the same steps as sendMessage. The only differences are the notification flag sets
	 * passed in the group branch and in the one-to-one branch for types other than 51.
	 */
	@Override
	public boolean sendMessageWithEvents(MessageItem msg) throws RemoteException {
		boolean ret = true;
		Message newMessage = new Message();
		String to = msg.getTo();

		newMessage.setTo(msg.getTo());
		Log.d(TAG, "message to " + to);
		switch (msg.getType()) {
		case 51:
		case 52:
			newMessage.setPacketID(msg.getPacketId());
			break;
		default:
			break;
		}
		newMessage.setThread(msg.getThread());
		newMessage.setSubject(String.valueOf(msg.getType()));
		newMessage.setBody(msg.getBody());
		try {
			if (isGroupChat()) {
				newMessage.setType(Message.Type.groupchat);
				MessageEventManager.addNotificationsRequests(newMessage, false, false, false, true, false, false,
						false, false, false);
				groupChat.sendMessage(newMessage);
			} else {
				if (msg.getType() == 51) {
					newMessage.setType(Message.Type.chat);
					MessageEventManager.addNotificationsRequests(newMessage, false, false, false, false, false,
							true, true, false, false);
					chat.sendMessage(newMessage);
				} else {
					newMessage.setType(Message.Type.chat);
					MessageEventManager.addNotificationsRequests(newMessage, true, true, true, true, false, false,
							false, true, false);
					chat.sendMessage(newMessage);
				}
			}
			Log.d(TAG, "id:" + newMessage.getPacketID());
			if (msg.getType() != 51) {
				messageStore.updatePacketId(msg.getId(), newMessage.getPacketID());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
			ret = false;
		}
		return ret;
	}

	@Override
	public void setTyping(boolean typing) {
		this.typing = typing;
	}

	@Override
	public void setChatState(String chatState) {
		this.chatState = chatState;
	}

	/**
	 * Used only for one-to-one chats. It receives both message callbacks and chat-state callbacks
	 * from Smack.
	 */
	private class ChatStateHandler implements ChatStateListener {

		public ChatStateHandler() {
		}

		@Override
		public void processMessage(Chat chat, Message message) {
			Log.d(TAG, "message:" + message.toXML());
			handleIncomingMessage(message);
		}

		/**
		 * Stores the new state's name first, so that listeners calling getChatState during the
		 * callback see the updated value.
		 */
		@Override
		public void stateChanged(Chat chat, ChatState state) {
			chatState = state.name();
			// A RemoteException from one listener is logged and the loop moves on, so the
			// remaining listeners are still notified.
			int N = listeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				ChatListener listener = listeners.getBroadcastItem(i);
				try {
					listener.onStateChanged(ChatStub.this);
				} catch (RemoteException e) {
					Log.e(TAG, "RemoteException", e);
				}
			}
			listeners.finishBroadcast();
		}
	}

	/**
	 * Used only for group chats. Packets that are not Message instances are ignored.
	 */
	private class GroupMessageListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			Log.d(TAG, "MucMsg packet:" + packet.toXML());
			if (packet instanceof Message) {
				Message message = (Message) packet;
				handleIncomingMessage(message);
			}
		}

	}

	/**
	 * Packets whose type is neither chat nor groupchat are ignored. The sender is reduced to its
	 * bare address with the resource removed, so "a@b/res" becomes "a@b".
	 */
	private void handleIncomingMessage(Message msg) {
		if (msg.getType() == Message.Type.chat || msg.getType() == Message.Type.groupchat) {
			String from = StringUtils.parseBareAddress(msg.getFrom());
			// the subject carries the message type, 10 when absent or not a number
			int key = 10;
			if (msg.getSubject() != null && msg.getSubject().length() > 0) {
				try {
					key = Integer.parseInt(msg.getSubject());
				} catch (NumberFormatException e) {
					Log.w(TAG, "unexpected message subject", e);
				}
			}
			String value = msg.getBody();

			// Worked cases: subject "abc" fails to parse, key stays 10, and the message is stored.
			// Subject "52" matches a listed case and the message is dropped with no further
			// action.
			switch (key) {
			case 51:
			case 52:
			case 101:
			case 102:
			case 103:
			case 104:
			case 106:
			case 110:
			case 999:
				break;
			case 111:
				// The sender and the body are joined with a bar. Sender "a@b" and body "x" produce
				// "a@b|x".
				eventHandler.onSpecialMessageReceived(111, from + "|" + value);
				break;
			case 112:
				processNewMessage(from, msg.getBody());
				break;
			default:
				// Rewrites the subject with the parsed key before the MessageItem is built. A
				// missing or non-numeric subject therefore reaches the item as "10".
				msg.setSubject(String.valueOf(key));
				if (msg.getType() == Message.Type.groupchat) {
					// Both branches apply the same rule: a packet whose id already has a stored
					// row is skipped.
					if (!isMessageStored(msg.getPacketID()))
						saveAndBroadcast(new MessageItem(msg));
				} else {
					if (!isMessageStored(msg.getPacketID()))
						saveAndBroadcast(new MessageItem(msg));
				}
				break;
			}
		}
	}

	private void processNewMessage(String from, String xml) {
		Log.d(TAG, "process new msg:" + xml);
	}

	/**
	 * A return value of -100 from saveMessage means no broadcast happens. Any other value becomes
	 * the item's id before the listeners see the item.
	 */
	private void saveAndBroadcast(MessageItem msg) {
		Log.d(TAG, "save and cast message");
		long ret = messageStore.saveMessage(msg, false);
		if (ret != -100) {
			msg.setId(ret);
			int N = listeners.beginBroadcast();
			Log.d(TAG, "mRemoteListeners:" + N);
			for (int i = 0; i < N; i++) {
				ChatListener listener = listeners.getBroadcastItem(i);
				if (listener != null) {
					try {
						Log.d(TAG, "listener != null");
						listener.onMessageReceived(this, msg);
					} catch (RemoteException e) {
						Log.e(TAG, "Error while diffusing message to listener", e);
					}
				}
			}
			listeners.finishBroadcast();
		}
	}

	@Override
	public boolean isGroupChat() {
		return group;
	}

	/**
	 * Counts the store rows that have this packet id. Any count above zero counts as already
	 * stored.
	 */
	private boolean isMessageStored(String id) {
		// check if message was stored, the id is the packetId
		return messageStore.countByPacketId(id) > 0;
	}

}
