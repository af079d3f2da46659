/*
 * Carries a PIN entry outcome: the key pressed, the PIN length and the PIN block.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class InputPinResult extends CommResult
{
	public CommEnum.POSKEYTYPE keyType;
	public int pwdLen;
	public byte[] pinBlock;
}
