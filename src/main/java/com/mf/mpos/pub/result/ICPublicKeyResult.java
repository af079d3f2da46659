/*
 * Carries only commResult; a CA key change returns no payload.
 */
package com.mf.mpos.pub.result;

public class ICPublicKeyResult extends CommResult
{
}
