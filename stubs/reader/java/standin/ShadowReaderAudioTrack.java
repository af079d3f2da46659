/*
 * Part of the stand-in reader (a test device, not the SDK): makes the samples the SDK writes as
 * shorts reach ShadowAudioTrack's data listeners, packed little-endian, as bytes already do.
 */
package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
		byte[] b = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			b[2 * i] = (byte) data[off + i];
			b[2 * i + 1] = (byte) (data[off + i] >> 8);
		}
		return native_write_byte(b, 0, b.length, format, blocking) / 2;
	}
}
