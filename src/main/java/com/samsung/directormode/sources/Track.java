/*
 * Holds one timeline row of sources as an ArrayList and records whether any of them is a
 * SecurityCamSource. Each add and addAll overload sets that flag, and both remove overloads rescan
 * the remaining sources. A track is meant never to be empty: it starts with one source, removing
 * the last one throws, and removeAll always throws. sort orders sources by offsetted start, which
 * the start and end getters rely on.
 */
package com.samsung.directormode.sources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class Track extends ArrayList<Source> {

    private static final long serialVersionUID = 1L;
    private int mTrackIndex;
    private boolean mHasSecurityCamSource = false;
    private String mTrackId;

    public Track(String trackId, Source source) {
        mTrackId = trackId;
        add(source);
    }

    public long getOffsettedStart() {
        // Reads the first and last elements, so these give the track's bounds only after sort()
        // and throw on an empty list.
        return get(0).getOffsettedStart();
    }

    public long getOffsettedEnd() {
        return get(size() - 1).getOffsettedEnd();
    }

    @Override
    public void add(int index, Source object) {
        super.add(index, object);
        if (object instanceof SecurityCamSource)
            mHasSecurityCamSource = true;
    }

    @Override
    public boolean add(Source object) {
        if (object instanceof SecurityCamSource)
            mHasSecurityCamSource = true;
        return super.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends Source> collection) {
        for (Source source : collection)
            if (source instanceof SecurityCamSource) {
                mHasSecurityCamSource = true;
                break;
            }
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Source> collection) {
        for (Source source : collection)
            if (source instanceof SecurityCamSource) {
                mHasSecurityCamSource = true;
            }
        return super.addAll(index, collection);
    }

    public boolean hasSecurityCamSource() {
        return mHasSecurityCamSource;
    }

    @Override
    public boolean remove(Object object) {
        // The element is removed before the size check, so removing the last source throws with
        // the track already empty.
        boolean didRemove = super.remove(object);

        // check to see if we still have a sec source
        if (size() == 0)
            throw new RuntimeException(
                    "Invalid SourceRow. SourceRows should be removed and recreated if you need to remove all sources.");

        // Recomputed from scratch because the removed source may have been the only
        // SecurityCamSource.
        mHasSecurityCamSource = false;
        for (Source source : this) {
            if (source instanceof SecurityCamSource) {
                mHasSecurityCamSource = true;
                break;
            }
        }

        return didRemove;
    }

    @Override
    public Source remove(int index) {
        Source removed = super.remove(index);

        // check to see if we still have a sec source
        if (size() == 0)
            throw new RuntimeException(
                    "Invalid SourceRow. SourceRows should be removed and recreated if you need to remove all sources.");

        mHasSecurityCamSource = false;
        for (Source source : this) {
            if (source instanceof SecurityCamSource) {
                mHasSecurityCamSource = true;
                break;
            }
        }

        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new RuntimeException(
                "Invalid SourceRow. SourceRows should be removed and recreated if you need to remove all sources.");
    }

    /**
     * Compares offsetted starts only; equal starts return 0, and Collections.sort is stable, so
     * such sources keep their current order.
     */
    private static Comparator<? super Source> mSourceComparer = new Comparator<Source>() {
        @Override
        public int compare(Source lhs, Source rhs) {
            int cmp = 0;

            if (lhs.getOffsettedStart() < rhs.getOffsettedStart()) {
                cmp = -1;
            }
            else if (lhs.getOffsettedStart() > rhs.getOffsettedStart()) {
                cmp = 1;
            }

            return cmp;
        }
    };

    public void sort() {
        Collections.sort(this, mSourceComparer);
    }

    public int getRowIndex() {
        // Taken from the first source, which resolves it through its fullClip chain.
        return get(0).getRowIndex();
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackIndex(int index) {
        mTrackIndex = index;
    }

    public int getTrackIndex() {
        return mTrackIndex;
    }

}
