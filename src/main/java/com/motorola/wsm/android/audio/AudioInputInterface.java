package com.motorola.wsm.android.audio;

/**
 * Contract for audio capture: init with a speaker choice, start and stop, read into a buffer, and
 * halt.
 */
public interface AudioInputInterface {
	public boolean init(boolean speaker);
	public void setHighThreadPriority( Thread aThread);
	public boolean start();
	public boolean stop();
	public int read(byte[] buffer,int offset, int count);
	public boolean halt();
}
