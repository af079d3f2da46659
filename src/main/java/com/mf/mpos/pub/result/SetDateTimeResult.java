/*
 * Carries only commResult; setting the clock returns no payload.
 */
package com.mf.mpos.pub.result;

public class SetDateTimeResult extends CommResult
{
}
