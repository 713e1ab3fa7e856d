/*
 * Playback of received calls: write takes G.729 frames (10 bytes each), decodes them through
 * G729's natives to 16-bit PCM (160 bytes per frame) and writes that to an AudioTrack at 8 kHz
 * mono in stream mode, made by init and started on the first write. TE mode is a flag that
 * TEChannel sets when it builds a call's buffer. The codec calls and the track are guarded by
 * the instance lock, as G729 serves one decoder for the whole process.
 */
package com.zalvidor.service;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.motorola.wsm.android.audio.AudioBase;
import com.motorola.wsm.android.audio.AudioOutputInterface;
import com.motorola.wsm.android.audio.G729;

public class TEAudioManager extends AudioBase implements AudioOutputInterface {

	private final Context context;
	private AudioTrack audioTrack;
	private volatile boolean teMode = false;
	private long samplesWritten = 0;

	public TEAudioManager(Context context) {
		super(G729_CODEC);
		this.context = context;
	}

	public synchronized void init() {
		if (audioTrack != null)
			return;
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
				4 * PCM_FRAME_SIZE * 10);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
		samplesWritten = 0;
	}

	public synchronized void play() {
		init();
		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			audioTrack.play();
	}

	public synchronized void pause() {
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			audioTrack.pause();
	}

	public synchronized void halt() {
		if (audioTrack != null) {
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
				audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	/** Decodes count bytes of G.729 frames from buffer at offset and plays them; returns the PCM bytes written. */
	public synchronized int write(byte[] buffer, int offset, int count) throws Exception {
		int frames = count / FRAME_SIZE;
		if (frames == 0)
			return 0;
		byte[] bitstream = new byte[frames * FRAME_SIZE];
		System.arraycopy(buffer, offset, bitstream, 0, bitstream.length);
		byte[] pcm = new byte[frames * PCM_FRAME_SIZE];
		int len = G729.decode(bitstream, pcm, frames);
		return writePcm(pcm, len);
	}

	/** Plays one frame (10 ms) of silence; returns the PCM bytes written. */
	public synchronized int writeBlank(int offset) {
		return writePcm(new byte[PCM_FRAME_SIZE], PCM_FRAME_SIZE);
	}

	private int writePcm(byte[] pcm, int len) {
		play();
		int written = audioTrack.write(pcm, 0, len);
		if (written > 0)
			samplesWritten += written / 2;
		return written;
	}

	public boolean isInRecvMode() {
		AudioTrack track = audioTrack;
		return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	public boolean getTeMode() {
		return teMode;
	}

	public void setTeMode(boolean aTeMode) {
		teMode = aTeMode;
	}

	/** Samples written but not yet played. */
	public synchronized int getAudioQueueSize() {
		if (audioTrack == null)
			return 0;
		return (int) Math.max(0, samplesWritten - audioTrack.getPlaybackHeadPosition());
	}

	public void setSpeakerMode(boolean speaker) {
		if (context != null)
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speaker);
	}

	public synchronized void setStereoVolume(float norm_left, float norm_right) {
		init();
		audioTrack.setStereoVolume(norm_left, norm_right);
	}
}
