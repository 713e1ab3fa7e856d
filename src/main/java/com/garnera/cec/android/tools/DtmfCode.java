package com.garnera.cec.android.tools;

/**
 * Declares static native init and encode methods whose bodies live in native code.
 */
public class DtmfCode {
	
    public static native int encode(int num, byte[] sampBuf, int tx_idx, byte[] scratch_16, int SRAW, byte[] u_buf);
    public static native boolean init();

}
