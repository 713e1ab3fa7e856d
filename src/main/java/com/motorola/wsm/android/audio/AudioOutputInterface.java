package com.motorola.wsm.android.audio;

/**
 * Contract for audio playback: init, then write byte buffers or blank frames. It also covers play,
 * pause and halt, speaker mode, stereo volume and thread priority, and queries of queue size and
 * modes.
 */
public interface AudioOutputInterface {
	public boolean isInRecvMode();
	public boolean getTeMode();
	public int getAudioQueueSize();
	public void setTeMode( boolean aTeMode );
	public void setSpeakerMode(boolean speaker);
	public void setStereoVolume(float norm_left,float norm_right);
	public int writeBlank(int offset);
	public void setHighThreadPriority( Thread aThread );
	public void init();
	public void play();
	public void pause();
	public void halt();
	public int write(byte[] buffer,int offset, int count) throws Exception;

}
