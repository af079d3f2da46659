/*
 * Captures 44.1 kHz mono 16-bit PCM from the microphone, or reads raw PCM from a test file, on a
 * background thread. Each chunk goes to the native decoder, and decoded bytes are queued in
 * queueData for consumers. Callers and the thread coordinate through isRecording and the volatile
 * status (0 ready, 1 recording, 2 stopped). startRecord waits for status 0, starts the thread and
 * waits for 1; stopRecord clears isRecording, waits for 2, optionally saves a WAV file, then sets
 * 0. The decoder mode comes from m_decodeFlag and m_bpsBase when the thread starts, so both must
 * be set before startRecord.
 */
package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.mf.audio.decode.NativeAudioDecode;
import com.mf.mpos.util.Misc;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MfAudioRecord {

	private static final String LOG_TAG = "mf.audio.record";
	private static int sampleRateInHz = 44100;
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	private static volatile boolean isRecording = false;
	private static ArrayList<short[]> listSave = new ArrayList<short[]>();
	public static ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();
	/**
	 * Raw chunks for communication use; once more than 100 are waiting the whole queue is dropped,
	 * so a slow consumer loses all buffered audio.
	 */
	public static ConcurrentLinkedQueue<short[]> queueComm = new ConcurrentLinkedQueue<short[]>();
	private static AudioRecordThread mAudiorecordthread;
	private static boolean m_comm = false;// /communication
	private static boolean m_save = false;

	/**
	 * 0 ready, 1 recording, 2 stopped
	 */
	private static volatile int status = 0;

	public static int wavTotal = 0;
	public static int bit0Total = 0;
	public static int bit1Total = 0;
	public static int byteTotal = 0;
	public static int dataTotal = 0;
	public static String dataStr = "";
	private static int m_bpsBase = 1;
	/**
	 * Element 0 minus one is the native functype; the array is stored by reference, so the
	 * test-file override in run() writes into whatever array was passed to setDecodeFlag.
	 */
	private static int[] m_decodeFlag = {1, 0};
	public static boolean recvheaderdata = false;
	/**
	 * When set, the thread reads this file from the SD "audio" directory instead of the
	 * microphone.
	 */
	static String testfilename = null;
	
	public static void setDecodeFlag(int[] flag){
		m_decodeFlag = flag;
	}
	public static void setBpsBase(int type) {
		m_bpsBase = type;
		Log.w(LOG_TAG, "setBpsBase " + type);
	}
	public static int getBpsBase() {
		return m_bpsBase;
	}
	
	public static void initParam() {
	}

	public static void initTotal() {
	}

	public static int audioSource = AudioSource.MIC;

	public static void startRecord(boolean save, boolean comm) {
		Log.i(LOG_TAG, "startRecord ");

		{
			// Waits up to 100 × 100 ms for a previous session to reach status 0, then continues
			// even if it has not.
			int ntry = 100;
			// 幂等措施
			while (MfAudioRecord.status != 0 && ntry > 0) {
				ntry -= 1;
				Misc.Sleep(100);
				Log.e(LOG_TAG, "startRecord wait status "+ MfAudioRecord.status);
			}
		}
		
		m_save = save;
		m_comm = comm;
		isRecording = true;
		recvheaderdata = false;
		// Audio saved from an earlier session is discarded here.
		listSave.clear();
		initParam();
		initTotal();

		byte[] bver = new byte[64];
		NativeAudioDecode.lib_ver(bver);
		final String ver = MfAudioMisc.BytesToStrByJni(bver);
		Log.w(LOG_TAG, "lib ver:" + ver);

		// Resetting to 0 before start lets the wait below see the new thread's own change to 1.
		status = 0;
		mAudiorecordthread = new AudioRecordThread();
		mAudiorecordthread.start();
		int ntry = 100;
		// 幂等措施
		while (MfAudioRecord.status != 1 && ntry > 0) {
			ntry -= 1;
			Misc.Sleep(100);
			Log.i(LOG_TAG, "startRecord wait status2 "+ MfAudioRecord.status);
		}
	}

	
	public static void stopRecord() {
		if (!isRecording) {
			return;
		}

		// The thread checks this flag once per chunk, so it stops after the read in progress.
		isRecording = false;

		int ntry = 100;
		// 幂等措施
		while (MfAudioRecord.status != 2 && ntry > 0) {
			ntry -= 1;
			Misc.Sleep(300);
			Log.i(LOG_TAG, "stopRecord wait status "+ MfAudioRecord.status);
		}
		if (m_save) {
			saveData();
			listSave.clear();
		}
		status = 0;
	}

	public static void decode_mode_init() 
	{
		Log.w(LOG_TAG, "decode_mode_init " + getfunctype()+" "+m_bpsBase);
		NativeAudioDecode.decode_mode_init(getfunctype(), m_bpsBase);
	}

	public static int decode_mode_proc(short[] wavBuff, int wavCount,
			byte[] dataBuff, int[] dataCount) {
		return NativeAudioDecode.decode_mode_proc(getfunctype(), wavBuff, wavCount, dataBuff,dataCount);
	}
	static public int nfudu=0; //幅度
	static public int npacklen = 0; 
	static public int leadingnumber=0;
	public static String paramstr;
	static int getfunctype() {
		// For example the default flag 1 gives functype 0, and the test-file value 3 gives 2.
		return m_decodeFlag[0] - 1;
	}

	private static class AudioRecordThread extends Thread {

		/**
		 * This is a byte count but also serves as the sample count of rbuf, so each read asks for
		 * up to this many 16-bit samples.
		 */
		int bufSizeInBytes = 10 * android.media.AudioRecord
				.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

		public AudioRecordThread() {
		}

		/**
		 * Recreates the recorder up to 9 times, 500 ms apart, releasing each failed one; it can
		 * still return an uninitialized recorder, and then startRecording throws and the session
		 * ends.
		 */
		AudioRecord createAudioRecord() {
			int trycount = 10;
			AudioRecord ret = new AudioRecord(audioSource, sampleRateInHz,
					channelConfig, audioFormat, bufSizeInBytes);
			Log.i(LOG_TAG, "mAudioRecord.getState() " + ret.getState());
			while (ret.getState() == AudioRecord.STATE_UNINITIALIZED
					&& trycount > 0) {
				trycount -= 1;
				if (trycount > 0) {
					ret.release();
					Misc.Sleep(500);
					Log.e(LOG_TAG, "new AudioRecord  trycount="
							+ trycount);
					ret = new AudioRecord(audioSource, sampleRateInHz,
							channelConfig, audioFormat, bufSizeInBytes);
				}
			}
			return ret;
		}
		
		@Override
		public void run() {
			try {
				status = 0;
				
				// a test file forces the decode type and bps base
				if(testfilename != null){
					// A test file forces functype 2 and bps base 1 before the decoder is
					// initialized.
					m_decodeFlag[0] = 3 ;
					m_bpsBase = 1;
				}

				// decoder init
				int mLen = bufSizeInBytes;
				short[] rbuf = null;
				// The native decoder is reset for this session's mode before any chunk reaches
				// decode_mode_proc.
				decode_mode_init();
				rbuf = new short[mLen];

				AudioRecord mAudioRecord = null;
				FileInputStream fs = null;
				if (testfilename == null) {
					try {
						mAudioRecord = createAudioRecord();

						// begin to record
						mAudioRecord.startRecording();
					} catch (Exception e) {
						e.printStackTrace();
						// Without a running recorder every read fails at once, so the session ends.
						if (mAudioRecord != null)
							mAudioRecord.release();
						throw e;
					}
				} else {
					String filePath = MfAudioMisc.getSDPath("audio",testfilename);
					fs = new FileInputStream(filePath);// 读文件
				}
				
				// recording
				status = 1;
				while (isRecording) {

					int rlen = 0;
					if (testfilename != null) {
						byte[] b = new byte[mLen * 2];
						// mLen * 2 bytes fill exactly mLen samples of rbuf; end of file exits the
						// loop just as a stop would.
						int llen = fs.read(b, 0, mLen * 2);
						if (llen == -1) {
							break;//end read,quit
						}

						for (int i = 0; i < llen; i += 2) {
							// Little-endian: the low byte is masked to stop sign extension and the
							// high byte keeps the sign, so bytes 0x34, 0x12 give 0x1234.
							rbuf[i / 2] = (short) ((b[i + 1] << 8) | (b[i + 0] & 0xff));
						}

						rlen = llen / 2;
					} else {
						rlen = mAudioRecord.read(rbuf, 0, mLen);
					}

					if (rlen > 0) {
						// Copying is needed because rbuf is reused by the next read, while the
						// chunk stays in listSave and queueComm.
						short[] tmpBuf = new short[rlen];
						System.arraycopy(rbuf, 0, tmpBuf, 0, rlen);
						wavTotal += rlen;

						if (m_save) {
							listSave.add(tmpBuf);
						}
						if (m_comm) {
							queueComm.add(tmpBuf);
							if (queueComm.size() > 100) {
								queueComm.clear();
							}
						}
						// Decoding runs on this thread, so slow decoding delays the next read.
						MfAudioRecord.decodeF2FWave(tmpBuf);
					}
				}

				// stop recording
				if (testfilename == null) {
					try {
						if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							// Waits for the recorder to report STOPPED before releasing it.
							mAudioRecord.stop();
							
							while(mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED){
								Log.w(LOG_TAG," wait ! AudioRecord.RECORDSTATE_STOPPED ");
								Misc.Sleep(100);
							}
						} else {
							Log.w(LOG_TAG, "stop mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
						}
						mAudioRecord.release();
						mAudioRecord = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					fs.close();
				}

			} catch (Throwable t) {
				// Any failure, even at startup, is only logged; status still becomes 2 so
				// stopRecord's wait can finish.
				Log.e(LOG_TAG, t.toString());
			}
			status = 2;
			
		}
	}

	public static void decodeF2FWave(short[] shortArrlist) {
		decodeF2FWave1(shortArrlist);
	}

	private static void decodeF2FWave1(short[] perWave) {
	
		// Each chunk can yield at most 4096 decoded bytes; the native call writes the real count
		// into dataCount1[0].
		byte[] dataBuff1 = new byte[4096];
		int[] dataCount1 = new int[1];
		dataCount1[0] = 0;
		int nret = decode_mode_proc(perWave, perWave.length, dataBuff1, dataCount1);
		// A return of 1 sets recvheaderdata, which stays true until the next startRecord.
		if(nret == 1){
			recvheaderdata = true;
		}
		
		if (dataCount1[0] > 0) {
			for (int i = 0; i < dataCount1[0]; i++) {
				queueData.add(dataBuff1[i]);
			}
			Log.d(LOG_TAG, "recv data1:" + dataCount1[0]);
		}
	}

	// save
	private static void saveData() {

		// First pass counts the samples so the byte buffer can be sized at two bytes per sample.
		int totalcount = 0;
		int sc = listSave.size();
		for (int i = 0; i < sc; i++) {
			short[] tsout = listSave.get(i);
			totalcount += tsout.length;
		}
		byte[] procBuff = new byte[totalcount * 2];
		totalcount = 0; // reuse
		if (sc != listSave.size()) {
			Log.w(LOG_TAG, "save error");
		}

		for (int i = 0; i < sc; i++) {
			short[] tsout = listSave.get(i);
			for (int j = 0; j < tsout.length; j++) {
				// Written low byte first, the same little-endian order the test-file reader
				// expects.
				procBuff[totalcount + 1] = ((byte) ((tsout[j] >> 8) & 0xFF));
				procBuff[totalcount] = ((byte) (tsout[j] & 0xFF));
		
				totalcount += 2;
			}
		}
		String fileName = MfAudioMisc.get_date_time("yyyyMMddHHmmss");
		// The name is a timestamp plus "-" and paramstr; string concatenation turns a null
		// paramstr into "null".
		fileName += "-"+paramstr;
		String filePath = MfAudioMisc.getSDPath("audio", fileName);
		MfAudioMisc.saveWaveFile(filePath, procBuff, sampleRateInHz);
	}
}
