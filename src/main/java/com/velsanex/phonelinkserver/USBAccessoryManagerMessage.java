package com.velsanex.phonelinkserver;

/**
 * What USBAccessoryManager posts to its handler.
 */
public class USBAccessoryManagerMessage {
	/**
	 * READ means bytes are buffered, while READ_EXCEPTION means the link ended without disable().
	 */
	public enum MessageType {
		READ, READY, DISCONNECTED, READ_EXCEPTION
	}

	public MessageType type;

	public USBAccessoryManagerMessage(MessageType type) {
		this.type = type;
	}
}
