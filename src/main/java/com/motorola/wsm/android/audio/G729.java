package com.motorola.wsm.android.audio;

/**
 * Declares native G.729 encoder and decoder methods, each with its own init. initCoder takes
 * VAD_DISABLED or VAD_ENABLED.
 */
public class G729 {
      
   public static final int VAD_DISABLED = 0;
   public static final int VAD_ENABLED = 1;
   
   public static native boolean initCoder(int isVadEnabled);
   public static native int encode(byte[] speech,byte[] bitstream,int sample_count);
   public static native boolean initDecoder();
   public static native int decode(byte[] bitstream,byte[] speech,int frame_count);

}
