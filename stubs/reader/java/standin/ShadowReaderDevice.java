/*
 * Part of the stand-in reader (a test device, not the SDK): each of the three RFCOMM socket kinds
 * the SDK opens is made by the real method and marked with its kind for ShadowReaderSocket.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
	@RealObject
	BluetoothDevice real;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return kind(reflector(Real.class, real).createInsecureRfcommSocketToServiceRecord(uuid), ReaderBluetooth.INSECURE);
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return kind(reflector(Real.class, real).createRfcommSocketToServiceRecord(uuid), ReaderBluetooth.SECURE);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int port) throws IOException {
		return kind(reflector(Real.class, real).createInsecureRfcommSocket(port), ReaderBluetooth.FIXCHANNEL);
	}

	BluetoothSocket kind(BluetoothSocket socket, int kind) {
		ShadowReaderSocket s = Shadow.extract(socket);
		s.kind = kind;
		s.device = real;
		return socket;
	}

	@ForType(BluetoothDevice.class)
	interface Real {
		@Direct
		BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);

		@Direct
		BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid);

		@Direct
		BluetoothSocket createInsecureRfcommSocket(int port);
	}
}
