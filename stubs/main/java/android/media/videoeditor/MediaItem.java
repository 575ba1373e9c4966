/*
 * Stand-in for android.media.videoeditor.MediaItem, part of a hidden platform engine absent from
 * android-all. Only the member the code uses.
 */
package android.media.videoeditor;

public abstract class MediaItem {

    public abstract long getDuration();
}
