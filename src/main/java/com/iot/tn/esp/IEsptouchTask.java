/*
 * Contract for a cancellable Esptouch task that returns one or several results and can report each
 * to a listener.
 */
package com.iot.tn.esp;

import java.util.List;

public interface IEsptouchTask
{
	void setEsptouchListener(IEsptouchListener esptouchListener);

	boolean isCancelled();

	IEsptouchResult executeForResult() throws RuntimeException;

	List<IEsptouchResult> executeForResults(final int expectTaskResultCount)
			throws RuntimeException;
	
	void interrupt();
}
