/*
 * Records microphone audio as an AMR-NB file in the hidden voice folder, keeping a state flag and
 * the start time to work out elapsed seconds. startRecording sets up the MediaRecorder and starts
 * a one-second daemon Timer. Each tick of the timer reports the seconds left to the
 * RecordProgressListener until the maximum is reached or stopRecording sets the state back to off,
 * and then the timer reports finished and cancels itself. A separate MaxDurationListener hears the
 * recorder's own max-duration event. The recording flag is independent of all of this and changes
 * only through markRecording and clearRecording.
 */
package com.solronix.business.im.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorder {
    /**
     * Holds RECORD_STATE_ON (1) while recording and RECORD_STATE_OFF (0) otherwise. The timer
     * polls it to decide when to stop.
     */
    private int recordState = 0;
    private long startTime = 0;
    private int recordedSeconds = 0;
    private MediaRecorder recorder = null;

    /**
     * Caller-managed flag. Nothing else in this class reads or writes it.
     */
    private boolean recording = false;

    private MaxDurationListener maxDurationListener;

    /**
     * Seconds left in the current recording. The value -1 means no countdown is running: before
     * start, after stop, or after any failure.
     */
    private int remainingSeconds = -1;
    private RecordProgressListener progressListener;

    public void markRecording() {
    	this.recording = true;
    }

    public void clearRecording() {
    	this.recording = false;
    }

    public boolean isRecording() {
    	return this.recording;
    }

    public int getRecordState() {
        return this.recordState;
    }

    /**
     * Uses integer division, so 2999 ms since start gives 2. It returns 0 whenever the state is
     * not on.
     */
    public int getElapsedSeconds() {
    	int elapsed = 0;
    	if (this.recordState == 1) {
    		elapsed = (int)((System.currentTimeMillis() - this.startTime) / 1000);
    	}
    	return elapsed;
    }

    public int getRecordedSeconds() {
    	return this.recordedSeconds;
    }

    /**
     * maxDuration is in milliseconds, as MediaRecorder.setMaxDuration expects, and the timer
     * converts it to whole seconds. The method returns false if the file, prepare or start fails,
     * and in each case leaves no recorder held.
     */
    public boolean startRecording(String fileName, Context context, final int maxDuration, MaxDurationListener listener) {
    	this.maxDurationListener = listener;

        String fileFullPath = FileHelper.getHiddenVoiceDir() + fileName;
        File file = new File(fileFullPath);
        file.deleteOnExit();
        try {
			// createNewFile returns false when the file already exists, so fileName must not match
			// an existing file in the voice folder.
			if (!file.createNewFile()) {
				return false;
			}
		} catch (IOException exception) {
			Log.e("AudioRecorder", "IOException ", exception);
			return false;
		}

        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.recorder.setOutputFile(fileFullPath);
        this.recorder.setMaxDuration(maxDuration);
        // Forwards only the max-duration event, and only when a listener was supplied.
        this.recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) && AudioRecorder.this.maxDurationListener != null) {
					AudioRecorder.this.maxDurationListener.onMaxDurationReached();
				}
			}
		});

        this.remainingSeconds = -1;
        try {
            this.recorder.prepare();
        }
        catch (IOException exception2) {
        	Log.e("AudioRecorder", "IOException ", exception2);
        	// On prepare failure the recorder is reset, released and dropped, leaving the state as
        	// it was before the call.
        	this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
            return false;
        }

        try {
			this.recorder.start();
			this.startTime = System.currentTimeMillis();
            this.recordState = RECORD_STATE_ON;

           	// A daemon timer does not keep the JVM alive. It fires at 0 ms and then every 1000 ms,
           	// and it cancels itself.
           	final Timer timer = new Timer(true);
           	timer.scheduleAtFixedRate(new TimerTask() {
           		@Override
           		public void run () {
           			if (getRecordState() != RECORD_STATE_OFF) {
           	           	int elapsed = getElapsedSeconds();
           	            // With maxDuration 60000 and 15 s elapsed, 45 is reported. At 60 s,
           	            // elapsed is no longer below 60, so onRecordFinished fires instead.
           	            AudioRecorder.this.remainingSeconds = maxDuration / 1000 - elapsed;
           	            if (AudioRecorder.this.remainingSeconds < 0) {
           	            	AudioRecorder.this.remainingSeconds = 0;
           	            }
           	            if (elapsed < maxDuration / 1000) {
           	            	if (AudioRecorder.this.progressListener != null) {
           	            		AudioRecorder.this.progressListener.onRecordProgress(AudioRecorder.this.remainingSeconds);
           	            	}
           	            }
           	            else {
           	            	AudioRecorder.this.remainingSeconds = -1;
           					if (AudioRecorder.this.progressListener != null) {
           						AudioRecorder.this.progressListener.onRecordFinished();
           					}
           	           		timer.cancel();
           	            }
           			}
           			else { // the recording is stopped
           				AudioRecorder.this.remainingSeconds = -1;
           				if (AudioRecorder.this.progressListener != null) {
							AudioRecorder.this.progressListener.onRecordFinished();
						}
           	       		timer.cancel();
           			}
           		}
           	},0, 1000);
		}
        catch (RuntimeException e) {
        	// The in-call check only selects which log message is written. Cleanup and the false
        	// result are the same in both cases.
        	boolean isInCall = false;
        	if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode()
    				== AudioManager.MODE_IN_CALL) {
    			isInCall = true;
    		}
    		if (isInCall) {
    			Log.e("AudioRecorder", "Error in call.", e);
    		} else {
    			Log.e("AudioRecorder", "Inner error.", e);
    		}
    		this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
            remainingSeconds = -1;
            return false;
        }

        this.startTime = System.currentTimeMillis();
        this.recordState = RECORD_STATE_ON;

        return true;
    }

    /**
     * Safe to call when nothing is recording, because it does nothing beyond clearing
     * remainingSeconds. Setting the state to 0 makes the timer's next tick report finished and
     * cancel itself.
     */
    public void stopRecording() {
    	this.remainingSeconds = -1;
    	if(this.recorder != null) {
            try {
				// MediaRecorder.stop can throw, for example right after start. The finally block
				// still releases the recorder.
				this.recorder.stop();
            } catch (Exception e) {
            	Log.e("AudioRecorder", "MediaRecorder Exception");
            } finally {
				this.recorder.reset();
	            this.recorder.release();
	            this.recorder = null;
            }
            // Truncated to whole seconds, just as getElapsedSeconds is.
            this.recordedSeconds = (int)((System.currentTimeMillis() - this.startTime) / 1000);
            this.recordState = 0;

    	}
    }

    private static final int RECORD_STATE_ON = 1;
    private static final int RECORD_STATE_OFF = 0;

	public int getRemainingSeconds() {
		return remainingSeconds;
	}

	public void setProgressListener(RecordProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public interface MaxDurationListener {
		public void onMaxDurationReached();
	}

	public interface RecordProgressListener {
		public void onRecordFinished();
		public void onRecordProgress(int remainingSeconds);
	}

}
