/*
 * A cancel flag that one thread sets and a worker polls. Volatile makes the set visible to the
 * worker.
 */
package com.miletia.usnavy.militarysounds;

public class CancelSignal implements DownloadTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
