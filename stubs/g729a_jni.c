/*
 * Stand-in for the device's native library g729a_jni: G729's four natives, handing on to
 * Debian's libbcg729. One encoder and one decoder channel serve the process. Speech is 16-bit
 * little-endian PCM, 80 samples (160 bytes) per 10-byte G.729 frame.
 */
#include <jni.h>
#include <stdint.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

static bcg729EncoderChannelContextStruct *encoder = NULL;
static bcg729DecoderChannelContextStruct *decoder = NULL;

JNIEXPORT jboolean JNICALL Java_com_motorola_wsm_android_audio_G729_initCoder(JNIEnv *env, jclass cls, jint vad)
{
	if (encoder != NULL)
		closeBcg729EncoderChannel(encoder);
	encoder = initBcg729EncoderChannel((uint8_t) vad);
	return encoder != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_motorola_wsm_android_audio_G729_initDecoder(JNIEnv *env, jclass cls)
{
	if (decoder != NULL)
		closeBcg729DecoderChannel(decoder);
	decoder = initBcg729DecoderChannel();
	return decoder != NULL;
}

/* Encodes sample_count samples of speech; returns the number of bytes written to bitstream. */
JNIEXPORT jint JNICALL Java_com_motorola_wsm_android_audio_G729_encode(JNIEnv *env, jclass cls,
		jbyteArray speech, jbyteArray bitstream, jint sample_count)
{
	jint frames = sample_count / 80, written = 0, i, j;
	jbyte *in = (*env)->GetByteArrayElements(env, speech, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, bitstream, NULL);
	jsize outLen = (*env)->GetArrayLength(env, bitstream);
	for (i = 0; i < frames && written + 10 <= outLen; i++) {
		int16_t pcm[80];
		uint8_t len = 0;
		for (j = 0; j < 80; j++) {
			uint8_t *p = (uint8_t *) in + (i * 80 + j) * 2;
			pcm[j] = (int16_t) (p[0] | (p[1] << 8));
		}
		bcg729Encoder(encoder, pcm, (uint8_t *) out + written, &len);
		written += len;
	}
	(*env)->ReleaseByteArrayElements(env, speech, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, bitstream, out, 0);
	return written;
}

/* Decodes frame_count frames of bitstream; returns the number of bytes written to speech. */
JNIEXPORT jint JNICALL Java_com_motorola_wsm_android_audio_G729_decode(JNIEnv *env, jclass cls,
		jbyteArray bitstream, jbyteArray speech, jint frame_count)
{
	jint written = 0, i, j;
	jbyte *in = (*env)->GetByteArrayElements(env, bitstream, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, speech, NULL);
	jsize outLen = (*env)->GetArrayLength(env, speech);
	for (i = 0; i < frame_count && written + 160 <= outLen; i++) {
		int16_t pcm[80];
		bcg729Decoder(decoder, (uint8_t *) in + i * 10, 10, 0, 0, 0, pcm);
		for (j = 0; j < 80; j++) {
			out[written++] = (jbyte) (pcm[j] & 0xff);
			out[written++] = (jbyte) ((pcm[j] >> 8) & 0xff);
		}
	}
	(*env)->ReleaseByteArrayElements(env, bitstream, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, speech, out, 0);
	return written;
}
