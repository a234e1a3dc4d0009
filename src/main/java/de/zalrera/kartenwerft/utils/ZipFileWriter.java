/*
 * Builds a zip archive on disk one entry at a time with zip4j. The constructor creates any missing
 * parent folders and opens the output stream. Each addFile call copies a source file into a new
 * deflated entry, and closeZip writes the end of the archive and releases the stream. The out
 * field is the shared state, and closeZip sets it to null. After that, addFile throws an
 * IOException and later closeZip calls return at once, so every entry must be added before
 * closing.
 */
package de.zalrera.kartenwerft.utils;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a new zip file (e.g. a *.kwx file) entry by entry. closeZip finishes the file.
 */
public class ZipFileWriter {

    private final File file;
    private ZipOutputStream out;

    public ZipFileWriter(String zipPath) throws IOException {
        file = new File(zipPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        out = new ZipOutputStream(new FileOutputStream(file));
    }

    /** Adds the file srcAbsPath under the name entryName. */
    public void addFile(String srcAbsPath, String entryName) throws IOException {
        if (out == null)
            throw new IOException("Zip-Datei ist bereits geschlossen: " + file.getAbsolutePath());
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // With an external source stream, zip4j takes the entry name from setFileNameInZip and the
        // bytes from the write calls below, which is why putNextEntry is given no File.
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip(entryName);

        InputStream in = new FileInputStream(srcAbsPath);
        try {
            out.putNextEntry(null, parameters);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            out.closeEntry();
        } catch (ZipException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    /** Writes the central directory and closes the file. */
    public void closeZip() throws IOException {
        if (out == null)
            return;
        try {
            // finish writes the archive end; the finally block still closes the file and nulls out
            // when finish fails, so a failed close cannot be retried.
            out.finish();
        } catch (ZipException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            out.close();
            out = null;
        }
    }

    public File getFile() {
        return file;
    }
}
