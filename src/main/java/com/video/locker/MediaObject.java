/*
 * Holds one device media file as read from the media store: its id, path, kind and creation date.
 */
package com.video.locker;

public class MediaObject {
    public int id;
    public String path;
    public MediaType type;
    public long creationDate;

    public MediaObject(int id, String path, MediaType type, long creationDate) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.creationDate = creationDate;
    }
}
