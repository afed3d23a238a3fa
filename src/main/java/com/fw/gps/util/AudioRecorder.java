package com.fw.gps.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone as AMR narrowband to TestRecord/SendVoice.amr in the app's files, the
 * file the chat screen sends.
 */
public class AudioRecorder {

	private MediaRecorder recorder;

	public String getPath() {
		return Application.getInstance().getContext().getFilesDir().getAbsolutePath()
				+ "/TestRecord/SendVoice.amr";
	}

	public void start() throws IOException {
		File file = new File(getPath());
		file.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getAbsolutePath());
		recorder.prepare();
		recorder.start();
	}

	/**
	 * Ends the recording. False when nothing usable was recorded: MediaRecorder throws when
	 * stopped before it has any sound.
	 */
	public boolean stop() {
		try {
			recorder.stop();
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} finally {
			recorder.release();
			recorder = null;
		}
	}
}
