/*
 * Runs one request and reply with a reader over the active transport, which is audio by default
 * and Bluetooth once init selects it. blue_comm_prc has a MessageSend build its frame, then
 * sendandrecv writes it. ReceiveData then scans for an "MF" header, a BCD length and a matching ID
 * byte, and returns the frame length or a negative TRANSERROR code that MessageRecv maps to a
 * COMMRET. All state is static and shared: the active transport, the init flag, the contexts and
 * the cancel flag. Call init before connect, and connect before any exchange.
 */
package com.mf.mpos.message;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.message.comm.CommBluetooth;
import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;

import java.io.IOException;

public class MessageComm {
	/**
	 * The codes are negative so they can't be mistaken for a received frame length, which is at
	 * least 6.
	 */
	enum TRANSERROR {
		CONNECTERROR(-1), SENDERROR(-2), RECVTIMEOUTERROR(-3), USERCANCELERROR(
				-4), DISCONNECTERROR(-5), OTHERERROR(-7);
		private int merr = -7;

		private TRANSERROR(int status) {
			this.merr = status;
		}

		public int toInt() {
			return merr;
		}
	}

	static String TAG = "MessageComm";

	static IComm commbluetooth = new CommBluetooth();
	static IComm commAudio = new CommAudio();
	static IComm comm = MessageComm.commAudio;

	public static MessageRecv blue_comm_prc(MessageSend send) {
		return MessageComm.blue_comm_prc(send, 5000); // 5s
	}

	public static MessageRecv blue_comm_prc(MessageSend msg, int timeout) {
		// When the link is closed this returns SENDERROR at once, which convertBluetoothCommErr
		// reports as CONNDISCONNECT.
		if (!isConnected()) {
			return new MessageRecv(null,
					TRANSERROR.SENDERROR.toInt());
		}

		// ReceiveData drops any incoming frame whose declared length is larger than this 2048-byte
		// receive buffer.
		byte[] send = new byte[2048];
		byte[] recv = new byte[2048];

		int len = msg.createPacket(send);
		len = sendandrecv(send, len, recv, timeout);

		if (len == TRANSERROR.DISCONNECTERROR.toInt()) // 注意取消返回TRANSERROR.USERCANCELERROR.toInt()
		{
			// 断开连接.
			Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
			Controler.disconnectPos();
		}

		MessageRecv ret = new MessageRecv(recv, len);

		// CANCEL comes either from a setcancel during the wait or from a device status code that
		// maps to CANCEL, and either one resets the reader.
		if (ret.getCommRet() == CommEnum.COMMRET.CANCEL) {
			Controler.ResetPos();
		}

		return ret;
	}

	public static MessageRecv blue_comm_prc(MessageSend msg, int timeout,
			int trycount) {
		MessageRecv ret = null;

		// Only TIMEOUT is retried, and any other result is returned at once. A trycount of zero or
		// less returns null. Each attempt rebuilds the frame with a new ID, so a late reply to an
		// earlier attempt fails the ID check.
		while (trycount > 0) {
			ret = blue_comm_prc(msg, timeout);
			if (ret.getCommRet() != CommEnum.COMMRET.TIMEOUT) {
				break;
			}
			trycount--;
			Log.w(TAG, "blue_comm_prc TIMEOUT" + " trycount " + trycount);
		}

		return ret;
	}

	// connect-----------------------------------------

	static boolean isInit = false;
	static Context s_context = null;

	public static Context s_appcontext = null;

	public static void init(Context context, CommEnum.CONNECTMODE type) {
		// A new context or a changed mode destroys the current transport and clears isInit, so the
		// block at the end initialises the chosen one.
		if (s_context != context) {
			destory();

			s_context = context;
		}

		if (s_context != null)
			s_appcontext = s_context.getApplicationContext();

		CommEnum.CONNECTMODE lasttype = getmode();
		if (lasttype != type) {
			destory();
			if (type == CommEnum.CONNECTMODE.BLUETOOTH) {
				comm = commbluetooth;
			} else {
				comm = commAudio;
			}
		}

		if (isInit == false) {
			comm.init(context);
			isInit = true;
		}
	}

	public static CommEnum.CONNECTMODE getmode() {
		// The mode is judged by class-name suffix, so any transport whose class name doesn't end
		// in CommAudio counts as Bluetooth.
		String itemname = comm.getClass().getName();
		if (itemname.endsWith("CommAudio")) {
			return CommEnum.CONNECTMODE.AUDIO;
		} else {
			return CommEnum.CONNECTMODE.BLUETOOTH;
		}
	}

	public static void destory() {
		try {
			comm.destory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		isInit = false;
	}

	public static boolean isConnected() {
		return comm.isConnected();
	}

	public static boolean connect(String address) {
		// This clears a cancel left over from an earlier transaction, which would otherwise end
		// the next receive at once.
		iscancel = false; // reset cancel
		return comm.connect(address);
	}

	public static void disconnect() {
		comm.disconnect();
	}

	/**
	 * Waits until exactly len bytes have arrived at recvdata[index], polling every 10 ms. It
	 * returns false on cancel or timeout and leaves any partial bytes where they landed.
	 */
	static boolean recv(byte[] recvdata, int index, int len, int timeout)
			throws InterruptedException {
		int inCount = 0;

		long startm = System.currentTimeMillis();

		while (System.currentTimeMillis() - startm < timeout) {
			if (iscancel)
				return false;

			if (comm.available() > 0) {
				inCount += comm.recv(recvdata,
						index + inCount, len - inCount);
				if (inCount == len) {
					return true;
				}
			} else {

				Thread.sleep(10);
			}
		}

		return false;
	}

	public static int ReceiveData(int timeout, byte[] databytes)
			throws IOException {

		byte[] buffer = databytes;

		int inCount = 0;

		int len = 0;

		long startm = System.currentTimeMillis();

		while (System.currentTimeMillis() - startm < timeout) {
			if (iscancel) // 用户取消
				return TRANSERROR.USERCANCELERROR.toInt();

			if (comm.isConnected() == false)
				return TRANSERROR.DISCONNECTERROR.toInt();

			try {

				if (comm.available() > 0) {
					// 帧头 "MF"
					if ((inCount == 0)
							&& (comm.recv(buffer, inCount, 1) == 1)
							&& (buffer[inCount] == (byte) 0x4D)) {
						inCount++;

						if ((comm.recv(buffer, inCount, 1) == 1)
								&& (buffer[inCount] == (byte) 0x46)) {
							inCount++;
						} else {
							inCount = 0;
						}

						len = 0;
					}

					if ((inCount >= 2) && (inCount < 4)) {
						inCount += comm.recv(buffer, inCount, 4 - inCount);

						if (inCount == 4) {

							String d1 = String.format("%02X",
									buffer[2] & 0xFF);
							String d2 = String.format("%02X",
									buffer[3] & 0xFF);
							// The two length bytes are BCD, so their hex text is parsed as
							// decimal. 6 is added for the header, length field, terminator and
							// LRC. For example, 0x01 0x23 gives 123 + 6 = 129 bytes. A non-BCD
							// nibble throws, and the catch below restarts the scan.
							len = Integer.parseInt(d1) * 100
									+ Integer.parseInt(d2) + 2 + 2 + 1 + 1;

							if (len > buffer.length) {
								Log.w(TAG, "ReceiveData length error " + len);
								inCount = 0;
								len = 0;
							}

						}

					}

					if (inCount >= 4) {
						inCount += comm
								.recv(buffer, inCount, len - inCount);

						if (inCount == len) {

							boolean isid = false;

							// The reply must carry the request ID plus one, so a request sent with
							// 41 expects 42. When ID is 127 the sum is 128, which no byte can
							// equal, so the wrap to 0 is checked separately.
							if (MessageSend.ID + 1 == buffer[7]) {
								isid = true;
							}
							if (MessageSend.ID == 127 && buffer[7] == 0) {
								isid = true;
							}

							if (isid) {
								return inCount;
							} else {
								Misc.traceHex(TAG, "recv data:", buffer,
										inCount);

								Log.w(TAG, "ReceiveData id error");

								inCount = 0;
							}

						}
					}

				} else {
					Thread.sleep(10);
				}

			} catch (Exception e) {
				// A read failure or a bad length digit resets the frame state and pauses 300 ms
				// before scanning again.
				Log.e(TAG, "socket read fail." + e.getMessage());
				inCount = 0;
				len = 0;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (iscancel)
			return TRANSERROR.USERCANCELERROR.toInt();

		if (comm.isConnected() == false)
			return TRANSERROR.DISCONNECTERROR.toInt();

		return TRANSERROR.RECVTIMEOUTERROR.toInt();
	}

	public static boolean iscancel = false;

	public static void setcancel(boolean cancel) {
		iscancel = cancel;
	}

	public static CommEnum.COMMRET convertBluetoothCommErr(int err) {
		if (err == TRANSERROR.CONNECTERROR.toInt()) {
			return CommEnum.COMMRET.CONNFAIL;
		} else if (err == TRANSERROR.SENDERROR.toInt()) {
			return CommEnum.COMMRET.CONNDISCONNECT;
		} else if (err == TRANSERROR.RECVTIMEOUTERROR.toInt()) {
			return CommEnum.COMMRET.TIMEOUT;
		} else if (err == TRANSERROR.USERCANCELERROR.toInt()) {
			return CommEnum.COMMRET.CANCEL;
		} else if (err == TRANSERROR.DISCONNECTERROR.toInt()) {
			return CommEnum.COMMRET.CONNDISCONNECT;
		} else {
			return CommEnum.COMMRET.OTHERERR;
		}
	}

	public static int sendandrecv(byte[] send, int len, byte[] recv, int timeout) {
		setcancel(false);
		try {

			comm.clear();

			long startm = System.currentTimeMillis();

			int nsendret = comm.send(send, 0, len);
			// A partial write is reported as SENDERROR without waiting for a reply.
			if (nsendret == len) {
				Misc.traceHex(TAG, "send data:", send, len);
				int r = ReceiveData(timeout, recv);
				if (r > 0) {
					Misc.traceHex(TAG, "recv data:", recv, r);
				}

				long t = System.currentTimeMillis() - startm;

				// Logs elapsed ms and bytes per second for send plus receive, and the t > 0 guard
				// avoids dividing by zero. r may be a negative error code at this point.
				String s = String.format(
						"t=%d sendlen=%d recvlen=%d  d= %d ", t, len, r,
						t > 0 ? (long) (len + r) * 1000 / t : 0L);
				s += " recvheaderdata=" + MfAudioRecord.recvheaderdata;

				Log.w(TAG, s);

				return r;
			}

			return TRANSERROR.SENDERROR.toInt();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return TRANSERROR.OTHERERROR.toInt();
	}

}
