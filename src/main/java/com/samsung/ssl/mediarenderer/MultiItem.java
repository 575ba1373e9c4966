/*
 * Groups other items in an ordered list; getSubItems returns the live list, so callers' changes
 * affect it.
 */
package com.samsung.ssl.mediarenderer;

import java.util.ArrayList;
import java.util.List;

public class MultiItem extends Item {

	private final List<Item> mSubItems = new ArrayList<Item>();

	public void addSubItem(Item aItem) {
		mSubItems.add(aItem);
	}

	public void removeSubItem(Item aItem) {
		mSubItems.remove(aItem);
	}

	public void clearSubItems() {
		mSubItems.clear();
	}

	public List<Item> getSubItems() {
		return mSubItems;
	}

}
