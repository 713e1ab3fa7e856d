package com.motorola.wsm;

/**
 * Declares static native audio processing entry points over byte and short buffers, plus configure
 * and a noise_reduction flag defaulting to true.
 */
public class LibNetVox {
	public static boolean noise_reduction = true;
	
	public static native int procExt(
		byte[] amrdata, int amrsz, double dif_time, byte[] outdata, 
		int outsz, long [] seqno, double [] time_stamp_sec 
	);
	
	public static native int process(
		byte[] amrdata, int amrsz, double dif_time, 
		byte[] outdata, int outsz
	);

	public static native int processS(
		short[] pcm_buf, int pcm_sz, double dif_sec, 
		short[] outdata, int outsz
	);	
	
	public static native int configure();
	
}
