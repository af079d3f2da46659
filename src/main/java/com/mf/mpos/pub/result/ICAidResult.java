/*
 * Carries only commResult; an AID change returns no payload.
 */
package com.mf.mpos.pub.result;

public class ICAidResult extends CommResult
{
}
