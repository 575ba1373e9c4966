/*
 * A clip that sorts by its start on the reference timeline, with usedCount breaking ties.
 */
package com.samsung.ssl.mediarenderer;

public class MediaFile extends Item implements Comparable<MediaFile> {
	public int usedCount = 0;

	public MediaFile(String aPath, long aBeginTime, long aEndTime) {
		super(aPath, aBeginTime, aEndTime);
	}

	@Override
	public int compareTo(MediaFile another) {
		int result = -1;
		long beginOffsetRef = this.getBeginOffsetRef();
		long anotherOffsetRef = another.getBeginOffsetRef();
		if (beginOffsetRef >= anotherOffsetRef) {
			if (beginOffsetRef > anotherOffsetRef)
				result = 1;
			else if (beginOffsetRef == anotherOffsetRef) {
				if (usedCount >= another.usedCount) {
					result = usedCount > another.usedCount ? 1 : 0;
				}
			} else {
				result = 0;
			}
		}

		return result;
	}
}
