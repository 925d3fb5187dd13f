/*
 * Shows the locked images and videos of one folder, or of the root list, in a swipeable pager, and
 * lets the user unlock, delete, move, share or play the item on screen. init picks a list owned by
 * MyApplication, so removeFromAdapter has to keep the application's lists in step, while the
 * callers also update DBManager, the image map and the files on disk. Unlocking, deleting, moving
 * and copying for share or play run in AsyncTasks started from menu items or confirmation
 * DialogFragments. The unlock, delete and move tasks then rebind the pager, refresh the
 * "position/count" subtitle and close the viewer once no item is left. A banner ad fills whichever
 * ad holder the layout has and lifts the floating button above it.
 */
package com.video.locker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.senab.photoview.PhotoView;

public class ViewPagerActivity extends AppCompatActivity {

    /**
     * Key under which onSaveInstanceState stores the lock state of a HackyViewPager.
     */
    private static final String ISLOCKED_ARG = "isLocked";

    DBManager mDbManager;
    /**
     * After init this is the same list object as mApplication.mLockedImages or as a folder's
     * mLockedItems, not a copy, so removing from it also changes the application's list.
     */
    ArrayList<LockedItem> mItems = new ArrayList<>();

    /**
     * One dialog shared by the unlock, move and share tasks. It keeps whatever message was set
     * last, so FileShareSetup shows the text of the previous task.
     */
    ProgressDialog mProgressDialog;
    AdView mAdView;
    Toolbar toolbar;
    /**
     * Its bottom margin is raised to the ad's height when an ad loads, so the button sits above
     * the banner.
     */
    View mFAB;
    SamplePagerAdapter mAdapter;
    MyApplication mApplication;
    LinearLayout mAdHolder;
    private ViewPager mViewPager;
    /**
     * Folder name from the intent. Null or empty means the root image list, and removeFromAdapter
     * and FolderSelection branch on it to pick which application lists to change.
     */
    String folder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);
        init();
    }

    private void init() {
        mViewPager = findViewById(R.id.view_pager);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mFAB = findViewById(R.id.fab);

        mDbManager = new DBManager(this);

        mApplication = (MyApplication) getApplication();

        // A missing extra gives -1, which ViewPager clamps to the first page in setCurrentItem.
        int position = getIntent().getIntExtra("position", -1);
        folder = getIntent().getStringExtra("folder");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An empty folder extra means the root image list. If no folder name matches, mItems stays
        // empty and getCount reports 0.
        if (!TextUtils.isEmpty(folder)) {
            getSupportActionBar().setTitle(folder);
            for (LockedItem item : mApplication.mLockedFolders) {
                if (TextUtils.equals(item.name, folder)) {
                    mItems = item.mLockedItems;
                    break;
                }
            }
        } else
            mItems = mApplication.mLockedImages;

        // The adapter is created only after mItems is chosen, because getCount and instantiateItem
        // read mItems directly.
        mAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(position, false);
        // The listener is added after the jump to the start page, so that jump fires no
        // onPageSelected, and the subtitle is set by hand further down.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateSubtitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmUnLock dialog = new ConfirmUnLock();
                // The WeakReference is set by hand before showing. A dialog recreated after a
                // configuration change has it null and falls back to getActivity.
                dialog.mActivity = new WeakReference<ViewPagerActivity>(ViewPagerActivity.this);
                dialog.show(getSupportFragmentManager(), "");
            }
        });

        updateSubtitle();

        loadAd();
    }

    @Override
    protected void onPause() {
        // The ad view follows the activity's pause, resume and destroy. It is null only before
        // loadAd has run in init.
        if (mAdView != null)
            mAdView.pause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mAdView != null)
            mAdView.resume();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete and move go through a confirmation or folder-choice dialog first. Share copies
        // the current file out of the locker before handing it to another app.
        switch (item.getItemId()) {
            case R.id.action_delete:
                ConfirmDelete dialog = new ConfirmDelete();
                dialog.mActivity = new WeakReference<ViewPagerActivity>(ViewPagerActivity.this);
                dialog.show(getSupportFragmentManager(), "");
                break;

            case R.id.action_move:
                FolderSelection dialog1 = new FolderSelection();
                dialog1.mActivity = new WeakReference<ViewPagerActivity>(ViewPagerActivity.this);
                dialog1.show(getSupportFragmentManager(), "");
                break;

            case R.id.action_share:
                int position = mViewPager.getCurrentItem();
                LockedItem lockedItem = mItems.get(position);
                if (lockedItem != null)
                    prepareToShare();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startDeleteTask() {
        new DeleteTask().execute();
    }

    /**
     * Takes the current page's item out of mItems and out of the application's lists and returns
     * it, or null when the current index is not below the list size, for example 0 on an empty
     * list. The root list also loses its entry in mLockedItems, matched by path. A folder view
     * removes the item from that folder's own mLockedItems.
     */
    private LockedItem removeFromAdapter() {
        int position = mViewPager.getCurrentItem();
        LockedItem item = null;
        if (position < mItems.size()) {
            item = mItems.remove(position);
            // Callers run this from doInBackground, so the adapter is told about the change on the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });

            if (TextUtils.isEmpty(folder)) {
                mApplication.mLockedImages.remove(item);

                // The loop breaks right after the removal, so the for-each never advances its
                // iterator over a list that has just changed.
                for (LockedItem lockedItem : mApplication.mLockedItems) {
                    if (TextUtils.equals(lockedItem.path, item.path)) {
                        mApplication.mLockedItems.remove(lockedItem);
                        break;
                    }
                }
            } else {
                for (LockedItem folderItem : mApplication.mLockedFolders) {
                    if (TextUtils.equals(folderItem.name, folder)) {
                        folderItem.mLockedItems.remove(item);
                        break;
                    }
                }
            }
        }

        return item;
    }

    /**
     * Runs on DeleteTask's background thread. After taking the item out of the lists, it drops its
     * database row, its image-map entry, the file itself and the "thmb" companion file that the
     * adapter loads as a video thumbnail.
     */
    private void deleteCurrentItem() {

        LockedItem item = removeFromAdapter();
        if (item == null) return;

        if (mItems.contains(item))
            mItems.remove(item);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        mDbManager.deleteFile(item.path);
        mApplication.mImageMap.remove(item.path);
        new File(item.path).delete();
        File file = new File(Utils.changeFileExtension(item.path, "thmb"));
        if (file.exists())
            file.delete();
    }

    private void updateSubtitle() {
        int count = mItems.size();
        int position = mViewPager.getCurrentItem();
        // Shows a 1-based position, for example page index 2 of 5 items reads "3/5".
        toolbar.setSubtitle((position + 1) + "/" + count);
    }

    private String moveToTempLocation(final String path) {

        String state = Environment.getExternalStorageState();
        File file = new File(path);

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = getExternalCacheDir();

            if (path != null) {
                File newFile = new File(root, Utils.reverseFileExtension(file.getName()));
                Utils.copyFile(file, newFile);
                return newFile.getAbsolutePath();
            }
        }

        return null;
    }

    private void showMessage(final String message) {

        MessageDialog dialog = new MessageDialog();
        dialog.mActivity = new WeakReference<ViewPagerActivity>(this);
    }

    /**
     * The copied file is exposed through FileProvider with the package name as authority. The
     * read-permission flag lets the receiving app open that content URI. With no handler, the
     * exception is only logged.
     */
    private void shareImage(String filename) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName(), new File(filename)));
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(sharingIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves mShare false, so FileShareSetup's onPostExecute plays the copied file instead of
     * sharing it.
     */
    private void prepareToPlay() {
        int position = mViewPager.getCurrentItem();
        LockedItem item = mItems.get(position);
        FileShareSetup task = new FileShareSetup();
        task.execute(item);
    }

    void playVideo(String path) {
        final String mimeType = Utils.getMimeType(Utils.reverseFileExtension(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(this,
                getPackageName(), new File(path));

        if (TextUtils.isEmpty(mimeType) || "null".equals(mimeType))
            intent.setDataAndType(uri, "video/*");
        else
            intent.setDataAndType(uri, mimeType);

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing player app gives a toast instead of an uncaught exception.
            Toast.makeText(this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }

    }

    private void shareVideo(String path) {
        String mimeType = Utils.getMimeType(path);
        Utils.log("vl", "mime : " + mimeType);
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(this,
                getPackageName(), new File(path));

        if (!TextUtils.isEmpty(mimeType) && !"null".equals(mimeType))
            intent.setType(mimeType.contains("/") ? mimeType : mimeType + "/*");
        else
            intent.setType("video/*");

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_image, menu);

        return super.onCreateOptionsMenu(menu);
    }

    private void toggleViewPagerScrolling() {
        if (isViewPagerActive()) {
            ((HackyViewPager) mViewPager).toggleLock();
        }
    }

    private void toggleLockBtnTitle() {
        if (isViewPagerActive()) {
            boolean isLocked = ((HackyViewPager) mViewPager).isLocked();
        }
    }


    /**
     * True only when the layout supplies a HackyViewPager, the only pager type here with a lock
     * state to toggle or save.
     */
    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds one page per item in mItems: videos get a thumbnail that starts playback when tapped,
     * images get a zoomable PhotoView. getItemPosition is not overridden, so the default
     * POSITION_UNCHANGED keeps existing pages on notifyDataSetChanged. That is why the tasks call
     * setAdapter again after removing an item.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return (mItems == null) ? 0 : mItems.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            LockedItem item = mItems.get(position);

            View view;
            if (item.itemType == LockedItem.TYPE_VIDEO) {
                // Inflated without a parent, so the view has no layout params of its own, and
                // addView below sets both sizes to match the container.
                view = getLayoutInflater().inflate(R.layout.pager_item_image, null);
                ImageView thumbnail = view.findViewById(R.id.image_indicator);
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prepareToPlay();
                    }
                });

                Picasso.with(ViewPagerActivity.this)
                        .load("file://" +
                                Utils.changeFileExtension(item.path, "thmb"))
                        .placeholder(R.drawable.ic_image_white_24dp)
                        .error(R.drawable.ic_create_new_folder_white_24dp)
                        .into(thumbnail);
                container.addView(view, ViewPager.LayoutParams.MATCH_PARENT,
                        ViewPager.LayoutParams.MATCH_PARENT);
            } else {
                PhotoView photoView = new PhotoView(container.getContext());
                Picasso.with(ViewPagerActivity.this)
                        .load("file://" + mItems.get(position).path)
                        .placeholder(R.drawable.ic_image_white_24dp)
                        .error(R.drawable.ic_create_new_folder_white_24dp)
                        .into(photoView);
                view = photoView;
                container.addView(view, ViewPager.LayoutParams.MATCH_PARENT,
                        ViewPager.LayoutParams.MATCH_PARENT);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view object that instantiateItem returned, which is why
            // isViewFromObject can compare by identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    private void unlockImage() {
        new UnlockTask().execute();
    }

    /**
     * Moves the current item out of the locker into the public DCIM directory and returns the new
     * path, or "" when no item was removed. The locked file and its thumbnail are deleted, and the
     * database row and image-map entry are dropped.
     */
    class UnlockTask extends AsyncTask<Void, Void, String> {

        int mEarlierPosition;

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            mProgressDialog.setMessage(getString(R.string.unhiding_files));
            mProgressDialog.setCancelable(false);

            // Remembered here on the UI thread, so the pager can return to the same index after
            // the adapter is reset in onPostExecute.
            mEarlierPosition = mViewPager.getCurrentItem();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            LockedItem item = removeFromAdapter();
            String filename = "";
            if (item != null) {
                File file = new File(Utils.changeFileExtension(item.path, "thmb"));
                if (file.exists()) file.delete();

                Utils.log("ABCD", "from: " + item.path + " to: ");
                File from = new File(item.path);

                if (TextUtils.isEmpty(filename)) {
                    filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" +
                            Utils.reverseFileExtension(from.getName());
                    // A file of the user's under that name stays; the copy gets a UUID in front.
                    if (new File(filename).exists())
                        filename = new File(filename).getParent() + "/" + UUID.randomUUID().toString() + "_" +
                                Utils.reverseFileExtension(from.getName());

                    Utils.log("ABCD", "too : " + filename);
                }
                // The locked source is deleted only after the copy call returns.
                Utils.copyFile(from, new File(filename));
                from.delete();
                mDbManager.deleteFile(item.path);
                mApplication.mImageMap.remove(item.path);

                // Both the old and new path go to the media scanner. The null MIME types and null
                // callback leave type detection to the scanner and ask for no result.
                String[] paths = new String[2];
                paths[0] = item.path;
                paths[1] = filename;

                MediaScannerConnection.scanFile(ViewPagerActivity.this, paths, null, null);
            }
            return filename;
        }

        @Override
        protected void onPostExecute(String filename) {
            mProgressDialog.dismiss();

            Toast toast = Toast.makeText(ViewPagerActivity.this,
                    getString(R.string.image_unlocked_notiifcation) + "\n\n" + filename,
                    Toast.LENGTH_SHORT);
            // The toast is placed at the top centre, 20 pixels below the toolbar's height.
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, toolbar.getHeight() + 20);
            toast.show();

            // An empty list closes the viewer. Otherwise setAdapter rebuilds all pages and the
            // earlier index is restored, with ViewPager clamping it. For example, unlocking the
            // last of 3 items leaves index 2, shown as page 1 of the remaining 2.
            if (mItems.size() == 0)
                finish();
            else {
                mViewPager.setAdapter(mAdapter);
                mViewPager.setCurrentItem(mEarlierPosition);
                updateSubtitle();
            }

            super.onPostExecute(filename);
        }
    }

    /**
     * The layout must hold one of the two holders. ad_holder gets a standard banner, and otherwise
     * ad_holder_large gets a full banner.
     */
    private void loadAd() {
        mAdView = new AdView(this);
        mAdHolder = findViewById(R.id.ad_holder);
        if (mAdHolder != null)
            mAdView.setAdSize(AdSize.BANNER);
        else {
            mAdHolder = findViewById(R.id.ad_holder_large);
            mAdView.setAdSize(AdSize.FULL_BANNER);
        }

        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdHolder.removeAllViews();
        mAdView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mAdHolder.addView(mAdView);
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // The holder becomes visible only once an ad has loaded. The FAB's layout params
                // are cast to CoordinatorLayout's, so the button must be a direct child of a
                // CoordinatorLayout.
                mAdHolder.setVisibility(View.VISIBLE);

                CoordinatorLayout.LayoutParams params =
                        (CoordinatorLayout.LayoutParams) mFAB.getLayoutParams();
                params.bottomMargin = mAdView.getHeight();
                mFAB.setLayoutParams(params);

                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failed load hides the holder, so no empty space is left.
                if (mAdHolder != null)
                mAdHolder.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

        });
        mAdView.loadAd(adRequest);
    }

    /**
     * Runs deleteCurrentItem off the UI thread without a progress dialog, then shows a toast,
     * finishes the activity if nothing is left, and rebinds the pager and subtitle.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            deleteCurrentItem();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(ViewPagerActivity.this,
                    getString(R.string.image_deleted_notiifcation), Toast.LENGTH_SHORT).show();

            if (mItems.size() == 0)
                finish();

            mViewPager.setAdapter(mAdapter);
            updateSubtitle();

            super.onPostExecute(aVoid);
        }
    }

    /**
     * FolderAdapter is an inner class that needs an enclosing activity, so the static
     * FolderSelection builds it through this method.
     */
    public FolderAdapter getAdapter(String[] items) {
        return new FolderAdapter(items);
    }

    /**
     * Runs on MoveTask's background thread. The name "." selects the root image folder, and any
     * other name selects a subfolder of it. The file and its thumbnail are copied to the
     * destination and the originals deleted. The database path and image-map key are switched to
     * the new path, and the item is updated and inserted first in the destination list.
     */
    private void moveToFolder(String foldername) {
        LockedItem item = removeFromAdapter();
        if (item != null) {
            String nameToUse = item.name;
            File file = new File(item.path);

            File destFolder = Utils.getImageFolder();
            if (!TextUtils.equals(".", foldername))
                destFolder = new File(destFolder, foldername);

            Utils.log("ABCD", "dest folder: " + destFolder.getAbsolutePath()
                    + " name : " + nameToUse + " old: " + item.name + " path: " + item.path);
            File destFile = new File(destFolder, nameToUse);

            // On a name clash, a random UUID becomes the name and the part from the last dot on is
            // kept as the extension, e.g. "clip.mp4" becomes "<uuid>.mp4".
            if (destFile.exists()) {
                int dot = nameToUse.lastIndexOf('.');
                String n = UUID.randomUUID().toString() + (dot > -1 ? nameToUse.substring(dot) : "");
                destFile = new File(destFolder, n);
            }

            Utils.copyFile(file, destFile);
            File thumbFile = new File(Utils.changeFileExtension(file.getAbsolutePath(), "thmb"));
            if (thumbFile.exists()) {
                Utils.copyFile(thumbFile, new File(Utils.changeFileExtension(destFile.getAbsolutePath(), "thmb")));
                thumbFile.delete();
            }
            file.delete();

            mDbManager.moveFile(item.path, destFile.getAbsolutePath());

            // The value stored under the old path is carried over to the new key.
            String oldPath = mApplication.mImageMap.remove(item.path);
            mApplication.mImageMap.put(destFile.getAbsolutePath(), oldPath);

            item.name = destFile.getName();
            item.path = destFile.getAbsolutePath();
            // The time is the copy's modification time, not the original file's.
            item.time = destFile.lastModified();

            if (!TextUtils.equals(".", foldername)) {
                // If no folder has the given name, the item is added to no list.
                for (LockedItem lockedItem : mApplication.mLockedFolders)
                    if (TextUtils.equals(lockedItem.name, foldername)) {
                        lockedItem.mLockedItems.add(0, item);
                        break;
                    }
            } else {
                mApplication.mLockedImages.add(0, item);

                // mLockedItems is rebuilt with all folders first, then all images. For example,
                // folders [A, B] and images [x, y] give [A, B, x, y].
                mApplication.mLockedItems.clear();
                mApplication.mLockedItems.addAll(mApplication.mLockedImages);
                mApplication.mLockedItems.addAll(0, mApplication.mLockedFolders);
            }
        }
    }

    class MoveTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.setCancelable(false);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The single parameter is the destination folder name chosen in FolderSelection.
            String foldername = params[0];
            moveToFolder(foldername);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.dismiss();

            Toast.makeText(ViewPagerActivity.this,
                    getString(R.string.image_moved_notiifcation), Toast.LENGTH_SHORT).show();

            if (mItems.size() == 0)
                finish();
            else {
                mViewPager.setAdapter(mAdapter);
                updateSubtitle();
            }
            super.onPostExecute(aVoid);
        }
    }

    private void startMoveTask(String foldername) {
        new MoveTask().execute(foldername);
    }

    /**
     * Lists the folders the current item can move to. In the root view these are all folders. In a
     * folder view, "." comes first, followed by every other folder.
     */
    public static class FolderSelection extends DialogFragment {

        WeakReference<ViewPagerActivity> mActivity;
        String[] folders;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Made again after the device turns, the fragment has lost the reference: its new
            // host is the viewer.
            if (mActivity == null)
                mActivity = new WeakReference<>((ViewPagerActivity) getActivity());
            final ViewPagerActivity activity = mActivity.get();
            if (activity != null) {
                ArrayList<LockedItem> lockedFolders = activity.mApplication.mLockedFolders;
                // In a folder view, the current folder's slot goes to ".", so the array length
                // equals the folder count. For example, folders [A, B, C] viewed from B give [".",
                // "A", "C"].
                folders = new String[lockedFolders.size()];

                if (TextUtils.isEmpty(activity.folder)) {
                    for (int index =0; index < lockedFolders.size(); ++index)
                        folders[index] = lockedFolders.get(index).name;
                }
                else {
                    // "." stands for the root image folder; the current folder is left out
                    int current = 0;
                    folders[current++] = ".";
                    for (int index =0; index < lockedFolders.size(); ++index) {
                        if (!TextUtils.equals(lockedFolders.get(index).name, activity.folder))
                            folders[current++] = lockedFolders.get(index).name;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setAdapter(activity.getAdapter(folders), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row's index, and the adapter shows the folders array in the
                        // same order.
                        mActivity.get().startMoveTask(folders[which]);
                    }
                });
                // The positive button carries the cancel label and a null listener, so pressing it
                // only dismisses the dialog.
                builder.setTitle(R.string.select_folder)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.cancel, null);

                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    class FolderAdapter extends BaseAdapter {

        String[] mItems;

        FolderAdapter(String[] items) {
            this.mItems = items;
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are never read, because the dialog's click listener works by row index.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            // A recycled row is reused, and only a new row is inflated.
            if (convertView == null)
                row = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
            else
                row = (LinearLayout) convertView;

            TextView option = row.findViewById(R.id.option);
            option.setText(mItems[position]);

            return row;
        }
    }

    /**
     * Sets mShare and the item type, so FileShareSetup's onPostExecute chooses between shareVideo
     * and shareImage.
     */
    private void prepareToShare() {
        int position = mViewPager.getCurrentItem();
        LockedItem item = mItems.get(position);
        FileShareSetup task = new FileShareSetup();
        task.mItemType = item.itemType;
        task.mShare = true;
        task.execute(item);
    }

    /**
     * Copies a locked file into the app's files/share directory under the name
     * Utils.reverseFileExtension gives, so FileProvider can expose it. It then shares the copy
     * when mShare is true, or plays it otherwise. mItemType defaults to 0 and is set only by
     * prepareToShare.
     */
    class FileShareSetup extends AsyncTask<LockedItem, Void, Boolean> {

        String mShareFile;
        String mFile;

        boolean mShare;
        int mItemType = 0;

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(LockedItem... params) {
            boolean done = false;

            mFile = params[0].path;
            File file = new File(mFile);

            try {
                FileInputStream input = new FileInputStream(file);
                File sharedFolder = new File(getFilesDir().getAbsolutePath(), "share");
                if (!sharedFolder.exists())
                    sharedFolder.mkdirs();

                File shareFile = new File(sharedFolder, Utils.reverseFileExtension(file.getName()));
                mShareFile = shareFile.getAbsolutePath();

                FileOutputStream output = new FileOutputStream(shareFile);
                // Copies in 1000-byte chunks until read returns -1. A 2500-byte file takes reads
                // of 1000, 1000 and 500. An empty file writes nothing but still counts as done.
                byte[] buffer = new byte[1000];
                int read = 0;

                try {
                    read = input.read(buffer, 0, buffer.length);

                    if (read > -1)
                        do {
                            output.write(buffer, 0, read);
                            read = input.read(buffer, 0, buffer.length);
                        }
                        while (read > -1);

                    input.close();
                    output.close();
                    // done becomes true only when the loop and both closes finish. A
                    // FileNotFoundException or IOException leaves it false, and onPostExecute then
                    // just dismisses the progress dialog.
                    done = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            mProgressDialog.dismiss();

            Utils.log("abcd", "sharing : " + mShareFile);

            if (done) {
                if (mShare) {
                    if (mItemType == LockedItem.TYPE_VIDEO)
                        shareVideo(mShareFile);
                    else
                        shareImage(mShareFile);
                } else
                    playVideo(mShareFile);
            }

            super.onPostExecute(done);
        }
    }

    /**
     * Asks before unlocking, and the confirm button starts UnlockTask through unlockImage.
     */
    public static class ConfirmUnLock extends DialogFragment {

        WeakReference<ViewPagerActivity> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Made again after the device turns, the fragment has lost the reference: its new
            // host is the viewer.
            if (mActivity == null)
                mActivity = new WeakReference<>((ViewPagerActivity) getActivity());
            ViewPagerActivity activity = mActivity.get();
            if (activity != null) {
                String message = getString(R.string.confirm_unlock);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.confirm_unlock_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.get().unlockImage();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);

                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Asks before deleting, and the confirm button starts DeleteTask through startDeleteTask.
     */
    public static class ConfirmDelete extends DialogFragment {

        WeakReference<ViewPagerActivity> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Made again after the device turns, the fragment has lost the reference: its new
            // host is the viewer.
            if (mActivity == null)
                mActivity = new WeakReference<>((ViewPagerActivity) getActivity());
            ViewPagerActivity activity = mActivity.get();
            if (activity != null) {
                String message = getString(R.string.confirm_delete);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.confirm_delete_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.get().startDeleteTask();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);

                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Shows the title and message stored in its fields, with only an OK button.
     */
    public static class MessageDialog extends DialogFragment {

        WeakReference<ViewPagerActivity> mActivity;
        String title;
        String message;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Unlike the other dialogs, this one has no getActivity fallback, so mActivity must be
            // set before the dialog is shown.
            ViewPagerActivity activity = mActivity.get();
            if (activity != null) {
                String message = getString(R.string.delete_nonempty);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(this.message)
                        .setTitle(this.title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null);

                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

}
