package com.solronix.business.im.widget.keyboard.consts;

/**
 * Byte codes for an emoji's kind: normal, delete, or user-defined.
 */
public class EmojiType {
	public static final byte FACE_TYPE_NOMAL = 0;
	public static final byte FACE_TYPE_DEL = 1;
	public static final byte FACE_TYPE_USERDEF = 2;
}
