/*
 * Base of the result classes; Controler sets commResult on every exchange.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class CommResult
{
	public CommEnum.COMMRET commResult;
}
