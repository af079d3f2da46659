/*
 * Carries the byte stream over the phone's audio path, using the static MfAudioRecord and
 * MfAudioTrack classes for all state. connect turns options parsed from the address string into
 * static settings on those classes, starts recording and powers on playback. send plays one copied
 * frame. available, recv and clear read from MfAudioRecord.queueData. Because the settings are
 * static, they are shared by every instance and outlast a single connection.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;
import com.mf.mpos.pub.ModelConnectInfo;

import java.util.Map;

public class CommAudio implements IComm {

	@Override
	public void init(Context ct) {
		MfAudioTrack.Init(ct);
	}

	@Override
	public void destory() {
		disconnect();
		MfAudioTrack.destory();
	}

	@Override
	public boolean isConnected() {
		return MfAudioTrack.isconnect();
	}

	@Override
	public void clear() {
		// Each pass removes up to 1024 queued bytes and drops them. The loop ends once the queue
		// reports size 0.
		while (available() > 0) {
			byte[] bret = new byte[1024];
			recv(bret, 0, bret.length);
		}
	}

	private String serror;

	String TAG = "CommAudio";

	/**
	 * Writes only the first two slots: {1, 0} by default, or {1, 1} when Build.MODEL equals the
	 * one string checked. A third slot, if the caller allocates one, keeps its initial value.
	 */
	private void getDecodeFlag(int[] flag) {
		String model = Build.MODEL;
		flag[0] = 1;
		flag[1] = 0;
		if ("HUAWEI G750-T01".equals(model)) {
			flag[0] = 1;
			flag[1] = 1;
		}
	}

	public static Map<String, String> connectparse(String address) {
		return ModelConnectInfo.connectparse(address);
	}
	@Override
	public boolean connect(String address) {
		// When playback already reports connected, the address is not parsed, so none of its
		// options are applied.
		if (MfAudioTrack.isconnect()) {
			Log.w(TAG, "connect    MfAudioTrack.isconnect()");
			return true;
		}
		boolean save = false;
		int nBpsBase = 0;
		Map<String, String> c = connectparse(address);
		if (c.containsKey("audiosave")) {
			save = c.get("audiosave").equals("1");
			if (save) {
				// The values from AddressToValue are joined with '-'. For example, {3, 7, 2}
				// becomes "3-7-2".
				int[] p = ModelConnectInfo.AddressToValue(address);

				String s = "";
				for (int i = 0; i < p.length; i++) {
					if (i != 0) {
						s += '-';
					}
					s += p[i];
				}
				MfAudioRecord.paramstr = s;
			}
		}

		if (c.containsKey("setBpsBase")) {
			// Only 0 or 1 is accepted, and any other value leaves nBpsBase at 0. A non-numeric
			// value here or in the other numeric keys makes Integer.parseInt throw out of connect.
			int value = Integer.parseInt(c.get("setBpsBase"));
			if (value >= 0 && value <= 1)
				nBpsBase = value;
		}
		if (c.containsKey("sendleading")) {
			int value = Integer.parseInt(c.get("sendleading"));
			MfAudioTrack.sendleading = value;
		}
		if (c.containsKey("sendleading2")) {
			int value = Integer.parseInt(c.get("sendleading2"));
			MfAudioTrack.sendleading2 = value;
		}
		if (c.containsKey("nMaxVolume")) {
			int value = Integer.parseInt(c.get("nMaxVolume"));
			MfAudioTrack.nMaxVolume = value;
		}
		// When their key is absent, sendpacklen, audioSource and sendmode reset to 0, MIC and 0.
		// sendleading, sendleading2 and nMaxVolume keep whatever an earlier connect set.
		if (c.containsKey("nsendpacksize")) {
			int value = Integer.parseInt(c.get("nsendpacksize"));
			MfAudioTrack.sendpacklen = value;
		}else{
			MfAudioTrack.sendpacklen=0;
		}
		// The defaults from getDecodeFlag come first, so dflag0 and dflag1 can override either
		// slot.
		int[] flag = new int[3];
		getDecodeFlag(flag);
		if (c.containsKey("dflag0")) {
			int value = Integer.parseInt(c.get("dflag0"));
			flag[0] = value;
		}
		if (c.containsKey("dflag1")) {
			int value = Integer.parseInt(c.get("dflag1"));
			flag[1] = value;
		}
		if (c.containsKey("audioSource")) {
			int value = Integer.parseInt(c.get("audioSource"));
			MfAudioRecord.audioSource = value;
		}else{
			MfAudioRecord.audioSource = AudioSource.MIC;
		}
		if (c.containsKey("sendmode")) {
			int value = Integer.parseInt(c.get("sendmode"));
			MfAudioTrack.sendmode = value;
		}
		else{
			MfAudioTrack.sendmode = 0;
		}
		// All settings are stored before startRecord and powerOnPlay. The result is read after a
		// 100 ms pause that follows power-on.
		MfAudioRecord.setDecodeFlag(flag);
		MfAudioRecord.setBpsBase(nBpsBase);
		MfAudioRecord.startRecord(save, false);
		MfAudioTrack.powerOnPlay();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return MfAudioTrack.isconnect();
	}

	@Override
	public void disconnect() {
		MfAudioRecord.stopRecord();
		MfAudioTrack.isplaypoweron = false;
	}

	@Override
	public int send(byte[] senddata, int index, int len) {
		// The slice senddata[index, index + len) is copied into its own frame. The return is
		// always len, whatever playback does.
		MfAudioRecord.recvheaderdata = false;
		byte[] frame = new byte[len];
		for (int i = 0; i < len; i++)
			frame[i] = senddata[index + i];
		MfAudioTrack.startPlay(frame);
		return len;
	}

	@Override
	public int available() {
		return MfAudioRecord.queueData.size();
	}

	@Override
	public int recv(byte[] recvdata, int index, int len) {
		// Polls one byte at a time until len bytes are read or the queue is empty. For example,
		// with 3 bytes queued and len 10, it fills recvdata[index..index+2] and returns 3.
		int i = 0;
		for (i = 0; i < len; i++) {
			if (!MfAudioRecord.queueData.isEmpty()) {
				recvdata[i + index] = MfAudioRecord.queueData.poll().byteValue();
			} else {
				break;
			}
		}

		return i;
	}

}
