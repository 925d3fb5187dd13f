/*
 * Checks how MyApplication.loadUserData builds its item lists from the vault folder and from
 * DBManager's table of original paths, and how that table follows moves and deletes. write makes a
 * file with given bytes and a given modification time. names reduces a list of items to their
 * names in order, for comparison.
 */
package com.video.locker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    static File write(File file, byte[] content, long time) throws IOException {
        // Missing parent folders are created first; the result of mkdirs is not checked, so a
        // failure shows up as an exception when the file is opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        // The time is set only after the stream is closed, since writing would change it again.
        file.setLastModified(time);
        return file;
    }

    static List<String> names(ArrayList<LockedItem> items) {
        List<String> names = new ArrayList<>();
        for (LockedItem item : items)
            names.add(item.name);
        return names;
    }

    @Test
    public void applicationLoadsTheVaultAndTheDatabase() throws Exception {
        File vault = Utils.getImageFolder();
        write(new File(vault, "Trip/beach.gpj"), new byte[]{1}, 1000);
        write(new File(vault, "Trip/beach.thmb"), new byte[]{1}, 1000);
        // The folder's time is set after its files are written, because adding files changes a
        // folder's time.
        new File(vault, "Trip").setLastModified(1500);
        File video = write(new File(vault, "my clip.4pm"), new byte[]{1}, 2000);
        write(new File(vault, "my clip.thmb"), new byte[]{1}, 2500);
        write(new File(vault, "cat.gnp"), new byte[]{1}, 3000);

        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        new DBManager(app).addFile(video.getAbsolutePath(), "/sdcard/DCIM/clip.mp4");
        app.loadUserData();

        // Thumbnail files never appear as items, so the folder holds only the photo.
        assertEquals(Arrays.asList("Trip"), names(app.mLockedFolders));
        assertEquals(Arrays.asList("beach.gpj"), names(app.mLockedFolders.get(0).mLockedItems));
        assertEquals(Arrays.asList("cat.gnp", "my clip.4pm"), names(app.mLockedImages));
        // The combined list puts the folder ahead of the two root files.
        assertEquals(Arrays.asList("Trip", "cat.gnp", "my clip.4pm"), names(app.mLockedItems));
        assertEquals(LockedItem.TYPE_IMAGE, app.mLockedImages.get(0).itemType);
        assertEquals(2, app.mLockedImages.get(1).itemType);
        assertEquals("/sdcard/DCIM/clip.mp4", app.mImageMap.get(video.getAbsolutePath()));
        // The map holds only what the database holds, here just the video's row, keyed by its
        // vault path.
        assertEquals(1, app.mImageMap.size());
    }

    @Test
    public void databaseFollowsMovesAndDeletes() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.addFile("/vault/a.4pm", "/dcim/a.mp4");
        db.addFile("/vault/b.gpj", "/dcim/b.jpg");
        // A move keeps the original path under the new vault path, and a delete drops the row, so
        // getFiles maps only the moved file.
        db.moveFile("/vault/a.4pm", "/vault/Trip/a.4pm");
        db.deleteFile("/vault/b.gpj");

        HashMap<String, String> expected = new HashMap<>();
        expected.put("/vault/Trip/a.4pm", "/dcim/a.mp4");
        assertEquals(expected, db.getFiles());
    }
}
