/*
 * Carries the items that a browse returned for one parent id, from BrowseLoader to its callback.
 */
package com.miletia.usnavy.militarysounds;

import java.util.List;

public class BrowseResult {
	public final String parentId;
	public final List<AudioItem> items;

	public BrowseResult(String parentId, List<AudioItem> items) {
		this.parentId = parentId;
		this.items = items;
	}
}
