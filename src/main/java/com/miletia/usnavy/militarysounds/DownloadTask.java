package com.miletia.usnavy.militarysounds;

/**
 * Lets another thread stop a running load, save or download.
 */
public interface DownloadTask {
	/**
	 * Only sets a flag: loads, saves and downloads stop at their next isCancelled check, not at
	 * once.
	 */
	void cancel();
	boolean isCancelled();
}
