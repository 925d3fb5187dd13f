/*
 * Tests the vault screen against a vault written to disk before each test. The vault holds a
 * folder Trip with one file, and two root files with rising modification times, all named with
 * reversed extensions. AsyncTasks run inline through an overridden executor, and the main looper
 * is idled after each click, so dialogs and LockTask finish before the asserts. A content provider
 * registered under the media authority answers the picker's queries.
 */
package com.video.locker;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    MyApplication app;
    File vault;

    /** The device's media: one video and one photo, each a file on disk. */
    public static class FakeMediaStore extends ContentProvider {
        static File video;
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns follow the projection, so the row's two values fill the id and path
            // columns that MainActivity asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The video and image content URIs differ in their path, so "video" in the path picks
            // which file is returned.
            File file = uri.getPath().contains("video") ? video : photo;
            cursor.addRow(new Object[]{1, file.getAbsolutePath()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Running AsyncTasks on the calling thread lets LockTask finish within the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        vault = Utils.getImageFolder();
        // Times 1000, 2000 and 3000 fix the newest-first order, so the root lists as Trip,
        // cat.gnp, clip.4pm.
        VaultTest.write(new File(vault, "Trip/beach.gpj"), new byte[]{1}, 1000);
        VaultTest.write(new File(vault, "clip.4pm"), new byte[]{1}, 2000);
        VaultTest.write(new File(vault, "cat.gnp"), new byte[]{1}, 3000);
        app.loadUserData();
    }

    static void idle() {
        // Runs queued main-thread work, such as dialog creation and click callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockMovesThePickedVideoIntoTheVault() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        FakeMediaStore.video = VaultTest.write(new File(dcim, "movie.mp4"), new byte[]{1, 2, 3}, 5000);
        FakeMediaStore.photo = VaultTest.write(new File(dcim, "dog.jpg"), new byte[]{4}, 5000);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File locked = new File(vault, "movie.4pm");
        // Gives the metadata retriever a frame for the locked copy's path, so a thumbnail can be
        // made from that file.
        ShadowMediaMetadataRetriever.addFrame(locked.getAbsolutePath(), 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_lock);
        idle();
        // The device turns while the list shows: the vault screen and its list are made again.
        controller.recreate();
        idle();
        MainActivity main = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Videos are listed before images.
        assertEquals("movie.mp4", dialog.getListView().getAdapter().getItem(0));
        assertEquals("dog.jpg", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(0);
        idle();

        assertFalse(FakeMediaStore.video.exists());
        // The copy holds the source's three bytes.
        assertEquals(3, locked.length());
        // The thumbnail sits next to the locked file under its base name with .thmb.
        assertTrue(new File(vault, "movie.thmb").exists());
        assertEquals(FakeMediaStore.video.getAbsolutePath(), app.mImageMap.get(locked.getAbsolutePath()));
        assertEquals(FakeMediaStore.video.getAbsolutePath(), new DBManager(app).getFiles().get(locked.getAbsolutePath()));
        assertEquals(locked.getAbsolutePath(), app.mLockedImages.get(0).path);
        // The new file comes right after the one folder and ahead of the older root files.
        assertEquals(Arrays.asList("Trip", "movie.4pm", "cat.gnp", "clip.4pm"), VaultTest.names(app.mLockedItems));
        // List position 1 is the first root file, because the single folder takes position 0.
        assertEquals("movie.4pm", ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(1));

        // Another movie.mp4 locked later leaves the first in place and gets a UUID in front.
        VaultTest.write(FakeMediaStore.video, new byte[]{5}, 6000);
        shadowOf(main).clickMenuItem(R.id.action_lock);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The first locked copy still has its three bytes.
        assertEquals(3, locked.length());
        assertTrue(app.mLockedImages.get(0).name.endsWith("_movie.4pm"));
        assertEquals(1, new File(app.mLockedImages.get(0).path).length());
    }

    @Test
    public void tappingAnItemOpensTheViewerAtItsPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);

        // Position 2 is clip.4pm; after Trip and cat.gnp it is image 1 in mLockedImages, and that
        // index is what the viewer gets.
        shadowOf(list).performItemClick(2);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals("", viewer.getStringExtra("folder"));

        // Tapping the folder opens it in place; its first file is then at position 0, which is
        // passed on unchanged.
        shadowOf(list).performItemClick(0);
        assertEquals("beach.gpj", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(0, viewer.getIntExtra("position", -1));
        assertEquals("Trip", viewer.getStringExtra("folder"));
    }

    static void newFolder(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(R.id.action_new_folder);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newFolderIsMadeAndListedAnEmptyNameIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A name of only spaces trims to empty and is refused, leaving Trip as the only folder.
        newFolder(main, " ");
        assertEquals(main.getString(R.string.folder_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.mLockedFolders.size());

        newFolder(main, "Family");
        assertTrue(new File(vault, "Family").isDirectory());
        // The new folder goes to the front of the folders and of the list.
        assertEquals("Family", app.mLockedFolders.get(0).name);
        assertEquals("Family", ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(0));
    }
}
