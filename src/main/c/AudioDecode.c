/*
 * Native decoder behind com.mf.audio.decode.NativeAudioDecode.
 *
 * The reader answers in the framing MfAudioTrack sends: every bit starts with a level change, and
 * a 1 changes again at its middle, so a 1 is two half runs and a 0 one whole run (5 and 10 samples
 * at 44100 Hz). Bytes go LSB first, each followed by an even-parity bit. A frame is idle 1 bits,
 * 0xAA, two length bytes (the top two bits of the first carry bpsBase), the payload, the XOR of the
 * length bytes and payload, then 0xFF. The state is kept from one chunk of samples to the next.
 */
#include <jni.h>
#include <string.h>

#define LEVEL 4000     /* a sample beyond +-LEVEL sets the line level */
#define HALF_MAX 7     /* runs up to this many samples are half a bit */
#define WHOLE_MAX 14   /* up to this a whole bit; longer is silence */
#define MIN_IDLE 8     /* 1 bits heard before a 0 may start 0xAA */
#define STX 0xAA
#define MAX_FRAME 16384

enum { HUNT, START, LENHI, LENLO, PAYLOAD, CHECK };

static struct {
	int functype;
	int bpsBase;
	int level;         /* 1 high, 0 low, -1 not known */
	int run;           /* samples since the last level change */
	int half;          /* a half run waits for its pair */
	int ones;          /* 1 bits in a row while hunting */
	int state;
	int bits;          /* bits of the byte being read */
	int nbits;
	int len;
	int pos;
	unsigned char check;
	unsigned char payload[MAX_FRAME];
} d;

static void reset_frame(void)
{
	d.state = HUNT;
	d.ones = 0;
	d.half = 0;
	d.nbits = 0;
}

/* A whole byte and its parity bit; returns 0 when the parity fails. */
static int parity_ok(int bits)
{
	int n = 0, i;
	for (i = 0; i < 9; i++)
		n += (bits >> i) & 1;
	return (n & 1) == 0;
}

/* Takes one byte of the frame; returns 1 when the frame is complete and its check holds. */
static int on_byte(int b)
{
	switch (d.state) {
	case START:
		if (b != STX) {
			reset_frame();
			return 0;
		}
		d.state = LENHI;
		return 0;
	case LENHI:
		d.check = (unsigned char) b;
		d.len = (b & 0x3F) << 8;
		d.state = LENLO;
		return 0;
	case LENLO:
		d.check ^= (unsigned char) b;
		d.len |= b;
		d.pos = 0;
		d.state = d.len > 0 ? PAYLOAD : CHECK;
		return 0;
	case PAYLOAD:
		d.check ^= (unsigned char) b;
		d.payload[d.pos++] = (unsigned char) b;
		if (d.pos == d.len)
			d.state = CHECK;
		return 0;
	default:
		reset_frame();
		return d.check == (unsigned char) b;
	}
}

/* Takes one bit. Returns 2 when a frame starts, 1 when one ends intact, else 0. */
static int on_bit(int bit)
{
	if (d.state == HUNT) {
		if (bit) {
			d.ones++;
			return 0;
		}
		if (d.ones < MIN_IDLE) {
			d.ones = 0;
			return 0;
		}
		d.state = START;
		d.bits = 0;
		d.nbits = 1;
		return 0;
	}
	d.bits |= bit << d.nbits;
	if (++d.nbits < 9)
		return 0;
	d.nbits = 0;
	if (!parity_ok(d.bits)) {
		reset_frame();
		return 0;
	}
	if (d.state == START && (d.bits & 0xFF) == STX) {
		on_byte(STX);
		d.bits = 0;
		return 2;
	}
	bit = on_byte(d.bits & 0xFF);
	d.bits = 0;
	return bit;
}

/* A run of the given length ended; returns what on_bit reported. */
static int on_run(int run)
{
	int r = 0;
	if (run > WHOLE_MAX) {
		reset_frame();
	} else if (run > HALF_MAX) {
		if (d.half)
			r |= on_bit(1);
		d.half = 0;
		r |= on_bit(0);
	} else if (d.half) {
		d.half = 0;
		r |= on_bit(1);
	} else {
		d.half = 1;
	}
	return r;
}

JNIEXPORT void JNICALL Java_com_mf_audio_decode_NativeAudioDecode_lib_1ver(JNIEnv *env, jclass c, jbyteArray ver)
{
	const char *v = "AudioDecode 1.0";
	jsize n = (*env)->GetArrayLength(env, ver);
	jsize len = (jsize) strlen(v) + 1;
	(*env)->SetByteArrayRegion(env, ver, 0, len < n ? len : n, (const jbyte *) v);
}

JNIEXPORT void JNICALL Java_com_mf_audio_decode_NativeAudioDecode_decode_1mode_1init(JNIEnv *env, jclass c,
		jint functype, jint bpsBase)
{
	memset(&d, 0, sizeof(d));
	d.functype = functype;
	d.bpsBase = bpsBase;
	d.level = -1;
}

/*
 * Decodes wavCount samples. Each intact frame's payload is appended to dataBuff, and dataCount[0]
 * is set to the bytes written. Returns 1 when a frame's start was heard in these samples.
 */
JNIEXPORT jint JNICALL Java_com_mf_audio_decode_NativeAudioDecode_decode_1mode_1proc(JNIEnv *env, jclass c,
		jint functype, jshortArray wavBuff, jint wavCount, jbyteArray dataBuff, jintArray dataCount)
{
	jshort *wav = (*env)->GetShortArrayElements(env, wavBuff, NULL);
	jsize room = (*env)->GetArrayLength(env, dataBuff);
	jint out = 0;
	int heard = 0, i;

	for (i = 0; i < wavCount; i++) {
		int level = wav[i] > LEVEL ? 1 : wav[i] < -LEVEL ? 0 : d.level;
		int r = 0;
		if (level == d.level) {
			if (d.run <= WHOLE_MAX && ++d.run > WHOLE_MAX)
				reset_frame();
			continue;
		}
		if (d.level >= 0)
			r = on_run(d.run);
		d.level = level;
		d.run = 1;
		if (r & 2)
			heard = 1;
		if ((r & 1) && out + d.len <= room) {
			(*env)->SetByteArrayRegion(env, dataBuff, out, d.len, (const jbyte *) d.payload);
			out += d.len;
		}
	}
	(*env)->ReleaseShortArrayElements(env, wavBuff, wav, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, dataCount, 0, 1, &out);
	return heard;
}
