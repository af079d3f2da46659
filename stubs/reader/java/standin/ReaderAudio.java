/*
 * Part of the stand-in reader (a test device, not the SDK): its audio-jack side. It hears what the
 * SDK plays through AudioTrack, decodes the frames, and plays each answer back into AudioRecord in
 * the same coding: every bit starts with a level change and a 1 changes again at its middle, 10
 * samples a bit; bytes LSB first with an even-parity bit; a frame is idle 1 bits, 0xAA, two length
 * bytes (bpsBase in the top two bits), the payload, their XOR, 0xFF. Between answers it plays
 * silence. It also stands for the plug: a wired headset and its ACTION_HEADSET_PLUG broadcasts.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReaderAudio implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	static final int SAMPLES_PER_BIT = 10, AMPLITUDE = 16000, LEVEL = 4000;

	final Context context;
	final Pipe heard = new Pipe();
	final LinkedBlockingQueue<short[]> answers = new LinkedBlockingQueue<short[]>();
	short[] playing;
	int playPos;
	int bps;
	/** Test's own call: the next answer is first played with one payload bit flipped. */
	public volatile boolean corruptNext;

	// hearing: line level, samples since its last change, a half bit waiting, 1 bits while hunting
	int level = -1, run, ones, nbits = -1, bits;
	boolean half;
	final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	public ReaderAudio(Reader reader, Context context) {
		this.context = context;
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(rec -> this);
		reader.serve(heard.in, new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				play(Arrays.copyOfRange(b, off, off + len));
			}
		});
	}

	/** The headset plugged in or out. */
	public void plug(boolean in) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
	}

	public void stop() {
		ShadowAudioTrack.removeAudioDataListener(this);
		heard.close();
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int s = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
			int l = s > LEVEL ? 1 : s < -LEVEL ? 0 : level;
			if (l == level) {
				if (run <= 14 && ++run > 14)
					hunt();
				continue;
			}
			if (level >= 0)
				runEnded(run);
			level = l;
			run = 1;
		}
	}

	void hunt() {
		nbits = -1;
		ones = 0;
		half = false;
	}

	void runEnded(int n) {
		if (n > 14) {
			hunt();
		} else if (n > 7) {
			if (half)
				bit(1);
			half = false;
			bit(0);
		} else if (half) {
			half = false;
			bit(1);
		} else {
			half = true;
		}
	}

	void bit(int b) {
		if (nbits < 0) {
			if (b == 1) {
				ones++;
			} else if (ones >= 8) {
				nbits = 1;
				bits = 0;
				frame.reset();
			} else {
				ones = 0;
			}
			return;
		}
		bits |= b << nbits;
		if (++nbits < 9)
			return;
		nbits = 0;
		frame.write(bits);
		bits = 0;
		byte[] f = frame.toByteArray();
		if (f[0] != (byte) 0xAA) {
			hunt();
		} else if (f.length >= 3) {
			int len = (f[1] & 0x3F) << 8 | (f[2] & 0xFF);
			if (f.length == len + 5) {
				int x = 0;
				for (int i = 1; i < len + 3; i++)
					x ^= f[i];
				if ((byte) x == f[len + 3])
					try {
						heard.write(f, 3, len);
					} catch (IOException e) {
						// the reader is gone
					}
				bps = (f[1] & 0xFF) >> 6;
				hunt();
			}
		}
	}

	void play(byte[] payload) {
		int n = payload.length;
		byte[] f = new byte[n + 5];
		f[0] = (byte) 0xAA;
		f[1] = (byte) ((n >> 8) | bps << 6);
		f[2] = (byte) n;
		System.arraycopy(payload, 0, f, 3, n);
		for (int i = 1; i < n + 3; i++)
			f[n + 3] ^= f[i];
		f[n + 4] = (byte) 0xFF;
		if (corruptNext) {
			corruptNext = false;
			byte[] bad = f.clone();
			bad[3 + Math.min(12, n - 1)] ^= 1;
			answers.add(samples(bad));
		}
		answers.add(samples(f));
	}

	static short[] samples(byte[] f) {
		StringBuilder bits = new StringBuilder("111111111111111111111111111111111111111111111111111111111111");
		for (byte b : f) {
			int ones = 0;
			for (int j = 0; j < 8; j++) {
				bits.append((b >> j) & 1);
				ones += (b >> j) & 1;
			}
			bits.append(ones % 2);
		}
		bits.append("11111111111111111111");
		short[] s = new short[bits.length() * SAMPLES_PER_BIT];
		int line = AMPLITUDE;
		for (int i = 0; i < bits.length(); i++) {
			line = -line;
			for (int k = 0; k < SAMPLES_PER_BIT; k++) {
				if (k == SAMPLES_PER_BIT / 2 && bits.charAt(i) == '1')
					line = -line;
				s[i * SAMPLES_PER_BIT + k] = (short) line;
			}
		}
		return s;
	}

	/** What AudioRecord reads: the next answer's samples, or 10 ms of silence. */
	@Override
	public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
		if (playing == null || playPos == playing.length) {
			playPos = 0;
			try {
				playing = answers.poll(10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				playing = null;
			}
			if (playing == null) {
				int n = Math.min(size, 441);
				Arrays.fill(buf, off, off + n, (short) 0);
				return n;
			}
		}
		int n = Math.min(size, playing.length - playPos);
		System.arraycopy(playing, playPos, buf, off, n);
		playPos += n;
		return n;
	}
}
