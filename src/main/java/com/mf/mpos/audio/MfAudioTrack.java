/*
 * Encodes byte payloads as a 16-bit mono PCM waveform at 44100 Hz and plays it through an Android
 * AudioTrack. Init must run first: it builds the bit waveforms, creates the track and registers a
 * headset-plug receiver whose connection flag gates powerOnPlay. startPlay frames the payload, or
 * each chunk of it, with packaging. writeFrame then encodes the frame bit by bit into the static
 * devBuff, and writeDev sends that batch to the track between play and stop.
 */
package com.mf.mpos.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.mf.mpos.util.Misc;

public class MfAudioTrack {
    private static final String LOG_TAG = "mf.audio.track";
    public static HeadsetPlugReceiver headsetPlugReceiver = null;

    public static final int WavMax = 32767;
    public static final int WavMin = -32768;

    public static final int STX_VAL = 0x55;
    public static final int STX_SEND_VAL = 0xaa;
    public static final int ETX_VAL = 255;
    public static final int STARTBIT = 0;

    public static AudioTrack mAudioTrack;

    private static int mAudioSampleFrequency;
    private static int minBufSize;

    /**
     * Ten-sample bit shapes. The h arrays start at WavMin and follow a high line, while the l
     * arrays start at WavMax and follow a low one, so every bit boundary flips the level. The 1
     * shapes flip again at sample 5, and the 0 shapes hold one level.
     */
    private static short[] hStateWrite1;
    private static short[] lStateWrite1;
    private static short[] hStateWrite0;
    private static short[] lStateWrite0;
    /**
     * Holds one batch per writeDev: 135000 samples, about 3.06 s or 13500 bits. writeBuff has no
     * bound check, so a longer batch throws ArrayIndexOutOfBoundsException.
     */
    private static short[] devBuff;

    private static int devBuffIndex = 0;// 每次写之前置0
    /**
     * 1 means the last bit ended at WavMax, which is also the Init value; 0 means it ended at
     * WavMin.
     */
    private static int currentLineState;

    static Context mContext;
    static boolean sendend = false;

    public static void Init(Context ct) {
        int lenPerSample = 0;
        currentLineState = 1;
        devBuff = new short[135000];

        mAudioSampleFrequency = 44100;

        // 44100 / 4410 gives 10 samples per bit, so 4410 bits per second.
        lenPerSample = mAudioSampleFrequency / 4410;
        hStateWrite1 = new short[lenPerSample];
        lStateWrite1 = new short[lenPerSample];
        hStateWrite0 = new short[lenPerSample];
        lStateWrite0 = new short[lenPerSample];

        int i = 0;
        for (i = 0; i < lenPerSample; i++) {
            if (i < lenPerSample / 2)
            {

                hStateWrite1[i] = WavMin;
                hStateWrite0[i] = WavMin;
                lStateWrite1[i] = WavMax;
                lStateWrite0[i] = WavMax;
            } else {
                hStateWrite1[i] = WavMax;
                hStateWrite0[i] = WavMin;
                lStateWrite1[i] = WavMin;
                lStateWrite0[i] = WavMax;
            }
        }

        int channel = AudioFormat.CHANNEL_OUT_MONO;
        int format = AudioFormat.ENCODING_PCM_16BIT;
        minBufSize = AudioTrack.getMinBufferSize(mAudioSampleFrequency, channel, format);

        if (mAudioTrack != null)
            mAudioTrack.release();

        // In MODE_STREAM the short-array write in writeDev blocks until the whole batch is queued.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleFrequency, channel, format, minBufSize, AudioTrack.MODE_STREAM);

        mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }

            @Override
            public void onMarkerReached(AudioTrack track) {
                sendend = true;
            }
        });

        // With an Activity, registration runs on the UI thread. Unregistering first means repeated
        // Init calls never leave two receivers registered. A receiver on an earlier context is
        // unregistered from that context before it is replaced.
        unregisterReceiver();
        mContext = ct;
        if (mContext != null) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unregisterReceiver();
                        registerReceiver();
                    }
                });
            } else {
                unregisterReceiver();
                registerReceiver();
            }
        }
    }

    /**
     * Uses whatever mContext holds now, which is why Init calls it before replacing mContext.
     * Errors are only printed, and the field is cleared either way.
     */
    static void unregisterReceiver() {
        if (headsetPlugReceiver != null) {
            try {
                mContext.unregisterReceiver(headsetPlugReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        headsetPlugReceiver = null;
    }

    /**
     * Needs mContext set. Any exception is printed and swallowed, so headsetPlugReceiver can be
     * left null and powerOnPlay then plays nothing.
     */
    static void registerReceiver() {
        try {
            AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            headsetPlugReceiver = new HeadsetPlugReceiver(audioManager);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            mContext.registerReceiver(headsetPlugReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isplaypoweron = false;

    public static boolean isconnect() {
        return isplaypoweron;
    }

    public static void destory() {
        if (mContext != null) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unregisterReceiver();
                    }
                });
            } else {
                unregisterReceiver();
            }
        }
    }

    public static void testvol() {
        mAudioTrack.setStereoVolume(1.0f, 1.0f);
    }

    /**
     * A run of 1 bits is a steady square wave of 5 low and 5 high samples, which is 4410 Hz.
     */
    private static void setIdleState(int bits) {
        int i = 0;
        for (i = 0; i < bits; i++) {
            writeBit(1);
        }
    }

    private static int writeBuff(short[] data, int offset, int len) {
        int i;
        for (i = 0; i < len; ++i) {
            devBuff[devBuffIndex] = data[i];
            devBuffIndex++;
        }
        return len;
    }

    /**
     * Rewinding devBuffIndex starts the next batch empty. n, the sample count written or a
     * negative error code, is only logged.
     */
    private static void writeDev() {
        int n = mAudioTrack.write(devBuff, 0, devBuffIndex);
        Log.d(LOG_TAG, "writeDev devBuffIndex=" + devBuffIndex + " n=" + n);
        devBuffIndex = 0;
    }

    /**
     * A 1 keeps the state. For example, from state 1, hStateWrite1 runs WavMin then WavMax and
     * ends high again.
     */
    private static void write1() {
        if (currentLineState == 0) {
            writeBuff(lStateWrite1, 0, lStateWrite1.length);
            currentLineState = 0;
        } else {
            writeBuff(hStateWrite1, 0, hStateWrite1.length);
            currentLineState = 1;
        }
    }

    /**
     * A 0 holds one level, so it flips the state. For example, from state 1, hStateWrite0 is all
     * WavMin and ends low, giving state 0.
     */
    private static void write0() {
        if (currentLineState == 0) {
            writeBuff(lStateWrite0, 0, lStateWrite0.length);
            currentLineState = 1;
        } else {
            writeBuff(hStateWrite0, 0, hStateWrite0.length);
            currentLineState = 0;
        }
    }

    private static void writeBit(int bitData) {
        if (bitData == 1) {
            write1();
        } else if (bitData == 0) {
            write0();
        }
    }

    private static void stopPlay() {
    }

    /**
     * Sends the least significant bit first, then an optional even-parity bit, and returns the
     * count of ones. Example 0x83: the bits 1,1,0,0,0,0,0,1 hold three ones, so the parity bit is
     * 1.
     */
    private static int writeByteData(byte byteData, boolean isParityCheck) {
        int mParityCheck = 0;
        int bitData2 = 0;
        for (int j = 0; j < 8; j++) {
            bitData2 = byteData >> j & 0x01;
            writeBit(bitData2);
            mParityCheck += bitData2;
        }
        if (isParityCheck) {
            if (mParityCheck % 2 == 0) {
                writeBit(0);
            } else {
                writeBit(1);
            }
        }
        return mParityCheck;
    }

    /**
     * Counts of idle 1 bits sent before and after each frame: 300 bits is about 68 ms and 100 bits
     * about 23 ms.
     */
    public static int sendleading = 300;
    public static int sendleading2 = 100;

    /**
     * The 400 idle bits plus 9 bits per frame byte must fit in 13500 bits, so a frame can hold at
     * most 1455 bytes.
     */
    private static void writeFrame(byte[] frame) {
        int i = 0;
        devBuffIndex = 0;

        setIdleState(sendleading); // 起始空闲

        for (i = 0; i < frame.length; i++) {
            if (i >= frame.length) {
                break;
            }
            if ((i > 0) && (i < frame.length - 1)) {
                writeByteData(frame[i], true);// 数据
            } else {
                writeByteData(frame[i], true);// STX/ETX
            }
        }
        setIdleState(sendleading2); // 结束空闲

        mAudioTrack.play();
        writeDev();
        mAudioTrack.stop();
    }

    /**
     * Plays 0x83 without parity, which is 80 samples. It relies on the last writeDev having left
     * devBuffIndex at 0.
     */
    public static void testAudio() {

        mAudioTrack.play();
        int j = 0;
        for (j = 0; j < 1; j++) {

            writeByteData((byte) 0x83, false);

        }
        writeDev();
        mAudioTrack.stop();
    }

    /**
     * The target is nMaxVolume percent of the music stream maximum, e.g. max 15 at 60 gives 9.
     * Outside 11..100 the full maximum is used. If setting the volume does not stick, three raise
     * steps follow with the volume UI shown.
     */
    static void setnMaxVolume() {
        AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        int nCurrent = 0;
        int nMax = 0;

        nCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if ((nMaxVolume > 10) && (nMaxVolume <= 100)) {
            nMax = (nMax * nMaxVolume) / 100;
        }

        if (Math.abs(nCurrent - nMax) > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nMax, 0);
            Log.w(LOG_TAG, "audioManager.setStreamVolume " + nMax);
        }

        nCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (Math.abs(nCurrent - nMax) > 0) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            Log.w(LOG_TAG, "audioManager.adjustStreamVolume ");
        }
    }

    public static int nMaxVolume = 100;

    /**
     * Plays only when the receiver reports a headset: 1000 pairs of 0 and 1 bits, which is 20000
     * samples or about 0.45 s. The outcome is recorded in isplaypoweron.
     */
    public static boolean powerOnPlay() {
        int j = 0;
        if ((headsetPlugReceiver != null) && headsetPlugReceiver.isHeadSetConnect) {
            setnMaxVolume();
            mAudioTrack.play();
            j = 0;
            for (j = 0; j < 1000; j++) {
                writeBit(0);
                writeBit(1);
            }
            writeDev();
            mAudioTrack.stop();
            Log.w(LOG_TAG, "powerOnPlay ");
            isplaypoweron = true;
            return isplaypoweron;

        } else {
            isplaypoweron = false;
        }
        return false;
    }

    /**
     * Payload bytes per frame, with 0 meaning a single frame for the whole payload. sendmode 1
     * plays the powerOnPlay tone before sending.
     */
    public static int sendpacklen = 0;
    public static int sendmode = 0;

    public static void startPlay(byte[] pdata) {

        if (sendmode == 1) {
            powerOnPlay();
        }

        // Example: 250 bytes with sendpacklen 100 go out as frames of 100, 100 and 50 bytes, each
        // followed by Misc.Sleep(100). An empty payload sends nothing on this path.
        if (sendpacklen != 0) {
            int sendlen = 0;
            byte[] subdata;
            while (pdata.length > sendlen) {
                if ((pdata.length - sendlen) > sendpacklen) {
                    subdata = new byte[sendpacklen];
                } else {
                    subdata = new byte[pdata.length - sendlen];
                }

                System.arraycopy(pdata, sendlen, subdata, 0, subdata.length);
                byte[] frame = packaging(subdata);
                writeFrame(frame);
                sendlen = sendlen + subdata.length;
                Misc.Sleep(100);
            }

        } else {

            byte[] frame = packaging(pdata);
            writeFrame(frame);
        }
        MfAudioRecord.recvheaderdata = false;

    }

    /**
     * Frame layout: 0xAA, two length bytes, the payload, an XOR checksum over the length bytes and
     * payload, then 0xFF. bpsBase sits in bits 6 and 7 of the high length byte, clear of any
     * length up to 1023. Example: payload 01 02 with bpsBase 1 gives AA 40 02 01 02 41 FF.
     */
    private static byte[] packaging(byte[] pdata) {

        int frameLength = pdata.length;
        int bpsBase = MfAudioRecord.getBpsBase();
        int nFrameField = 0;
        byte[] frame = new byte[frameLength + 5];
        frame[0] = (byte) STX_SEND_VAL;
        nFrameField = (frameLength);
        byte frameFieldHigh = (byte) ((nFrameField >> 8) + (bpsBase << 6));
        byte frameFieldLow = (byte) (nFrameField);

        frame[1] = frameFieldHigh;
        frame[2] = frameFieldLow;
        System.arraycopy(pdata, 0, frame, 3, frameLength);
        int cdata = 0;
        int i = 0;
        for (i = 1; i < frame.length - 2; i++) {
            cdata = cdata ^ frame[i];
        }
        frame[frameLength + 3] = (byte) cdata;
        frame[frameLength + 4] = (byte) ETX_VAL;
        return frame;

    }

}
