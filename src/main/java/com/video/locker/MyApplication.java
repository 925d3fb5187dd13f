/*
 * Holds the state every screen shares: the user's config, the map from locked to original paths,
 * and the vault's contents as LockedItem lists. loadUserData fills all of it from storage and must
 * run before any screen reads it. Screens then edit these lists in place as they lock files or add
 * folders.
 */
package com.video.locker;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MyApplication extends Application {
    public UserData mUserData;
    /** Locked path -> the path the file was locked from. */
    public HashMap<String, String> mImageMap = new HashMap<>();
    public ArrayList<LockedItem> mLockedFolders = new ArrayList<>();
    public ArrayList<LockedItem> mLockedImages = new ArrayList<>();
    /** The folders first, then the root items. */
    public ArrayList<LockedItem> mLockedItems = new ArrayList<>();

    /**
     * Reads the config and the vault; needs the storage permission. The lists are refilled in
     * place, so screens holding them see the new contents.
     */
    public void loadUserData() {
        mUserData = Utils.loadData();

        mImageMap.clear();
        DBManager dbManager = new DBManager(this);
        mImageMap.putAll(dbManager.getFiles());
        // The helper is closed once read; the map keeps the rows copied from getFiles.
        dbManager.close();

        mLockedFolders.clear();
        mLockedImages.clear();
        // Only one level of folders is read: the files in a folder become its items, and folders
        // inside a folder are skipped.
        for (File file : listVault(Utils.getImageFolder())) {
            LockedItem item = new LockedItem(file);
            if (file.isDirectory()) {
                for (File child : listVault(file))
                    if (!child.isDirectory())
                        item.mLockedItems.add(new LockedItem(child));
                mLockedFolders.add(item);
            } else
                mLockedImages.add(item);
        }

        mLockedItems.clear();
        // Folders first, then root files, each newest first; MainActivity's list and its position
        // arithmetic depend on this order.
        mLockedItems.addAll(mLockedFolders);
        mLockedItems.addAll(mLockedImages);
    }

    /** A vault folder's entries, newest first, without .nomedia and the .thmb thumbnails. */
    private static ArrayList<File> listVault(File dir) {
        ArrayList<File> files = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, and that case is treated as
        // empty.
        File[] all = dir.listFiles();
        if (all != null)
            for (File file : all)
                if (!file.getName().equals(".nomedia") && !file.getName().endsWith(".thmb"))
                    files.add(file);

        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b to a gives descending times; for example, 3000, 1000, 2000 sort to
                // 3000, 2000, 1000.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        return files;
    }
}
