/*
 * Microphone capture for transmissions: an AudioRecord at 8 kHz mono 16-bit PCM from the MIC
 * source. read fills the buffer with G.729 frames, reading 80 samples (160 bytes) of PCM for each
 * 10-byte frame and encoding them through G729's natives. PhoneAudioHelper hands these out.
 */
package com.motorola.wsm.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioInput extends AudioBase implements AudioInputInterface {

	private AudioRecord audioRecord;

	public AudioInput() {
		super(G729_CODEC);
	}

	/** Makes the AudioRecord; speaker does not change capture. */
	public boolean init(boolean speaker) {
		if (audioRecord == null) {
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
					4 * PCM_FRAME_SIZE * 10);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}
		return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
	}

	public boolean start() {
		if (audioRecord == null)
			return false;
		audioRecord.startRecording();
		return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	public boolean stop() {
		if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			return false;
		audioRecord.stop();
		return true;
	}

	/**
	 * Reads PCM for count / 10 frames and writes their G.729 encoding to buffer at offset; returns
	 * the encoded bytes, or the AudioRecord's error code when reading fails.
	 */
	public int read(byte[] buffer, int offset, int count) {
		int frames = count / FRAME_SIZE;
		if (audioRecord == null || frames == 0)
			return 0;
		byte[] pcm = new byte[frames * PCM_FRAME_SIZE];
		int got = 0;
		while (got < pcm.length) {
			int n = audioRecord.read(pcm, got, pcm.length - got);
			if (n < 0)
				return n;
			if (n == 0)
				break;
			got += n;
		}
		frames = got / PCM_FRAME_SIZE;
		byte[] bitstream = new byte[frames * FRAME_SIZE];
		int len = G729.encode(pcm, bitstream, frames * PCM_FRAME_SIZE / 2);
		System.arraycopy(bitstream, 0, buffer, offset, len);
		return len;
	}

	public boolean halt() {
		if (audioRecord == null)
			return false;
		audioRecord.release();
		audioRecord = null;
		return true;
	}
}
