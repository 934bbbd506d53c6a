/*
 * Streams the zip's entries one at a time. Directory entries become folders. Each file entry has
 * its parent folders made first, so entries need not come in folder order, and is written through
 * one shared buffer.
 */
package com.evtalix.h5qp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//解压zip文件
public class XZip {
    /**
     * Unzips zipFileString into outPathString (a folder, created as needed), overwriting files.
     */
    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = inZip.getNextEntry()) != null) {
                File file = new File(outPathString, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // inZip.read returns -1 at the end of the current entry, not of the archive,
                    // so this loop copies exactly one entry.
                    while ((len = inZip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            inZip.close();
        }
    }
}
