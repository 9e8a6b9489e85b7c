/*
 * Callback that receives a single Esptouch result each time one is reported.
 */
package com.iot.tn.esp;

public interface IEsptouchListener
{
	void onEsptouchResultAdded(final IEsptouchResult result);
}
