/*
 * Packs the contents of a directory into one ZIP archive written next to it, named after the
 * directory with an .xlsx extension. exportZip opens the output stream and hands the directory to
 * addToZip. addToZip walks the tree recursively and writes each regular file as an entry named by
 * its path relative to the directory. Errors are logged and not rethrown, so a file that fails is
 * left out while the rest are still written.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipExporter {
    private File baseDir;
    private String basePath;

    public ZipExporter(File baseDir){
        this.baseDir = baseDir;
        // The absolute path is kept so that entry names can be made relative by stripping it.
        basePath = baseDir.getAbsolutePath();
    }

    private void addToZip(ZipOutputStream out, File target) {
        if (target.isDirectory()) {
            // Directories get no entry of their own; only files are written, with their subpath
            // carried in the entry name.
            File[] entries = target.listFiles();
            for (File file : entries) {
                addToZip(out, file);
            }

        } else {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(target));

                String fileName = target.getAbsolutePath().replace(basePath,"").substring(1);
                AppUtil.logDebug("TestFunction", "do zip input:"+target.getAbsolutePath()+" entry:"+fileName);
                ZipEntry entry = new ZipEntry(fileName);

                out.putNextEntry(entry);

                // Copies in chunks sized by available() and stops as soon as it reports 0.
                while (true) {
                    int count = in.available();
                    if (count > 0) {
                        byte[] buf = new byte[count];
                        in.read(buf);
                        out.write(buf);
                    } else {
                        break;
                    }
                }
                out.closeEntry();

            } catch (FileNotFoundException fne) {
                AppUtil.logException(fne);
            } catch (IOException e) {
                AppUtil.logException(e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    AppUtil.logException(e);
                }
            }
        }
    }

    public void exportZip() {
        // The archive is placed in baseDir's parent, so it sits beside the directory and not
        // inside the tree being zipped.
        File archive = new File(baseDir.getParent(),baseDir.getName()+".xlsx");
        AppUtil.logDebug("TestFunction", "do zip output:"+archive.getAbsolutePath());
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(
                    new FileOutputStream(archive));
            addToZip(out, baseDir);
        } catch (FileNotFoundException e) {
            AppUtil.logException(e);
        } finally {
            try {
                if (out != null) {
                    // Closing the ZipOutputStream finishes the archive. It is done in finally so
                    // it happens whenever the stream was opened.
                    out.close();
                    AppUtil.logDebug("TestFunction", "zip output closed");
                }
            } catch (IOException e) {
                AppUtil.logException(e);
            }
        }
        AppUtil.logDebug("TestFunction", "end archive");
    }
}
