/*
 * Stand-in for a part of the host (the phone's Bluetooth under Robolectric): an RFCOMM socket
 * whose two directions are plain byte queues, so that any thread of the app may read or write
 * it (Robolectric's own socket uses java.io pipes, which fail once the last thread that used
 * one end has ended). Closing the socket, from either side, makes reads and writes on it fail.
 * A connect exception set on it makes connect() fail, as for a device that is not around.
 */
package selnetra.uuaid.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothSocket.class)
public class ShadowObdBluetoothSocket extends ShadowBluetoothSocket {
	private volatile boolean m_Closed;
	private final Channel m_ToApp = new Channel();
	private final Channel m_FromApp = new Channel();
	private volatile IOException m_ConnectException;

	/** What the device at the other end reads: the app's writes. */
	InputStream deviceInput() {
		return m_FromApp.in;
	}

	/** What the device at the other end writes: the app's reads. */
	OutputStream deviceOutput() {
		return m_ToApp.out;
	}

	@Override
	public void setConnectException(IOException connectException) {
		m_ConnectException = connectException;
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (m_ConnectException != null) throw m_ConnectException;
		super.connect();
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return m_ToApp.in;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return m_FromApp.out;
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		m_Closed = true;
		super.close();
	}

	private final class Channel {
		private final LinkedBlockingQueue<Integer> m_Bytes = new LinkedBlockingQueue<>();

		/**
		 * read(byte[], int, int) is not overridden, so InputStream's default loops on read() and
		 * blocks until the buffer is full or the socket closes, unlike Android's socket stream,
		 * which returns whatever has arrived; available() always gives 0.
		 */
		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				while (true) {
					if (m_Closed) throw new IOException("socket closed");
					try {
						Integer _b = m_Bytes.poll(50, TimeUnit.MILLISECONDS);
						if (_b != null) return _b;
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
			}
		};

		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				if (m_Closed) throw new IOException("socket closed");
				m_Bytes.add(b & 0xFF);
			}
		};
	}
}
