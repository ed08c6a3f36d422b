/*
 * A process-wide singleton that plays one audio file at a time through a single MediaPlayer. It
 * also tracks which item id is playing and which AudioMsgContentView shows the play state.
 * Starting playback, stopping, finishing and errors all tell the bound view and the
 * PlaybackListener, with currentId at -1 meaning there is nothing to report. The player is
 * recreated lazily when play finds it null after an earlier failure.
 */
package com.solronix.business.im.media;

import android.media.MediaPlayer;
import android.util.Log;

import com.solronix.business.im.widget.AudioMsgContentView;

import java.lang.ref.WeakReference;

public class MediaPlayerHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    
    private MediaPlayer player = null;
    /**
     * Held weakly so that a discarded view can be collected. Every use therefore checks get() for
     * null.
     */
    private WeakReference<AudioMsgContentView> boundView;
    /**
     * Id of the item being played, or -1. stop and onError report only when this is zero or above.
     */
    private long currentId = -1;
    
    private PlaybackListener playbackListener;
    
    /**
     * Registers this object for both completion and error callbacks. play repeats this when it
     * rebuilds the player.
     */
    private MediaPlayerHelper() {
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	private static volatile MediaPlayerHelper instance = null;
	
	/**
	 * Double-checked locking on a volatile field, so only one instance is created even if several
	 * threads race here.
	 */
	public static MediaPlayerHelper getInstance() {
		if (instance == null) {
			synchronized (MediaPlayerHelper.class) {
				if (instance == null) {
					instance = new MediaPlayerHelper();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Moves the play indicator to a new view: the old view is told playback stopped, and the new
	 * one is told it started if audio is playing.
	 */
	public void attachView(AudioMsgContentView view) {
		if (boundView != null && boundView.get() != null) {
			boundView.get().onPlayStopped();
			boundView.clear();
			boundView = null;
		}
		boundView = new WeakReference<AudioMsgContentView>(view);
		if (isPlaying()) {
			boundView.get().onPlayStarted();
		}
	}
	
	public boolean isPlaying() {
		return (player != null) ? player.isPlaying() : false;
	}
	
	public long getCurrentId() {
		return currentId;
	}
	
	/**
	 * The previous view is detached before stop() runs, so stop only ends the old id through the
	 * PlaybackListener. It returns false on failure, and in that case the player is released and
	 * set to null.
	 */
	public boolean play(AudioMsgContentView view, long id, String filePath) {
		boolean playOk = false;
		if (boundView != null && boundView.get() != null) {
			boundView.get().onPlayStopped();
			boundView.clear();
			boundView = null;
		}
		stop();
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		Log.d("MediaPlayerHelper", "filePath:" + filePath);
		currentId = id;
		boundView = new WeakReference<AudioMsgContentView>(view);
		// Returns the player to its idle state, which setDataSource requires.
		player.reset();
		try {
			player.setDataSource(filePath);
			player.prepare();
			player.start();
			if (boundView != null && boundView.get() != null) {
				boundView.get().onPlayStarted();
			}
			if (playbackListener != null) {
				playbackListener.onPlaybackStarted(currentId);
			}
			playOk = true;
		} catch (Exception e) {
			// After a failure the player is released and nulled, so the next play builds a new
			// one.
			player.release();
			player = null;
			if (boundView != null && boundView.get() != null) {
				boundView.get().onPlayStopped();
				boundView.clear();
				boundView = null;
			}
			if (playbackListener != null) {
				playbackListener.onPlaybackEnded(currentId);
			}
		}
		return playOk;
	}
	
	/**
	 * Exceptions from stop, such as when the player was never started, are ignored.
	 */
	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {}
			// This guard means a second stop call, or one after an error, does not notify anyone
			// again.
			if (currentId >= 0) {
				if (boundView != null && boundView.get() != null) {
					boundView.get().onPlayStopped();
					boundView.clear();
					boundView = null;
				}
				if (playbackListener != null) {
					playbackListener.onPlaybackEnded(currentId);
				}
				currentId = -1;
			}
		}
	}
	
	/**
	 * Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
	 * well.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (currentId >= 0) {
			if (boundView != null && boundView.get() != null) {
				boundView.get().onPlayStopped();
				boundView.clear();
				boundView = null;
			}
			if (playbackListener != null) {
				playbackListener.onPlaybackEnded(currentId);
			}
			currentId = -1;
		}
		return true;
	}
	
	/**
	 * Completion ends playback the same way an explicit stop does.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		stop();
	}

	public interface PlaybackListener {
		public void onPlaybackEnded(long id);
		public void onPlaybackStarted(long id);
	}
}
