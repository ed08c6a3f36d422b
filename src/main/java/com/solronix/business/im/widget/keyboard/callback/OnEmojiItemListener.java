package com.solronix.business.im.widget.keyboard.callback;

import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;

/**
 * Receives emoji taps from EmojisAdapter, as well as emoji display and page change events.
 */
public interface OnEmojiItemListener {
	void onItemClick(EmojiEntity emojiEntity);
	
	void onItemDisplay(EmojiEntity emojiEntity);
	
	void onPageChangeTo(int position);
}
