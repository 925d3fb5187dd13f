/*
 * Drives ViewPagerActivity over a vault built in setUp. The vault has a Trip folder with one photo
 * and an empty Other folder. The root holds a video with its thumbnail and a photo, and only the
 * video has a database row. open builds the viewer at a position within a folder ("" for the
 * root). turn recreates the viewer as a rotation would, and confirm presses OK on the newest
 * dialog. The tests check the toolbar count, playing and sharing through copies under files/share,
 * and that unlock, delete and move keep files, thumbnails, database rows, the application's map
 * and its lists in step.
 */
package com.video.locker;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    MyApplication app;
    File vault;
    File video;
    /**
     * Kept so that turn and move can recreate the current viewer or reach the one that replaced
     * it.
     */
    ActivityController<ViewPagerActivity> controller;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, made with the first test's files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // AsyncTask work runs at once on the calling thread, so background copies are done by the
        // time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        vault = Utils.getImageFolder();
        VaultTest.write(new File(vault, "Trip/beach.gpj"), new byte[]{1}, 1000);
        // The time is set after the photo is written, since that write changes the folder's time.
        new File(vault, "Trip").setLastModified(1500);
        new File(vault, "Other").mkdirs();
        new File(vault, "Other").setLastModified(1600);
        video = VaultTest.write(new File(vault, "clip.4pm"), new byte[]{1, 2}, 2000);
        VaultTest.write(new File(vault, "clip.thmb"), new byte[]{1}, 2000);
        VaultTest.write(new File(vault, "cat.gnp"), new byte[]{3}, 3000);
        // Only the video gets a row, so mImageMap starts with exactly one entry.
        new DBManager(app).addFile(video.getAbsolutePath(), "/dcim/clip.mp4");
        app.loadUserData();
    }

    ViewPagerActivity open(int position, String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
                .putExtra("position", position).putExtra("folder", folder);
        controller = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup();
        // Idling lets the pages and any posted work finish before a test reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The device turns: the viewer is made again, with the dialog it shows. */
    ViewPagerActivity turn() {
        // recreate destroys the viewer and builds a new one, which must show again the dialog that
        // was open.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        // After a turn, the latest dialog belongs to the new viewer, so the click reaches the live
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(ViewPagerActivity viewer) {
        return shadowOf(viewer).getNextStartedActivity();
    }

    @Test
    public void opensAtPositionWithPhotoAndVideoPagesAndNoAd() {
        ViewPagerActivity viewer = open(1, "");
        // The subtitle is position plus one over the count, here 2 of 2 for position 1.
        assertEquals("2/2", ((Toolbar) viewer.findViewById(R.id.toolbar)).getSubtitle().toString());
        ViewGroup pager = viewer.findViewById(R.id.view_pager);
        assertEquals(2, pager.getChildCount());
        // The video page is its play indicator, and the photo page is a PhotoView.
        assertEquals(R.id.image_indicator, pager.getChildAt(0).getId());
        assertTrue(pager.getChildAt(1) instanceof PhotoView);
        assertEquals(View.GONE, viewer.findViewById(R.id.ad_holder).getVisibility());

        // A folder that is no longer in the list opens empty.
        assertEquals(0, ((ViewGroup) open(0, "Gone").findViewById(R.id.view_pager)).getChildCount());
    }

    @Test
    public void tappingTheVideoPlaysACopyThroughTheFileProvider() {
        ViewPagerActivity viewer = open(1, "");
        // A tap on the indicator copies the video and starts a view intent for the copy.
        viewer.findViewById(R.id.image_indicator).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent play = started(viewer);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The copy takes the original name clip.mp4 from the database row, not the vault name, and
        // holds the video's two bytes.
        assertEquals(Uri.parse("content://com.video.locker/share/clip.mp4"), play.getData());
        assertEquals("video/*", play.getType());
        assertEquals(2, new File(viewer.getFilesDir(), "share/clip.mp4").length());
    }

    @Test
    public void shareSendsACopyOfTheVideoOrPhoto() throws Exception {
        ViewPagerActivity viewer = open(1, "");
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = started(viewer);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://com.video.locker/share/clip.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer = open(0, "");
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        send = started(viewer);
        assertEquals("image/*", send.getType());
        // With no row for cat.gnp, the shared copy's name is the vault name with its extension
        // reversed back, so "gnp" becomes "png".
        assertEquals(Uri.parse("content://com.video.locker/share/cat.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, new File(viewer.getFilesDir(), "share/cat.png").length());

        // At time 4000 this file is the newest, and the viewer opened at position 0 shows it ahead
        // of cat.gnp.
        VaultTest.write(new File(vault, "film.vkm"), new byte[]{1}, 4000);
        app.loadUserData();
        viewer = open(0, "");
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("video/x-matroska", started(viewer).getType());
    }

    @Test
    public void unlockMovesTheFileToDcimAndClosesAnEmptyViewer() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A file already sits at the name the unlock would use, so the unlock has to avoid it.
        VaultTest.write(new File(dcim, "beach.jpg"), new byte[]{7, 7}, 100);
        new DBManager(app).addFile(new File(vault, "Trip/beach.gpj").getAbsolutePath(), "/dcim/beach.jpg");
        app.loadUserData();
        // The unlock button asks first; the device turns before confirming, so the question must
        // survive recreation.
        open(0, "Trip").findViewById(R.id.fab).performClick();
        ViewPagerActivity viewer = turn();
        confirm();

        // The user's own beach.jpg stays; the unlocked copy gets another name.
        assertEquals(2, new File(dcim, "beach.jpg").length());
        File[] unlocked = dcim.listFiles((dir, name) -> !name.equals("beach.jpg"));
        assertEquals(1, unlocked.length);
        assertTrue(unlocked[0].getName().endsWith(".jpg"));
        assertEquals(1, unlocked[0].length());
        assertFalse(new File(vault, "Trip/beach.gpj").exists());
        // The photo's row is gone from both the database and the map, leaving only the video's.
        assertEquals(Arrays.asList(video.getAbsolutePath()), new ArrayList<>(new DBManager(app).getFiles().keySet()));
        assertEquals(Arrays.asList(video.getAbsolutePath()), new ArrayList<>(app.mImageMap.keySet()));
        // Index 1 is Trip, which comes after Other in the folder list, and the unlock has emptied
        // it.
        assertTrue(app.mLockedFolders.get(1).mLockedItems.isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(viewer.getString(R.string.image_unlocked_notiifcation)));
        // With no items left in its folder, the viewer closes itself.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deleteRemovesFileThumbnailRowAndMapEntry() {
        ViewPagerActivity viewer = open(1, "");
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        confirm();

        assertFalse(video.exists());
        assertFalse(new File(vault, "clip.thmb").exists());
        // Both the row and the map entry go with the file.
        assertTrue(new DBManager(app).getFiles().isEmpty());
        assertTrue(app.mImageMap.isEmpty());
        // Only the video is gone; both folders and the remaining photo stay in the combined list.
        assertEquals(Arrays.asList("Other", "Trip", "cat.gnp"), VaultTest.names(app.mLockedItems));
        assertEquals(viewer.getString(R.string.image_deleted_notiifcation), ShadowToast.getTextOfLatestToast());
        // The viewer stays open on the one remaining photo, now 1 of 1.
        assertEquals("1/1", ((Toolbar) viewer.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    /** Opens Move, the device turning while the list shows when asked, and picks the first folder. */
    ViewPagerActivity move(boolean turn, String... expectedFolders) {
        // controller.get() is used because an earlier turn may have replaced the activity.
        shadowOf(controller.get()).clickMenuItem(R.id.action_move);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPagerActivity viewer = turn ? turn() : controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list names every folder except the current one, with "." standing for the root, as
        // the two move tests expect.
        assertEquals(expectedFolders.length, dialog.getListView().getAdapter().getCount());
        for (int i = 0; i < expectedFolders.length; i++)
            assertEquals(expectedFolders[i], dialog.getListView().getAdapter().getItem(i));
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(viewer.getString(R.string.image_moved_notiifcation), ShadowToast.getTextOfLatestToast());
        return viewer;
    }

    @Test
    public void moveToAFolderKeepsThumbnailRowAndMapAndRenamesOnAClash() throws Exception {
        // A file named clip.4pm already in Other forces the moved video to take another name.
        VaultTest.write(new File(vault, "Other/clip.4pm"), new byte[]{9}, 500);
        app.loadUserData();
        open(1, "");
        move(true, "Other", "Trip");

        // The test expects the moved video first in Other, ahead of the clip.4pm written at time
        // 500.
        LockedItem moved = app.mLockedFolders.get(0).mLockedItems.get(0);
        assertNotEquals("clip.4pm", moved.name);
        assertTrue(moved.name.endsWith(".4pm"));
        assertEquals(2, new File(moved.path).length());
        // The thumbnail moves with the video and takes its new name with the .thmb extension.
        assertTrue(new File(Utils.changeFileExtension(moved.path, "thmb")).exists());
        assertFalse(video.exists());
        // The original path is now keyed by the new vault path, in the database and in the map
        // alike.
        assertEquals("/dcim/clip.mp4", new DBManager(app).getFiles().get(moved.path));
        assertEquals("/dcim/clip.mp4", app.mImageMap.get(moved.path));
        assertEquals(Arrays.asList("Other", "Trip", "cat.gnp"), VaultTest.names(app.mLockedItems));
    }

    @Test
    public void moveFromAFolderOffersTheRootAndTheOtherFolders() {
        open(0, "Trip");
        // Moving Trip's only photo to the root empties the folder, so the viewer must finish.
        ViewPagerActivity viewer = move(false, ".", "Other");

        assertTrue(new File(vault, "beach.gpj").exists());
        assertEquals("beach.gpj", app.mLockedImages.get(0).name);
        assertEquals(Arrays.asList("Other", "Trip", "beach.gpj", "cat.gnp", "clip.4pm"), VaultTest.names(app.mLockedItems));
        assertTrue(viewer.isFinishing());
    }
}
