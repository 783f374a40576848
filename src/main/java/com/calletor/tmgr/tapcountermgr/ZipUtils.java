/*
 * Packs a list of files into one zip archive and unpacks an archive into a folder. zip stores each
 * file flat under its last path segment and reads it through an 8192-byte buffer. unzip writes
 * each entry under the target folder, creates folders for directory entries, and skips any entry
 * whose canonical path falls outside that folder.
 */
package com.calletor.tmgr.tapcountermgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Overwrites zipFile if it exists. Entry names drop everything up to the last '/', e.g.
     * "/cache/database_sync/db-g-a" becomes "db-g-a". Two inputs with the same final name give a
     * duplicate entry, which ZipOutputStream rejects with an exception.
     */
    public static void zip(String[] files, String zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte[] buffer = new byte[8192];
            // Each input is closed in its own finally even if writing fails; the outer finally
            // closes the archive, which also writes its central directory.
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, 8192);
                try {
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    zos.putNextEntry(entry);
                    while (true) {
                        // -1 marks end of file; otherwise only the first count bytes of the buffer
                        // hold data, since the last read is usually short.
                        int count = origin.read(buffer, 0, 8192);
                        if (count == -1) {
                            break;
                        }
                        zos.write(buffer, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            zos.close();
        }
    }

    /**
     * Any failure, such as a missing or cut-off archive, is thrown as an IOException, so a caller
     * can tell a failed or partial extraction from a full one. An empty targetDirectory also ends
     * here, since substring(-1) throws.
     */
    public static void unzip(String zipFile, String targetDirectory) throws IOException {
        try {
            File targetDir = new File(targetDirectory);
            if (!targetDir.isDirectory()) {
                targetDir.mkdirs();
            }
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry ze = null;
                while (true) {
                    ze = zis.getNextEntry();
                    if (ze != null) {
                        String name = "";
                        // Joins the folder and the entry name with exactly one slash: "/x/sync/" +
                        // "db-g-a" and "/x/sync" + "/" + "db-g-a" both give "/x/sync/db-g-a".
                        if (targetDirectory.substring(targetDirectory.length() - 1).compareTo("/") == 0) {
                            name = targetDirectory + ze.getName();
                        } else {
                            name = targetDirectory + "/" + ze.getName();
                        }
                        // An entry such as "../other" resolves outside targetDir and is skipped
                        // without writing anything.
                        if (!isInsideDirectory(targetDir, new File(name))) {
                            zis.closeEntry();
                            continue;
                        }
                        if (ze.isDirectory()) {
                            File f = new File(name);
                            if (!f.isDirectory()) {
                                f.mkdirs();
                            }
                        } else {
                            // false means overwrite, so an existing file of the same name, such as
                            // a stale sync copy, is replaced.
                            FileOutputStream fout = new FileOutputStream(name, false);
                            try {
                                while (true) {
                                    // Reads one byte at a time from the current entry; -1 marks
                                    // the end of this entry, not of the archive.
                                    int c = zis.read();
                                    if (c == -1) {
                                        break;
                                    }
                                    fout.write(c);
                                }
                                zis.closeEntry();
                            } finally {
                                fout.close();
                            }
                        }
                    } else {
                        return;
                    }
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            throw new IOException("unzip failed: " + zipFile, e);
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links first. The separator suffix stops a
     * sibling such as /x/sync2 from passing as inside /x/sync, and the base itself counts as
     * inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
