/*
 * Keeps wired-headset and Bluetooth hands-free connection flags up to date from system broadcasts,
 * which the registering code must subscribe to. For wired plug and unplug it also notifies
 * Controler.listener, and on plug-in it sets music volume to maximum. The public flags are read
 * from outside; isHeadSetConnect starts from AudioManager's current state, and isHFPConnect starts
 * false until a broadcast arrives.
 */
package com.mf.mpos.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.mf.mpos.pub.Controler;

public class HeadsetPlugReceiver extends BroadcastReceiver
{
    final String TAG = "HeadsetPlugReceiver";
    public boolean isHeadSetConnect = false;
    public boolean isHFPConnect = false;

    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    
    public int sessionid = 0;
    
    public HeadsetPlugReceiver(AudioManager am) 
    {
    	// Taking the initial value from AudioManager makes the flag correct before the first plug
    	// broadcast arrives.
    	isHeadSetConnect = am.isWiredHeadsetOn();
    	m_am = am;
	}
    
    AudioManager m_am;
   
    public void onReceive(Context context, Intent intent)
    {    	
        Log.i(TAG, TAG + ": " + intent.getAction()+ " " + intent.getExtras());
        
        if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
		{
			// A missing extra yields -1, which never matches CONNECTED, so the flag is left
			// unchanged.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			Log.i(TAG, TAG + " state: " + state+ " AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED="+AudioManager.SCO_AUDIO_STATE_CONNECTED);
			
			// An SCO update only ever sets isHFPConnect; it is cleared only by a headset-profile
			// DISCONNECTED broadcast.
			if ( AudioManager.SCO_AUDIO_STATE_CONNECTED==state)
			{				
				if(!isHFPConnect){
					isHFPConnect = true;
				}
				Log.i(TAG, "isHFPConnect = "+isHFPConnect);
			}
		}
        else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
		{
			if (intent.hasExtra(BluetoothProfile.EXTRA_STATE))
			{
				// Intermediate states such as connecting or disconnecting fall through both
				// branches and leave the flag unchanged.
				if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)==BluetoothProfile.STATE_CONNECTED)
				{
					isHFPConnect = true;  				   			
				}
				else if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)==BluetoothProfile.STATE_DISCONNECTED)
				{
					isHFPConnect = false;	
					Log.i(TAG, "isHFPConnect = "+isHFPConnect);
				}
			}
		}
        else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
		{
			if (intent.hasExtra("state"))
			{
				// state 0 means unplugged and 1 means plugged; any other value changes nothing,
				// and Controler.listener must be set before these broadcasts arrive.
				if (intent.getIntExtra("state", 0)==0)
				{					
					
					isHeadSetConnect = false;
					// Clears the playback power-on flag, so playback has to power the device up
					// again after the next plug-in.
					MfAudioTrack.isplaypoweron = false;
					Controler.listener.device_Plugout("");
				}
				else if (intent.getIntExtra("state", 0)==1)
				{
					isHeadSetConnect = true;
					// Volume is set after the listener call, using flags 0, so no volume UI is
					// shown.
					Controler.listener.device_Plugin("");
					// 将媒体音量设置为最大  
					m_am.setStreamVolume(AudioManager.STREAM_MUSIC, m_am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);							
				}					
			}
		}
        else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        {   
        	// The home-key reason is only logged; other reasons and a missing reason are ignored.
        	String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY); 
            if (reason != null) {
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) 
                {   
                	Log.i(TAG,"home key press");                        
                }
            }
        }
    }
}
