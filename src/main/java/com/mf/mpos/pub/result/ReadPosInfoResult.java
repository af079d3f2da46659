/*
 * Carries device information: serial number, init status, type byte and version and custom
 * strings.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadPosInfoResult extends CommResult
{
	public String sn;
	public CommEnum.POSSTATUS initStatus;	//初始化状态
	public byte btype;	//pos类型
	public String posVer;
	public String dataVer;
	public String customInfo;
}
