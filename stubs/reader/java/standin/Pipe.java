/*
 * Part of the stand-in reader (a test device, not the SDK): a thread-safe byte queue, one end
 * written and the other read. Closing it wakes a blocked read, which then throws.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Pipe {
	private byte[] buf = new byte[4096];
	private int count;
	private boolean closed;

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("pipe closed");
		if (count + len > buf.length) {
			byte[] n = new byte[Math.max(buf.length * 2, count + len)];
			System.arraycopy(buf, 0, n, 0, count);
			buf = n;
		}
		System.arraycopy(b, off, buf, count, len);
		count += len;
		notifyAll();
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		while (count == 0 && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		// Bytes written before close are still handed out. Only an empty, closed pipe throws,
		// where an InputStream at end of stream would normally return -1.
		if (count == 0)
			throw new IOException("pipe closed");
		int n = Math.min(len, count);
		System.arraycopy(buf, 0, b, off, n);
		System.arraycopy(buf, n, buf, 0, count - n);
		count -= n;
		return n;
	}

	public synchronized int available() {
		return count;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	public final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			Pipe.this.read(b, 0, 1);
			return b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return Pipe.this.read(b, off, len);
		}

		@Override
		public int available() {
			return Pipe.this.available();
		}

		@Override
		public void close() {
			Pipe.this.close();
		}
	};

	public final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			Pipe.this.write(b, off, len);
		}

		@Override
		public void close() {
			Pipe.this.close();
		}
	};
}
