/*
 * Transport contract: init with a context, connect by an address string, then move bytes with
 * send, available, recv and clear until disconnect or destory.
 */
package com.mf.mpos.message.comm;

import android.content.Context;

public interface IComm {
    public void init(Context ct);
    public void destory();
    public boolean isConnected();
    public boolean connect(String address);
	public void disconnect();
	public int send(byte[] senddata, int index ,int len);
	public int available();
	public void clear();
	public int recv(byte[] recvdata, int index ,int len);
}
