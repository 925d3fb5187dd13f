/*
 * Shows the vault as a flat list of names drawn from the lists MyApplication holds. mFolder
 * switches the list between the root and one open folder, and the list is redrawn whenever the
 * screen comes back to the front. Tapping a file starts ViewPagerActivity with the item's place
 * and folder name. The menu opens a picker of device media, whose choice runs LockTask to move
 * that file into the vault, or a naming dialog that calls createFolder. Every change writes
 * storage first, then the shared lists, then redraws the list.
 */
package com.video.locker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The vault: the folders, then the root items; a folder opens its items, an item opens the
 * viewer. Its menu locks a file from the device, makes a folder or opens Settings.
 */
public class MainActivity extends AppCompatActivity {
    MyApplication mApplication;
    DBManager mDbManager;
    /**
     * Shown and made non-cancelable for the whole of a LockTask, so the user cannot act on the
     * vault while a file is being moved.
     */
    ProgressDialog mProgressDialog;
    ListView mList;
    /** The open folder, null at the root. */
    LockedItem mFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mApplication = (MyApplication) getApplication();
        mDbManager = new DBManager(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));

        mList = findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from currentList in the same order, so the tapped position
                // indexes the list that was drawn.
                LockedItem item = currentList().get(position);
                if (item.itemType == LockedItem.TYPE_FOLDER) {
                    openFolder(item);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, ViewPagerActivity.class);
                // At the root, folders come first, so a file's list position is off by the number
                // of folders, and its index in mLockedImages is sent instead. For example, with
                // one folder, the file at position 2 is image 1. Inside a folder the list is the
                // folder's own items, so the position already fits.
                intent.putExtra("position", mFolder == null ? mApplication.mLockedImages.indexOf(item) : position);
                // An empty name marks the root for the viewer.
                intent.putExtra("folder", mFolder == null ? "" : mFolder.name);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The viewer may have unlocked, deleted or moved items.
        showList();
    }

    @Override
    public void onBackPressed() {
        // Back inside a folder returns to the root instead of leaving the screen.
        if (mFolder != null)
            openFolder(null);
        else
            super.onBackPressed();
    }

    ArrayList<LockedItem> currentList() {
        // Returns the shared list itself, so changes made here or elsewhere appear on the next
        // showList.
        return mFolder == null ? mApplication.mLockedItems : mFolder.mLockedItems;
    }

    void showList() {
        ArrayList<String> names = new ArrayList<>();
        for (LockedItem item : currentList())
            names.add(item.name);
        mList.setAdapter(new ArrayAdapter<>(this, R.layout.option_list_item, R.id.option, names));
    }

    void openFolder(LockedItem folder) {
        mFolder = folder;
        // The title shows the open folder's name, or the app name at the root.
        setTitle(folder == null ? getString(R.string.app_name) : folder.name);
        showList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_lock:
                MediaSelection dialog = new MediaSelection();
                // The dialog holds the activity weakly, so a dialog still showing does not keep a
                // finished activity alive.
                dialog.mActivity = new WeakReference<>(this);
                dialog.show(getSupportFragmentManager(), "");
                break;

            case R.id.action_new_folder:
                NewFolder dialog1 = new NewFolder();
                dialog1.mActivity = new WeakReference<>(this);
                dialog1.show(getSupportFragmentManager(), "");
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<MediaObject> queryMedia(Uri uri, MediaType type) {
        // Only the id and file path columns are asked for; Utils.extractMediaList turns the cursor
        // into MediaObjects tagged with the given type.
        return Utils.extractMediaList(getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null, null), type);
    }

    void createFolder(String name) {
        // An empty name gets a toast and nothing is made.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.folder_name_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // New folders always go directly under the vault root, even when a folder is open.
        File dir = new File(Utils.getImageFolder(), name);
        // mkdirs returns false when the folder already exists or cannot be made; then the lists
        // stay as they are and no message is shown.
        if (dir.mkdirs()) {
            LockedItem folder = new LockedItem(dir);
            // Inserting at index 0 of both lists keeps folders first in mLockedItems, with the
            // newest folder on top, which matches the order loadUserData builds.
            mApplication.mLockedFolders.add(0, folder);
            mApplication.mLockedItems.add(0, folder);
            showList();
        }
    }

    /**
     * Copies the file into the open folder of the vault under its reversed extension, gives a
     * video its thumbnail, records where it came from, then deletes the original.
     */
    class LockTask extends AsyncTask<MediaObject, Void, LockedItem> {

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected LockedItem doInBackground(MediaObject... params) {
            File source = new File(params[0].path);
            // The destination follows the folder that is open when the task runs, or the vault
            // root when none is.
            File folder = mFolder == null ? Utils.getImageFolder() : new File(mFolder.path);
            File dest = new File(folder, Utils.reverseFileExtension(source.getName()));
            // A locked file under that name stays; the new one gets a UUID in front.
            if (dest.exists())
                dest = new File(folder, UUID.randomUUID().toString() + "_" + dest.getName());
            // If the copy fails, the original stays where it is and nothing is recorded;
            // onPostExecute gets null and only hides the dialog.
            if (!Utils.copyFile(source, dest))
                return null;

            // The thumbnail is made from the copy in the vault, because the source is deleted
            // below.
            if (params[0].type == MediaType.VIDEO)
                Utils.createThumbnail(dest.getAbsolutePath());
            // The original path goes into both the database and the in-memory map before the
            // source is deleted.
            mDbManager.addFile(dest.getAbsolutePath(), source.getAbsolutePath());
            mApplication.mImageMap.put(dest.getAbsolutePath(), source.getAbsolutePath());
            source.delete();
            // Scanning both paths has the media store refresh its record of the deleted original
            // and of the new file.
            MediaScannerConnection.scanFile(MainActivity.this,
                    new String[]{source.getAbsolutePath(), dest.getAbsolutePath()}, null, null);
            return new LockedItem(dest);
        }

        @Override
        protected void onPostExecute(LockedItem item) {
            mProgressDialog.dismiss();
            if (item != null) {
                // Inside a folder only that folder's list grows; the root lists are left alone.
                if (mFolder != null)
                    mFolder.mLockedItems.add(0, item);
                else {
                    mApplication.mLockedImages.add(0, item);
                    // At the root, the new file goes at index 0 of mLockedImages and right after
                    // the folders in mLockedItems, so folders stay first and the newest file leads
                    // the files.
                    mApplication.mLockedItems.add(mApplication.mLockedFolders.size(), item);
                }
                showList();
            }
            super.onPostExecute(item);
        }
    }

    public static class MediaSelection extends DialogFragment {

        /**
         * Set by MainActivity before show; it is null in a fragment rebuilt by the system.
         */
        WeakReference<MainActivity> mActivity;
        ArrayList<MediaObject> mMedia;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Made again after the device turns, the fragment has lost the reference: its new
            // host is the vault screen.
            if (mActivity == null)
                mActivity = new WeakReference<>((MainActivity) getActivity());
            MainActivity activity = mActivity.get();
            if (activity != null) {
                // Videos are listed first, then images, and row "which" of the picker maps
                // straight to mMedia, which keeps that same order.
                mMedia = new ArrayList<>(activity.queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaType.VIDEO));
                mMedia.addAll(activity.queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaType.IMAGE));
                ArrayList<String> names = new ArrayList<>();
                for (MediaObject media : mMedia)
                    names.add(new File(media.path).getName());

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setAdapter(new ArrayAdapter<>(activity, R.layout.option_list_item, R.id.option, names),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // LockTask is an inner class of the activity, so the file is
                                // locked into that activity's open folder and lists.
                                mActivity.get().new LockTask().execute(mMedia.get(which));
                            }
                        });
                builder.setTitle(R.string.lock_file)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.cancel, null);

                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public static class NewFolder extends DialogFragment {

        WeakReference<MainActivity> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Made again after the device turns, the fragment has lost the reference: its new
            // host is the vault screen.
            if (mActivity == null)
                mActivity = new WeakReference<>((MainActivity) getActivity());
            MainActivity activity = mActivity.get();
            if (activity != null) {
                final EditText name = new EditText(activity);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.new_folder)
                        .setView(name)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name is trimmed here, so a name of only spaces reaches
                                // createFolder empty and is refused there.
                                mActivity.get().createFolder(name.getText().toString().trim());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);

                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
