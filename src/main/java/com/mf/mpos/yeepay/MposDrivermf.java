/*
 * Connects to the card terminal through the Controler, over Bluetooth or audio, and hands the
 * caller an MposDevicemf through an MposDeviceEventListener. Each connect call initialises the
 * Controler in its mode, remembers the listener, connects synchronously and then calls success or
 * fail before returning. The constructor installs a Controler-wide callback that forwards device
 * plug-out to the most recent event listener as closed(). test drives a parameter and card-read
 * round trip, logging the account masked and raw card data only by length.
 */
package com.mf.mpos.yeepay;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.DeviceParamter;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;
import com.yeepay.mpos.support.MposDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MposDrivermf implements MposDriver {
	static String TAG = MposDrivermf.class.getSimpleName();
	/**
	 * Passed to Controler.Init on every connection.
	 */
	Context cxt;
	/**
	 * Set by each connect call before connecting, so plug-out reaches whichever listener asked
	 * last; null until the first connect.
	 */
	MposDeviceEventListener currentlistener;
	public MposDrivermf(Context context) {
		cxt = context;
		initDriver();
		// Controler.listener is set through the class, so a later MposDrivermf replaces this
		// callback. Plug-out reports closed() only when a listener has been set; plug-in is
		// ignored.
		Controler.listener= new Controler.IControlerListener() {

			@Override
			public void device_Plugout(String bluedevicename) {
				if (currentlistener != null)
					currentlistener.closed();
			}

			@Override
			public void device_Plugin(String bluedevicename) {

			}
		};
	}

	/**
	 * Manual exercise: connects to a fixed address; once connected it reads every parameter,
	 * writes sample values, reads them back, and reads one card with a listener that only logs.
	 */
	public static void test(Context context) {

		MposDrivermf c = new MposDrivermf(context);
		c.connectionDevice("00:11:22:33:44:55", new MposDeviceEventListener() {

			// 读所有参数
			Map<DeviceParamter, String> readall(MposDevice dev) {
				// Lists 24 parameter keys; getParameters returns their values, and each entry is
				// logged as name and value.
				List<DeviceParamter> p = new ArrayList<DeviceParamter>();
				p.add(DeviceParamter.DeviceParamTrmnlNo);
				p.add(DeviceParamter.DeviceParamMerchNo);
				p.add(DeviceParamter.DeviceParamBatchNo);
				p.add(DeviceParamter.DeviceParamFlowNo);
				p.add(DeviceParamter.DeviceParamSignFlag);
				p.add(DeviceParamter.DeviceParamSettleFlag);
				p.add(DeviceParamter.DeviceParamParamterVersion);
				p.add(DeviceParamter.DeviceParamParamterTaskId);
				p.add(DeviceParamter.DeviceParamSoftVersion);
				p.add(DeviceParamter.DeviceParamSoftTaskId);
				p.add(DeviceParamter.DeviceParamMerchNm);
				p.add(DeviceParamter.DeviceParamDebitTotalAmount);
				p.add(DeviceParamter.DeviceParamDebitTotalCount);
				p.add(DeviceParamter.DeviceParamCreditTotalAmount);
				p.add(DeviceParamter.DeviceParamCreditTotalCount);
				p.add(DeviceParamter.DeviceParamSignedDate);
				p.add(DeviceParamter.DeviceParamLastOrderPrintStatus);

				p.add(DeviceParamter.DeviceParamMerchCode);
				p.add(DeviceParamter.DeviceParamUpadteUrl);
				p.add(DeviceParamter.DeviceParamUnconfirmRecord);
				p.add(DeviceParamter.DeviceParamTmsFlag);
				p.add(DeviceParamter.DeviceParamPosYear);
				p.add(DeviceParamter.DeviceParamPosDate);
				p.add(DeviceParamter.DeviceParamPosSN);

				Map<DeviceParamter, String> r = dev.getParameters(p);
				for (Map.Entry<DeviceParamter, String> entry : r.entrySet()) {
					Log.d(TAG,
							entry.getKey().name() + " : " + entry.getValue());
				}
				return r;

			}

			// 写所有参数
			void writeall(MposDevice dev, Map<DeviceParamter, String> r) {

				// Overwrites each of the same 24 keys in the map readall returned, so a single
				// addParameters call writes them all.
				r.put(DeviceParamter.DeviceParamTrmnlNo, "12345678");
				r.put(DeviceParamter.DeviceParamMerchNo, "12345中文678");
				r.put(DeviceParamter.DeviceParamBatchNo, "654321");
				r.put(DeviceParamter.DeviceParamFlowNo, "1234567");
				r.put(DeviceParamter.DeviceParamSignFlag, "1");
				r.put(DeviceParamter.DeviceParamSettleFlag, "2");
				r.put(DeviceParamter.DeviceParamParamterVersion,
						"ParamterVersion");
				r.put(DeviceParamter.DeviceParamParamterTaskId, "6666");
				r.put(DeviceParamter.DeviceParamSoftVersion, "111");
				r.put(DeviceParamter.DeviceParamSoftTaskId, "2222");
				r.put(DeviceParamter.DeviceParamMerchNm, "60的方式的发送到发送到发送到分手费");
				r.put(DeviceParamter.DeviceParamDebitTotalAmount, "11111");
				r.put(DeviceParamter.DeviceParamDebitTotalCount, "22222");

				r.put(DeviceParamter.DeviceParamCreditTotalAmount, "33333");
				r.put(DeviceParamter.DeviceParamCreditTotalCount, "44444");
				r.put(DeviceParamter.DeviceParamSignedDate, "20150302012014");
				r.put(DeviceParamter.DeviceParamLastOrderPrintStatus, "3");

				r.put(DeviceParamter.DeviceParamMerchCode, "01234567890");
				r.put(DeviceParamter.DeviceParamUpadteUrl, "DeviceParamUpadteUrl");
				r.put(DeviceParamter.DeviceParamUnconfirmRecord, "55555");
				r.put(DeviceParamter.DeviceParamTmsFlag, "4");
				r.put(DeviceParamter.DeviceParamPosYear, "2015");
				r.put(DeviceParamter.DeviceParamPosDate, "20151126093121");
				r.put(DeviceParamter.DeviceParamPosSN, "DeviceParamPosSN");

				dev.addParameters(r);

			}
			MposCardListener carlistener = new MposCardListener() {
				
				@Override
				public void notifyReadCard() {
					
				}
				
				@Override
				public void cancelReadCard() {
					
				}
				
				@Override
				public void readCardSuccess(MposCardInfo cardInfo) {
					Log.v(TAG,"readCardSuccess");
					Log.v(TAG,"isICCard:"+cardInfo.isICCard());
					// Account number goes through maskAccount, track and tag 55 data show only
					// their lengths, and the expiry date only whether it is present; the remaining
					// byte fields go through Misc.hex2asc.
					Log.v(TAG,"getAccount:"+maskAccount(cardInfo.getAccount()));
					Log.v(TAG,"getIcTag55Data length:"+lengthOf(cardInfo.getIcTag55Data()));
					Log.v(TAG,"getTrack1Data length:"+lengthOf(cardInfo.getTrack1Data()));
					Log.v(TAG,"getTrack2Data length:"+lengthOf(cardInfo.getTrack2Data()));
					Log.v(TAG,"getTrack3Data length:"+lengthOf(cardInfo.getTrack3Data()));
					Log.v(TAG,"getIcAID:"+Misc.hex2asc(cardInfo.getIcAID()));
					Log.v(TAG,"getIcAPPNM:"+cardInfo.getIcAPPNM());
					Log.v(TAG,"getAccount:"+maskAccount(cardInfo.getAccount()));
					Log.v(TAG,"getIcAID:"+Misc.hex2asc(cardInfo.getIcAID()));
					Log.v(TAG,"getIcAPPLAB:"+cardInfo.getIcAPPLAB());
					Log.v(TAG,"getIcAPPNM:"+ cardInfo.getIcAPPNM());
					Log.v(TAG,"getIcATC:"+Misc.hex2asc(cardInfo.getIcATC()));
					Log.v(TAG,"getIcCardExpDate present:"+(cardInfo.getIcCardExpDate() != null));
					Log.v(TAG,"getIcCardSeqNumber:"+cardInfo.getIcCardSeqNumber());
					Log.v(TAG,"getIcTVR:"+Misc.hex2asc(cardInfo.getIcTVR()));
					Log.v(TAG,"getIcTSI:"+Misc.hex2asc(cardInfo.getIcTSI()));
					Log.v(TAG,"getIcTC:"+Misc.hex2asc(cardInfo.getIcTC()));
				}
				
				@Override
				public void notifyPinInput() {
					
				}
				
				@Override
				public void inputPinSuccess(MposCardInfo cardInfo) {
					
				}
				
				@Override
				public void failReadCard() {
					
				}
				
				@Override
				public void emvSecondIssuanceSuccess(MposCardInfo cardInfo) {
					
				}
				
				@Override
				public void cancelPinInput() {
					
				}
			};
			public void success(MposDevice dev) {
				// writeall fills the map the first readall returned; the card read starts only
				// after both parameter passes have finished.
				writeall(dev, readall(dev));
				readall(dev);
				dev.getMposCardReader().readCard(100, 30, carlistener);
			}

			@Override
			public void fail(String message) {

			}

			@Override
			public void closed() {

				Log.v(TAG,"MposDeviceEventListener closed");
			}
		});
	}

	/**
	 * Null gives null and 10 or fewer characters give "****". Longer accounts keep the first six
	 * and last four characters with one star per middle character, so length is kept: a
	 * 16-character account becomes six characters, six stars and four characters.
	 */
	private static String maskAccount(String account) {
		if (account == null) {
			return null;
		}
		if (account.length() <= 10) {
			return "****";
		}
		StringBuilder sb = new StringBuilder(account.substring(0, 6));
		for (int i = 6; i < account.length() - 4; i++) {
			sb.append('*');
		}
		sb.append(account.substring(account.length() - 4));
		return sb.toString();
	}

	/**
	 * Lets the log print 0 for absent data instead of throwing on null.
	 */
	private static int lengthOf(byte[] data) {
		return data == null ? 0 : data.length;
	}

	/**
	 * Last device that connected successfully; null until then, and a failed connection leaves it
	 * unchanged.
	 */
	MposDevice current = null;
	public void connectionDevice(String bluetoothAddress,
			MposDeviceEventListener listener) {
		Controler.Init(cxt, CONNECTMODE.BLUETOOTH, 0);
		currentlistener = listener;

		ConnectPosResult re = Controler.connectPos(bluetoothAddress);
		// connectPos has already returned here, so success or fail runs on the caller's thread
		// before connectionDevice returns.
		if (re.bConnected) {
			// The previous device's destory is called before it is replaced.
			if (current != null) {
				current.destory();
			}
			// The name comes from the system Bluetooth adapter and decides MposDevicemf's LCD and
			// keypad answers.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice mCurrentDevice = mBluetoothAdapter
					.getRemoteDevice(bluetoothAddress);
			current = new MposDevicemf(mCurrentDevice.getName());
			listener.success(current);
		} else {
			// Failure passes a fixed message to fail and keeps the previous device.
			listener.fail("连接失败");
		}

	}

	Handler mHandler=null;
	@SuppressLint("HandlerLeak")
	public void connectionDeviceByAudio(
			MposDeviceEventListener listener) {
		Controler.Init(cxt, CONNECTMODE.AUDIO, 0);
		currentlistener = listener;

		// Audio connects with an empty address and names the device "", which MposDevicemf never
		// reaches because it checks the audio mode before the name.
		ConnectPosResult re = Controler.connectPos("");
		if (re.bConnected) {
			if (current != null) {
				current.destory();
			}
			current = new MposDevicemf("");
			listener.success(current);
		} else {
			listener.fail("连接失败");
		}

	}

	@Override
	public MposDevice getCurrentDevice() {
		return current;
	}

	@Override
	public boolean initDriver() {
		return true;
	}
}
