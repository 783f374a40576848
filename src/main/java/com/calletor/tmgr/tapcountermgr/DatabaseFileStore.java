/*
 * Moves database files between the app's live database paths and two folders under the cache
 * directory, sync and backup. Each bulk method walks its names array in order, skips null and
 * empty entries, and picks the folder from the StorageLocation at each step. Copies go through
 * file channels and overwrite the target, and stop with false at the first error. Deletions
 * combine their results so that one failure makes the call false while later names are still
 * tried. The folder getters create their folder on demand, so callers need no setup.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseFileStore {

    /**
     * Selects which cache subfolder the methods below use: getSyncDir or getBackupDir.
     */
    public enum StorageLocation {
        SYNC,
        BACKUP
    }

    public static Boolean databaseExists(Context context, String name) {
        return context.getDatabasePath(name).exists();
    }

    /**
     * A null location matches neither branch and yields false without touching the file system.
     */
    public static Boolean fileExistsAt(Context context, StorageLocation location, String filename) {
        File dir = null;
        if (location == StorageLocation.SYNC) {
            dir = getSyncDir(context);
        } else if (location == StorageLocation.BACKUP) {
            dir = getBackupDir(context);
        } else {
            return false;
        }
        File file = new File(dir, filename);
        return file.exists();
    }

    /**
     * The non-short-circuit & keeps deleting after a failure; e.g. true & false & true ends false
     * with all three names attempted.
     */
    public static Boolean deleteDatabases(Context context, String[] names) {
        Boolean result = true;
        int i = 0;
        while (i < names.length) {
            if (names[i] == null || names[i].compareTo("") == 0) {
                i++;
            } else {
                result = Boolean.valueOf(result.booleanValue() & context.deleteDatabase(names[i]));
                i++;
            }
        }
        return result;
    }

    /**
     * A null destination returns false at the first non-empty name, and an empty names array
     * returns true without touching any folder.
     */
    public static Boolean exportDatabases(Context context, StorageLocation destination, String[] names) throws IOException {
        Boolean result = true;
        int i = 0;
        while (i < names.length) {
            if (names[i] == null || names[i].compareTo("") == 0) {
                i++;
            } else {
                try {
                    File destFile = null;
                    if (destination == StorageLocation.SYNC) {
                        destFile = new File(getSyncDir(context), names[i]);
                    } else if (destination != StorageLocation.BACKUP) {
                        return false;
                    } else {
                        destFile = new File(getBackupDir(context), names[i]);
                    }
                    File currentDB = context.getApplicationContext().getDatabasePath(names[i]);
                    try (FileInputStream src = new FileInputStream(currentDB);
                         FileOutputStream dst = new FileOutputStream(destFile)) {
                        // Requests the full source size starting at position 0; the output stream
                        // is opened without append, so the target is truncated before the copy.
                        dst.getChannel().transferFrom(src.getChannel(), 0L, src.getChannel().size());
                    }
                } catch (IOException e) {
                    return false;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Works like exportDatabases with the direction reversed: the folder copy overwrites the live
     * database file. A missing source file throws FileNotFoundException, which is caught and
     * turned into false.
     */
    public static Boolean importDatabases(Context context, StorageLocation source, String[] names) throws IOException {
        Boolean result = true;
        int i = 0;
        while (i < names.length) {
            if (names[i] == null || names[i].compareTo("") == 0) {
                i++;
            } else {
                try {
                    File srcFile = null;
                    if (source == StorageLocation.SYNC) {
                        srcFile = new File(getSyncDir(context), names[i]);
                    } else if (source != StorageLocation.BACKUP) {
                        return false;
                    } else {
                        srcFile = new File(getBackupDir(context), names[i]);
                    }
                    File currentDB = context.getApplicationContext().getDatabasePath(names[i]);
                    try (FileInputStream src = new FileInputStream(srcFile);
                         FileOutputStream dst = new FileOutputStream(currentDB)) {
                        dst.getChannel().transferFrom(src.getChannel(), 0L, src.getChannel().size());
                    }
                } catch (IOException e) {
                    return false;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Deletes only from the sync or backup folder, never the live database path. File.delete
     * returns false for a missing file, and that makes the whole result false.
     */
    public static Boolean deleteFiles(Context context, StorageLocation location, String[] filenames) {
        Boolean result = true;
        int i = 0;
        while (i < filenames.length) {
            if (filenames[i] == null || filenames[i].compareTo("") == 0) {
                i++;
            } else {
                File srcFile = null;
                if (location == StorageLocation.SYNC) {
                    srcFile = new File(getSyncDir(context), filenames[i]);
                } else if (location != StorageLocation.BACKUP) {
                    return false;
                } else {
                    srcFile = new File(getBackupDir(context), filenames[i]);
                }
                result = Boolean.valueOf(result.booleanValue() & srcFile.delete());
                i++;
            }
        }
        return result;
    }

    /**
     * The folder is checked on every call, so it is made again if the cache was cleared in
     * between.
     */
    public static File getBackupDir(Context context) {
        File dir = new File(context.getCacheDir(), "database_backup");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Uses a separate subfolder from getBackupDir, so sync copies and backups of the same name
     * never overwrite each other.
     */
    public static File getSyncDir(Context context) {
        File dir = new File(context.getCacheDir(), "database_sync");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
