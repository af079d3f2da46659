/*
 * Carries the byte stream over a Bluetooth RFCOMM socket. connect resolves the "mac" option, which
 * can be an address or a device name, waits for bonding, picks a socket type and opens the socket.
 * It can then retry the other types. After a successful connection, a ConnectedThread copies
 * socket input into a byte queue that available, recv and clear use, while send writes straight to
 * the socket. A receiver registered in init fills bluenames during discovery and flags link loss,
 * and isConnected checks that flag. stick spaces connect attempts at least two seconds after the
 * last connect or disconnect.
 */
package com.mf.mpos.message.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ModelConnectInfo;
import com.mf.mpos.util.Misc;
import com.newwmlab.bluetoothconn.DeviceDependency;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommBluetooth implements IComm {
	
	
    String TAG = "CommBlue";
      
    private String serror;
    private static final UUID BT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice mCurrentDevice;
    private BluetoothSocket mSocket = null;
    
    /**
     * Time in milliseconds of the last socket connect, failed connect attempt or disconnect. It is
     * 0 before any of these.
     */
    long stick = 0;
    int type = 0; // type : 0 insecure //type : 1 secure //type : 2 fixchannel
    /**
     * Maps device name to address. The broadcast receiver writes it, and bluenametoblueMac polls
     * it. A later device with the same name overwrites the earlier entry.
     */
    Map<String, String> bluenames=Collections.synchronizedMap(new HashMap<String,String>());
	
    /**
     * Bonded devices are checked first for an exact name match. Otherwise discovery runs and
     * bluenames is polled every 100 ms, up to 100 times (about 10 s), or until
     * MessageComm.iscancel is set. Returns the address, or null when nothing is found.
     */
    String bluenametoblueMac(String bluename)
    {
    	BluetoothAdapter btAdapter= BluetoothAdapter.getDefaultAdapter();

        if (!btAdapter.isEnabled())
        {
        	btAdapter.enable();
        }
        
    	Set<BluetoothDevice> devices = btAdapter.getBondedDevices();

        for (BluetoothDevice d : devices) {
        	if(bluename.equals(d.getName())){
        		return d.getAddress();
        	}
        }

    	btAdapter.startDiscovery();
    	// Cleared after discovery starts so that only names reported by this discovery are
    	// matched.
    	bluenames.clear();
    	int bond_nonecount=100;
    	boolean isBond=false;
    	while(isBond==false && bond_nonecount>0 && !MessageComm.iscancel)
		{
			//现有的蓝牙名
			try
			{
		    	
		    	if(bluenames.containsKey(bluename))
		    	{
		    		//找到了蓝牙
		    		btAdapter.cancelDiscovery();
		    		return bluenames.get(bluename);
		    	}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			bond_nonecount--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    	btAdapter.cancelDiscovery();
        return null;
    }
    String checkMac(String mac)
    {
    	String mac2;
    	boolean ismac=false;
    	// Only the length and the colons at positions 2, 5, 8 and 11 are checked, not the hex
    	// digits. A name such as "POS-1234" has length 8, so it goes to the name lookup.
    	if(mac.length()==17 && mac.charAt(2)==':' && mac.charAt(5)==':' && mac.charAt(8)==':' && mac.charAt(11)==':')
    	{
    		ismac=true;
    	}
    	if(ismac==false)
    	{
    		mac2=bluenametoblueMac(mac);
    		if(mac2==null)
    		{
    			Log.w(TAG,"bluename not found "+mac);
    			return null;
    		}
    		else
    		{
    			return mac2;
    		}
    	}
    	return mac;
    }
    
	@Override
	@SuppressLint("NewApi")
	public boolean connect(String address) {
		
		// startm > 0 skips the wait when stick is 0 or lies in the future. For example, a
		// disconnect 500 ms ago gives startm 500, and the code sleeps a full 2000 ms, not just the
		// remaining 1500.
		long startm=System.currentTimeMillis()-stick;
		if(startm<2000 && startm>0)
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Closes any previous socket and reader thread before a new one is made.
		disconnect();
		BluetoothAdapter btAdapter= BluetoothAdapter.getDefaultAdapter();

        if (!btAdapter.isEnabled())
        {
        	btAdapter.enable();
        }
    	Map<String,String> c = ModelConnectInfo.connectparse(address);
    	mCurrentDevice = null;
    	try{
			// A missing "mac" key throws here, is caught below, and makes connect return false.
			String mac = c.get("mac").toString();
			
			mac = checkMac(mac);
			if(mac==null)
			{
				return false;
			}

			// Blocks until the device is bonded, for up to about 30 s.
			if( createBond(mac)==false)
			{
				Log.w(TAG,"!createBond( "+mac+" )");
				return false;
			}
			mCurrentDevice = btAdapter.getRemoteDevice(mac);
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		return false;
    	}
    	/*
		 	type = 0; // insecure
        	type = 1; // secure
        	type = 2; // fixchannel
		 */
    	type = 0;
        // Type priority: the fixed-channel rule first, then the secure rule, then the "type"
        // option, else 0.
        if(DeviceDependency.shouldUseFixChannel()){
        	type = 2;
        }else{
        	if(DeviceDependency.shouldUseSecure())
        	{
        		type = 1;
        	}
        	else
        	{
        		if(c.containsKey("type")){
        			type = Integer.parseInt( c.get("type") );
        		}
        	}
        }
    	boolean connect = connectsocket(type);
    	// Tries each of types 0 to 2 except the one that already failed, stopping at the first
    	// success, which is kept in type. For example, a failed type 1 leads to type 0 and then
    	// type 2. A cancel stops the retries.
    	if(connect==false && ModelConnectInfo.autoblueconnect)
    	{
    		//测试其他端口
    		Log.w(TAG,"connect test "+"MessageComm.iscancel="+MessageComm.iscancel);
    		for(int i=0;i<=2;i++)
    		{
    			if(MessageComm.iscancel){
    				break;
    			}

    			if(i!=type)
    			{
    				connect=connectsocket(i);
    				if(connect==true){
    					type=i;
    					break;
    				}
    			}
    		}
    	}
    	
    	return connect;
	}
 
	boolean isrecv;
	ConnectedThread thrrecv = null ;	
    /**
     * The socket comes from one of three calls. Type 2 uses createInsecureRfcommSocket on channel
     * 6 through reflection, type 1 uses a secure socket on CUSTOM_UUID, and any other type uses an
     * insecure one. A reflection failure leaves mSocket null, so the call returns false. On
     * success, the old reader thread is replaced and the method sleeps 1000 ms before returning
     * true. stick is updated whether or not the connect succeeds.
     */
    boolean connectsocket(int type)
    {
    	Log.w(TAG, "connectsocket "+type);
    	BluetoothSocket tmp = null;
        try {
        	if(type==2){
        		try
        		{
					Method m = mCurrentDevice.getClass().getMethod( "createInsecureRfcommSocket", new Class[] { int.class });
					tmp = (BluetoothSocket)m.invoke(mCurrentDevice, 6);
					Log.i(TAG, type + " createInsecureRfcommSocket");
        		}
        		catch (SecurityException e1)
        		{
					e1.printStackTrace();
				}
        		catch (NoSuchMethodException e1) 
        		{
					e1.printStackTrace();
				}
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} 
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
        	}
        	else
        	{
	        	if(type == 1){
	            	tmp = mCurrentDevice.createRfcommSocketToServiceRecord(CUSTOM_UUID);
					Log.i(TAG, type + " createRfcommSocketToServiceRecord");
	        	}else{
	        		tmp = mCurrentDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
					Log.i(TAG, type + " createInsecureRfcommSocketToServiceRecord");
	        	}
        	}
			Log.i(TAG, "[SocketThread] Constructure: Get a BluetoothSocket for a connection, create Rfcomm");
        	mSocket = tmp;
        } catch (Exception e) {
            Log.e(TAG, "create() failed", e);
            mSocket = null;
        }

        try {
        	if(mSocket!=null){
        		// Cancel discovery before connecting
        		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

				DeviceDependency.Print();
        		// Blocks until the link is up or an IOException is thrown.
        		mSocket.connect();
    			Log.d(TAG, type + " connected " + mCurrentDevice.getAddress() + " " + mCurrentDevice.getName());
    			// Resets the link-loss flag, which the receiver or reader thread may have set for
    			// an earlier link, so isConnected can report true again.
    			isACL_DISCONNECTED=false;
    			stick = System.currentTimeMillis();
    			// isrecv is one field shared by all reader threads. stop clears it and start sets
    			// it.
    			if(thrrecv!=null){
    				thrrecv.stop();
    				thrrecv=null;
    			}
    			thrrecv = new ConnectedThread(mSocket);
    			thrrecv.start();
    			Misc.Sleep(1000);
    			Log.w(TAG, "connectsocket "+type+" true");
    			return true;
        	}
        } catch (IOException e) {
	        // Close the socket
	        try {
	        	mSocket.close();
	        	mSocket = null;
	        } catch (IOException e2) {
	        	e2.printStackTrace();
	        }
	        if (e.getMessage().startsWith("Service discovery") || e.getMessage().startsWith("Host is down")) {
	            Log.e(TAG, e.toString());
	        }
	        
	        Log.e(TAG, "Bluetooth connected "+mCurrentDevice.getName()+" Failed."+e.getMessage());
        }
		stick = System.currentTimeMillis();
		Log.w(TAG, "connectsocket "+type+" false");
        return false;
    }
	/**
	 * Has no effect when mSocket is null. The streams are closed before the reader thread is
	 * stopped, so a read blocked in run returns with an IOException and the thread can reach
	 * status 1 while stop waits.
	 */
	@Override
	public void disconnect() {
		if(mSocket != null){
			try {
				InputStream inputStream = mSocket.getInputStream();
    			OutputStream outputStream = mSocket.getOutputStream();
    				
    			if (inputStream != null) {
    				inputStream.close();
    				Log.w(TAG, "[disconnectSocket] Close the input stream");
    			}
    			
    			if (outputStream != null) {
    				outputStream.close();
    				Log.w(TAG, "[disconnectSocket] Close the output stream");
    			}
				
				if(mSocket!=null)
				{
					mSocket.close();
					Log.w(TAG, "[disconnectSocket] Close bluetooth socket "+mSocket.toString()+" ; device name is "+mSocket.getRemoteDevice().getName());
				}
				mSocket = null;
				if(thrrecv!=null){
					thrrecv.stop();
					thrrecv=null;
				}
			} catch (IOException e) {			
				e.printStackTrace();
			}
			stick = System.currentTimeMillis();
		}
	}
 
	

	@Override
	public int send(byte[] senddata, int index, int len) {

		OutputStream outputStream = null;
		int bret = 0;
		
		 // Returns len once write returns, or 0 if it throws an IOException.
		 try {
			outputStream = mSocket.getOutputStream();
			outputStream.write(senddata, index, len);
			bret = len;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bret;
	}

	@Override
	public int available() {
		return thrrecv.available();
	}

	@Override
	public int recv(byte[] recvdata, int index, int len) {
		return thrrecv.read(recvdata, index, len);
	}

	


    boolean bfinddevice=false;
    boolean isACL_DISCONNECTED;
	

	/**
	 * On ACTION_FOUND, the name and address are stored before the comparison with mCurrentDevice.
	 * So name lookup during connect still works while mCurrentDevice is null, because the
	 * exception that follows is swallowed. Only events for the current device's address trigger
	 * plugin or plugout notices.
	 */
	class BluetoothReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {			
			try {
				if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())){//found device
					Log.v(TAG, "### BT BluetoothDevice.ACTION_FOUND ##");
					BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(btDevice != null){
						Log.v(TAG, "Name : "+btDevice.getName()+" Address: "+btDevice.getAddress());
						bluenames.put(btDevice.getName(),btDevice.getAddress());

						if(btDevice.getAddress().equals(mCurrentDevice.getAddress())){
							bfinddevice=true;
							Controler.listener.device_Plugin(btDevice.getAddress());			
						}
						
					}
				}
				else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())){//BT_STATE_DISCONNECT
					BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(btDevice.getAddress().equals(mCurrentDevice.getAddress())){
						isACL_DISCONNECTED = true;	
						Controler.listener.device_Plugout(btDevice.getAddress());						
					}											
				}
			} catch (Exception e) {
				
			}
		}
	}
	boolean useContext=false;
	BluetoothReceiver br;
	void unregisterReceiver()
	{
		// Safe to call repeatedly, since br is nulled afterwards, and an exception from
		// unregistering is only logged.
		if(br!=null)
		{
			try{
				mContext.unregisterReceiver(br);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		br=null;
	}
	void registerReceiver()
	{
		try{
			br = new BluetoothReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			mContext.registerReceiver(br , filter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	Context mContext;
	/**
	 * Unregisters before registering, so calling init again leaves one receiver. With an Activity,
	 * the swap is posted to its UI thread instead of running inline.
	 */
	@Override
	public void init(Context ct) {
		this.mContext = ct;
		try{
			if(this.mContext instanceof Activity)
			{
				((Activity)this.mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unregisterReceiver();
						registerReceiver();
					}
				});
				
			}
			else
			{
				unregisterReceiver();
				registerReceiver();
			}
		}catch(Exception e){
			
		}
	}

	@Override
	public void destory() {
		// Only removes the receiver and leaves any open socket as it is.
		if(mContext!=null)
		{
			if(this.mContext instanceof Activity)
			{
				((Activity)this.mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unregisterReceiver();
					}
				});
				
			}
			else
			{
				unregisterReceiver();
			}
		}
	}

	@Override
	public boolean isConnected() {
		// False once the socket is gone or the reader thread or receiver has flagged link loss.
		boolean bret = false;
		if (mSocket == null) {
    		bret = false;
    	}else if(isACL_DISCONNECTED){
    		bret = false;
    	}else  {
    		bret = true;
    	}			
		return bret;
	}
	 /**
	  * Owns its own Thread, named after the remote device, which reads up to 4096 bytes per call
	  * and queues each byte. The queue belongs to this instance, so a replaced thread's unread
	  * bytes are not carried over.
	  */
	 public class ConnectedThread implements Runnable {
		 	private Thread thread = null ;
	        protected BluetoothSocket mmSocket;
	        private InputStream mmInStream;
	        int mRxBytes = 0;

	        ConcurrentLinkedQueue<Byte> queueData  = new ConcurrentLinkedQueue<Byte>();
	        private ConnectedThread(BluetoothSocket socket) {
	        	this.thread = new Thread(this,socket.getRemoteDevice().toString());
	            mmSocket = socket;
	            InputStream tmpIn = null;

	            try {
	                tmpIn = socket.getInputStream();
	                Log.i(TAG, "[ConnectedThread] Constructure: Set up bluetooth socket i/o stream");
	            } catch (IOException e) {
	                Log.e(TAG, "[ConnectedThread] temp sockets not created", e);
	            }
	            mmInStream = tmpIn;
	        }
	        public void start()
	        {
	        	isrecv=true;
				thread.start();
	        }
	        public void stop()
	        {
	        	// Waits up to 100 × 100 ms, about 10 s, for run to set status to 1, then returns
	        	// whether or not it did.
	        	isrecv=false;
	        	int ntry=100;
	        	while(status!=1 && ntry>0)
	        	{
					Misc.Sleep(100);
	        		ntry--;
	    			Log.w(TAG, "ConnectedThread stop wait status "+status);
	        	}
	        }
	        /**
	         * 0 while run is active and 1 after its loop ends.
	         */
	        int status=0;
	        @Override
	        public void run() {
	            Log.d(TAG, "BEGIN ConnectedThread"+this);
	            int bytes;
	            byte[] buffer = new byte[4096];
	            status=0;
	            clear();
	         // Keep listening to the InputStream while connected
	            while (CommBluetooth.this.isrecv) {
	                try {
	                	Log.i(TAG, "read start");	      	
	                	Log.i(TAG, "mmInStream.read queueData.size(): "+queueData.size());
	                    bytes = mmInStream.read(buffer,0,buffer.length);
	                    Log.i(TAG, "[ConnectedThread] mmInStream.read: "+bytes);
	                    if(bytes > 0){
	                    	for (int i = 0; i < bytes; i++){
	                    		queueData.add(Byte.valueOf(buffer[i]));
	                    	}
	                    	Log.i(TAG, "[ConnectedThread] queueData.add bytes: "+bytes);
	                    }
		            Log.i(TAG, "[ConnectedThread] read bytes: "+bytes);
	                } catch (IOException e) {
	                    // A read failure counts as link loss and ends the loop.
	                    Log.w(TAG, "[ConnectedThread] connection lost", e);
	                    Log.w(TAG, "[ConnectedThread] disconnect the socket");
	                    isACL_DISCONNECTED=true;
	                    break;
	                }
	            }
	            status=1;
	        }
			int readindex=0;
			public int read(byte[] recvdata, int index, int len) {
				int i=0;
				// Returns the count copied, which is fewer than len when the queue runs out.
				for (i = 0; i < len; i++) {
					if (!queueData.isEmpty())
						recvdata[i + index] = queueData.poll().byteValue();
					else
						break;
				}
				return i;
				
			}
			public int available() {
				return queueData.size();
			}

			public void clear() {
				queueData.clear();
			}
	        
	    }

	@Override
	public void clear() {
		thrrecv.clear();
	}
	
	
	/**
	 * Calls BluetoothDevice.createBond through reflection and only logs any exception.
	 */
	class createBondMethod implements Runnable {
		public BluetoothDevice btDev;
		public createBondMethod(BluetoothDevice btDe)
		{
			btDev=btDe;
		}
		@SuppressLint("NewApi")
		public void run()
		{
			Method createBondMethod=null;
			try {
				createBondMethod = BluetoothDevice.class.getMethod("createBond");
				createBondMethod.invoke(btDev);
				Log.w(TAG, "createBond  "+"\t"+"createBondMethod.invoke(btDev); ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false when there is no adapter. Otherwise it polls the bond state every 100 ms, up
	 * to 300 times (about 30 s), or until a cancel. It returns true at BOND_BONDED and just waits
	 * while the state is BOND_BONDING.
	 */
	boolean createBond(String address)
	{
    	BluetoothAdapter btAdapter= BluetoothAdapter.getDefaultAdapter();
    	if(btAdapter==null){
        	return false;    		
    	}
    	btAdapter.enable();
    	int bond_nonecount=300;
    	boolean isBond=false;
    	while(isBond==false && bond_nonecount>0 && !MessageComm.iscancel)
		{
			//现有的蓝牙名
			try
			{
		    	BluetoothDevice btDev = btAdapter.getRemoteDevice(address);
		    	if(btDev.getBondState() == BluetoothDevice.BOND_NONE)
		    	{
		    		Log.v(TAG, "BluetoothDevice.BOND_NONE "+address);
		    		// Each pass that sees BOND_NONE posts another createBond to the main looper.
		    		// This needs mContext from init.
		    		Handler handler = new Handler(mContext.getMainLooper());
		    		handler.post(new createBondMethod(btDev));
		    	}
		    	else if(btDev.getBondState() == BluetoothDevice.BOND_BONDED)
		    	{
		    		Log.v(TAG, "BluetoothDevice.BOND_BONDED "+address);
		    		//继续连接
		    		isBond=true;
		    		return isBond;
		    	}
		    	else if (btDev.getBondState() == BluetoothDevice.BOND_BONDING)
		    	{
		    		Log.v(TAG, "BluetoothDevice.BOND_BONDING "+address);
		    	}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			bond_nonecount--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    	return isBond;
    }

}
