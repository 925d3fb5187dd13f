/*
 * Pins down Utils helpers with worked inputs: extension reversal and replacement, media kind by
 * extension, duration text, a save and load round trip of UserData, and file copying into a folder
 * that does not exist yet.
 */
package com.video.locker;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void extensionRules() {
        // Only the extension's letters are mirrored; a name with no dot comes back unchanged,
        // while changeFileExtension adds a dot and the new extension.
        assertEquals("dir/clip.4pm", Utils.reverseFileExtension("dir/clip.mp4"));
        assertEquals("clip", Utils.reverseFileExtension("clip"));
        assertEquals("dir/clip.thmb", Utils.changeFileExtension("dir/clip.4pm", "thmb"));
        assertEquals("clip.thmb", Utils.changeFileExtension("clip", "thmb"));

        assertEquals("video", Utils.getMimeType("clip.mp4"));
        assertEquals("image", Utils.getMimeType("cat.JPG"));
        // Case is ignored for known extensions ("JPG" gives image), but a reversed extension is
        // not recognised and gives null.
        assertNull(Utils.getMimeType("clip.4pm"));
    }

    @Test
    public void durationMarkWithAndWithoutHours() {
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, which gives "1:02:05"; 65000 ms is 1 min 5 s,
        // which gives "01:05", with minutes padded to two digits when there are no hours.
        ShadowMediaMetadataRetriever.addMetadata("/long.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ShadowMediaMetadataRetriever.addMetadata("/short.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        assertEquals("1:02:05", Utils.getDurationMark("/long.mp4", new MediaMetadataRetriever()));
        assertEquals("01:05", Utils.getDurationMark("/short.mp4", new MediaMetadataRetriever()));
    }

    @Test
    public void configRoundTripsThroughSaveAndLoad() {
        UserData data = new UserData();
        data.pin = "1234";
        data.email = "someone@mail.example";
        Utils.saveData(data);

        UserData loaded = Utils.loadData();
        assertEquals("1234", loaded.pin);
        assertEquals("someone@mail.example", loaded.email);
    }

    @Test
    public void copyFileCopiesEveryChunkIntoANewFolder() throws Exception {
        byte[] content = new byte[2500];
        // Each byte holds its index, wrapping after 127, so a dropped or misplaced block changes
        // the compared array.
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        File source = VaultTest.write(new File(Utils.getImageFolder(), "big.4pm"), content, 1000);
        // The "new" folder does not exist yet, so copyFile must create the destination's parent
        // folders.
        File dest = new File(Utils.getImageFolder(), "new/big.mp4");

        assertTrue(Utils.copyFile(source, dest));
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }
}
