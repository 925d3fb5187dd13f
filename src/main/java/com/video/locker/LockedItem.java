/*
 * Describes one vault entry built from a File: its name, absolute path, modification time and
 * kind, with a folder's files held in mLockedItems.
 */
package com.video.locker;

import java.io.File;
import java.util.ArrayList;

public class LockedItem {
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    public String name;
    public String path;
    public long time;
    public int itemType;
    public ArrayList<LockedItem> mLockedItems = new ArrayList<>();

    /**
     * A folder of the vault, or a locked file; a locked file's name carries its extension
     * reversed, and getFileExtension reads it back the right way round.
     */
    public LockedItem(File file) {
        name = file.getName();
        path = file.getAbsolutePath();
        time = file.lastModified();
        if (file.isDirectory())
            itemType = TYPE_FOLDER;
        else {
            String mime = Utils.getMimeType("." + Utils.getFileExtension(name));
            // Anything not reported as video counts as an image, including a name whose type
            // lookup gives null.
            itemType = mime != null && mime.startsWith("video") ? TYPE_VIDEO : TYPE_IMAGE;
        }
    }
}
