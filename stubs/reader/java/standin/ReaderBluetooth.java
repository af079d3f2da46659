/*
 * Part of the stand-in reader (a test device, not the SDK): its Bluetooth side. It is a bonded
 * device with a MAC and a name in Robolectric's adapter and serves the RFCOMM socket the SDK opens
 * (ShadowReaderDevice, ShadowReaderSocket), of any kind it does not refuse.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderBluetooth {
	/** Socket kinds as CommBluetooth numbers them. */
	public static final int INSECURE = 0, SECURE = 1, FIXCHANNEL = 2;
	static final Map<String, ReaderBluetooth> SERVED = new ConcurrentHashMap<String, ReaderBluetooth>();

	final Reader reader;
	public final BluetoothDevice device;
	final Set<Integer> refused = new HashSet<Integer>();
	/** The kinds of the sockets it accepted, in order. */
	public final List<Integer> accepted = new ArrayList<Integer>();
	Pipe toReader, toSdk;

	public ReaderBluetooth(Reader reader, String mac, String name) {
		this.reader = reader;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		SERVED.put(mac, this);
	}

	public void refuse(int kind) {
		refused.add(kind);
	}

	synchronized void accept(ShadowReaderSocket socket, int kind) throws IOException {
		if (refused.contains(kind))
			throw new IOException("Service discovery failed");
		accepted.add(kind);
		toReader = new Pipe();
		toSdk = new Pipe();
		socket.link(toSdk, toReader);
		reader.serve(toReader.in, toSdk.out);
	}

	/** The link drops: the socket dies and the phone hears the ACL disconnect. */
	public synchronized void drop(Context context) {
		stop();
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	public synchronized void stop() {
		if (toReader != null) {
			toReader.close();
			toSdk.close();
		}
	}

	/** Out of range: no longer served. */
	public void remove() {
		stop();
		SERVED.remove(device.getAddress());
	}
}
