/*
 * Finds which of the three fixed database names (tc_db_g_a, db-g-a, db_g_tag) are present, either
 * as live app databases or as files in the sync or backup cache folder. It then passes that list
 * to DatabaseFileStore to copy, delete or import. Each bulk method builds the list in the same
 * order and skips names whose file is absent, so no missing name is passed on. The zip methods add
 * a step: either export into the sync folder and pack those copies with ZipUtils, or unpack into
 * the sync folder and import. Failures come back as false, with the stack trace printed, rather
 * than as an exception.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DatabaseBackupHelper {

    /**
     * Checks the live database path; the At variants below check the sync or backup folder
     * instead.
     */
    static Boolean hasTcDatabase(Context context) {
        return DatabaseFileStore.databaseExists(context, "tc_db_g_a");
    }

    static Boolean hasDbGaDatabase(Context context) {
        return DatabaseFileStore.databaseExists(context, "db-g-a");
    }

    static Boolean hasTagDatabase(Context context) {
        return DatabaseFileStore.databaseExists(context, "db_g_tag");
    }

    /**
     * A copy in the chosen folder can exist while the live database does not, and the reverse, so
     * restore and delete paths use these checks.
     */
    static Boolean hasTcDatabaseAt(Context context, DatabaseFileStore.StorageLocation storageLocation) {
        return DatabaseFileStore.fileExistsAt(context, storageLocation, "tc_db_g_a");
    }

    static Boolean hasDbGaDatabaseAt(Context context, DatabaseFileStore.StorageLocation storageLocation) {
        return DatabaseFileStore.fileExistsAt(context, storageLocation, "db-g-a");
    }

    static Boolean hasTagDatabaseAt(Context context, DatabaseFileStore.StorageLocation storageLocation) {
        return DatabaseFileStore.fileExistsAt(context, storageLocation, "db_g_tag");
    }

    /**
     * getSyncDir creates the sync folder when it is absent, so the parent of the returned File is
     * prepared even though the file itself may not exist.
     */
    static File getSyncFile(Context context, String name) {
        return new File(DatabaseFileStore.getSyncDir(context), name);
    }

    /**
     * Only files present in the folder are listed, so a missing one cannot make deleteFiles report
     * false. With none present the array is empty and true is returned.
     */
    static Boolean deleteBackups(Context context, DatabaseFileStore.StorageLocation storageLocation) {
        ArrayList<String> files = new ArrayList<>();
        if (hasTcDatabaseAt(context, storageLocation)) {
            files.add("tc_db_g_a");
        }
        if (hasDbGaDatabaseAt(context, storageLocation)) {
            files.add("db-g-a");
        }
        if (hasTagDatabaseAt(context, storageLocation)) {
            files.add("db_g_tag");
        }
        // DatabaseFileStore takes a plain array whose order follows the checks above; e.g. with
        // only db-g-a and db_g_tag present, names is {db-g-a, db_g_tag}.
        String[] names = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            names[i] = files.get(i);
        }
        return DatabaseFileStore.deleteFiles(context, storageLocation, names);
    }

    /**
     * The result is true only if every listed Context.deleteDatabase call succeeded, and also true
     * when no database exists.
     */
    static Boolean deleteAllDatabases(Context context) {
        ArrayList<String> names = new ArrayList<>();
        if (hasTcDatabase(context)) {
            names.add("tc_db_g_a");
        }
        if (hasDbGaDatabase(context)) {
            names.add("db-g-a");
        }
        if (hasTagDatabase(context)) {
            names.add("db_g_tag");
        }
        String[] namesArray = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            namesArray[i] = names.get(i);
        }
        return DatabaseFileStore.deleteDatabases(context, namesArray);
    }

    /**
     * Overwrites same-named files in destination. A copy error makes the whole call false, and
     * names after the failed one are not copied.
     */
    static Boolean backupDatabases(Context context, DatabaseFileStore.StorageLocation destination) {
        ArrayList<String> names = new ArrayList<>();
        if (hasTcDatabase(context)) {
            names.add("tc_db_g_a");
        }
        if (hasDbGaDatabase(context)) {
            names.add("db-g-a");
        }
        if (hasTagDatabase(context)) {
            names.add("db_g_tag");
        }
        String[] namesArray = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            namesArray[i] = names.get(i);
        }
        try {
            return DatabaseFileStore.exportDatabases(context, destination, namesArray);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The list comes from the source folder, not from the live databases, so a name with no saved
     * copy leaves its live database untouched instead of failing the import.
     */
    static Boolean restoreDatabases(Context context, DatabaseFileStore.StorageLocation source) {
        ArrayList<String> names = new ArrayList<>();
        if (hasTcDatabaseAt(context, source)) {
            names.add("tc_db_g_a");
        }
        if (hasDbGaDatabaseAt(context, source)) {
            names.add("db-g-a");
        }
        if (hasTagDatabaseAt(context, source)) {
            names.add("db_g_tag");
        }
        String[] namesArray = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            namesArray[i] = names.get(i);
        }
        try {
            return DatabaseFileStore.importDatabases(context, source, namesArray);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An empty or null filename is skipped by deleteFiles, which then returns true.
     */
    static Boolean deleteBackupFile(Context context, DatabaseFileStore.StorageLocation storageLocation, String filename) {
        return DatabaseFileStore.deleteFiles(context, storageLocation, new String[]{filename});
    }

    /**
     * Only the export step can turn result false. Zipping still runs after a failed export, and
     * its own failure also returns false.
     */
    static Boolean exportDatabasesToZip(Context context, String zipname) {
        Boolean result = true;
        ArrayList<String> names = new ArrayList<>();
        if (hasTcDatabase(context)) {
            names.add("tc_db_g_a");
        }
        if (hasDbGaDatabase(context)) {
            names.add("db-g-a");
        }
        if (hasTagDatabase(context)) {
            names.add("db_g_tag");
        }
        String[] namesArray = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            namesArray[i] = names.get(i);
        }
        try {
            result = DatabaseFileStore.exportDatabases(context, DatabaseFileStore.StorageLocation.SYNC, namesArray);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        // Full paths into the sync folder; ZipUtils.zip stores each under its last path segment,
        // so db-g-a becomes the entry db-g-a.
        String[] filenames = new String[namesArray.length];
        File syncDir = DatabaseFileStore.getSyncDir(context);
        for (int i = 0; i < namesArray.length; i++) {
            filenames[i] = new File(syncDir, namesArray[i]).getPath();
        }
        String zipfile = new File(syncDir, zipname).getPath();
        try {
            // With no databases present, namesArray is empty, so an empty archive is still written
            // and result stays true.
            ZipUtils.zip(filenames, zipfile);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Order matters here. The archive is unpacked into the sync dir, every live database is
     * deleted, and then each of the three names found in the sync dir is copied back. When
     * extraction fails, this returns false before any live database is deleted. Files left in
     * the sync dir by an earlier run are imported too.
     */
    static Boolean restoreFromZip(Context context, String zipname) {
        File syncDir = DatabaseFileStore.getSyncDir(context);
        String zipfile = new File(syncDir, zipname).getPath();
        String toDir = syncDir.getPath();
        try {
            ZipUtils.unzip(zipfile, toDir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The return value is ignored, so a failed deletion does not stop the import, which then
        // overwrites that file.
        deleteAllDatabases(context);
        ArrayList<String> names = new ArrayList<>();
        if (hasTcDatabaseAt(context, DatabaseFileStore.StorageLocation.SYNC)) {
            names.add("tc_db_g_a");
        }
        if (hasDbGaDatabaseAt(context, DatabaseFileStore.StorageLocation.SYNC)) {
            names.add("db-g-a");
        }
        if (hasTagDatabaseAt(context, DatabaseFileStore.StorageLocation.SYNC)) {
            names.add("db_g_tag");
        }
        String[] namesArray = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            namesArray[i] = names.get(i);
        }
        try {
            return DatabaseFileStore.importDatabases(context, DatabaseFileStore.StorageLocation.SYNC, namesArray);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when the db_g_tag file already exists. Otherwise it inserts nine records with
     * favIndex 1 to 9 and an empty tagIds; e.g. prefix "Tap " gives aliasName "Tap 1" through "Tap
     * 9".
     */
    static void seedCounterRows(Context context, String namePrefix) {
        if (!hasTagDatabase(context)) {
            TagDatabase tags = new TagDatabase(context);
            for (int i = 1; i <= 9; i++) {
                TapCounterRecord blank = new TapCounterRecord();
                blank.favIndex = i;
                blank.aliasName = namePrefix + String.valueOf(i);
                blank.tagIds = "";
                tags.insertItem(blank);
            }
            tags.close();
        }
    }
}
