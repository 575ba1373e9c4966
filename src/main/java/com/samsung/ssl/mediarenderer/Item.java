/*
 * Describes one clip of a source file. beginTime and endTime place the whole file on a shared
 * reference timeline, and mBeginOffset and mEndOffset mark the used part, counted from beginTime.
 * The *OffsetRef methods convert between the two, and both durations count both end points. The
 * audio offset, audio serving and fade flags are carried along but take no part in copying or
 * equality.
 */
package com.samsung.ssl.mediarenderer;

public class Item {

	private String path;
	// Item full duration
	private long beginTime;
	private long endTime;
	// for Project
	protected long mBeginOffset, mEndOffset;
	protected long mEndAudioOffset;
	private boolean mFadingIn, mFadingOut;
	private boolean mAudioServing;

	public Item() {

	}

	/**
	 * With begin 1000 and end 5000 the offsets are 0 and 3999, so getClipDuration gives 4000 while
	 * getTotalDuration gives 4001.
	 */
	public Item(String aPath, long aBeginTime, long aEndTime) {
		// end offset is end - begin - 1, so the clip duration equals end - begin
		this(aPath, aBeginTime, aEndTime, (long) 0, aEndTime - aBeginTime - 1);
	}

	public Item(String aPath, long aBeginTime, long aEndTime,
			long aBeginOffset, long aEndOffset) {
		path = aPath;
		beginTime = aBeginTime;
		endTime = aEndTime;
		mBeginOffset = aBeginOffset;
		mEndOffset = aEndOffset;
	}

	/**
	 * Copies only path, times and offsets; the copy's audio offset is 0 and its audio serving and
	 * fade flags are false.
	 */
	public Item(Item anItem) {
		path = anItem.path;
		beginTime = anItem.beginTime;
		endTime = anItem.endTime;
		mBeginOffset = anItem.mBeginOffset;
		mEndOffset = anItem.mEndOffset;
	}

	/**
	 * Equal when path (null-safe), both times and both offsets match; audio and fade fields are
	 * ignored, and MultiItem.removeSubItem relies on this match.
	 */
	@Override
	public boolean equals(Object anObject) {
		boolean result = false;
		if (anObject instanceof Item) {
			Item item = (Item) anObject;
			result = (path == null ? item.path == null : path.equals(item.path))
					&& beginTime == item.beginTime
					&& endTime == item.endTime
					&& mBeginOffset == item.mBeginOffset
					&& mEndOffset == item.mEndOffset;
		}
		return result;
	}

	@Override
	public String toString() {
		java.lang.String str = "Item: begin:%s, end:%s, beginOffset:%s, endOffset:%s, endAudioOffset:%s, audioServing: %b, fadeIn:%b, fadeOut:%b, path:%s";
		str = String.format(str, beginTime, endTime,
				mBeginOffset, mEndOffset, mEndAudioOffset, mAudioServing,
				mFadingIn, mFadingOut, path);
		return str;
	}

	public long getBeginOffset() {
		return mBeginOffset;
	}

	public long getEndOffset() {
		return mEndOffset;
	}

	/* Offsets in reference time */
	public long getBeginOffsetRef() {
		// With beginTime 1000 and mBeginOffset 1500 this gives 2500; setBeginOffsetRef(2500) turns
		// it back into an offset of 1500.
		return beginTime + mBeginOffset;
	}

	public long getEndOffsetRef() {
		return beginTime + mEndOffset;
	}

	public long getClipDuration() {
		return mEndOffset - mBeginOffset + 1;
	}

	public long getTotalDuration() {
		return endTime - beginTime + 1;
	}

	public boolean getAudioServing() {
		return mAudioServing;
	}

	public void setBeginOffset(long aBeginOffset) {
		mBeginOffset = aBeginOffset;
	}

	public void setEndOffset(long aEndOffset) {
		mEndOffset = aEndOffset;
	}

	public void setBeginOffsetRef(long aBeginOffsetRef) {
		mBeginOffset = aBeginOffsetRef - beginTime;
	}

	public void setEndOffsetRef(long aEndOffsetRef) {
		mEndOffset = aEndOffsetRef - beginTime;
	}

	public void setEndAudioOffset(long aEndAudioOffset) {
		mEndAudioOffset = aEndAudioOffset;
	}

	public void setAudioServing(boolean aAudioServing) {
		mAudioServing = aAudioServing;
	}

	public void setPath(String aPath) {
		path = aPath;
	}

	public String getPath() {
		return path;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long aEndTime) {
		endTime = aEndTime;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long aBeginTime) {
		beginTime = aBeginTime;
	}

	public void setIsFadingAtBegining(boolean aFadingIn) {
		mFadingIn = aFadingIn;
	}

	public void setIsFadingAtEnd(boolean aFadingOut) {
		mFadingOut = aFadingOut;
	}

	public boolean getIsFadingAtBegining() {
		return mFadingIn;
	}

	public boolean getIsFadingAtEnd() {
		return mFadingOut;
	}

}
