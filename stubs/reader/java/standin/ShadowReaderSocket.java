/*
 * Part of the stand-in reader (a test device, not the SDK): a Bluetooth socket whose connect()
 * reaches the stand-in reader serving its device, and whose streams are the link's pipes.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	int kind;
	BluetoothDevice device;
	Pipe in, out;

	void link(Pipe in, Pipe out) {
		this.in = in;
		this.out = out;
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		ReaderBluetooth r = ReaderBluetooth.SERVED.get(device.getAddress());
		if (r == null)
			throw new IOException("Host is down");
		r.accept(this, kind);
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return in == null ? null : in.in;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return out == null ? null : out.out;
	}

	@Implementation
	@Override
	protected boolean isConnected() {
		return in != null;
	}

	@Implementation
	@Override
	protected void close() {
		if (in != null) {
			in.close();
			out.close();
		}
	}
}
