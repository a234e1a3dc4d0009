package de.zalrera.kartenwerft.utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a zip file (e.g. a *.kwx file). A file that cannot be opened behaves like an empty zip.
 */
public class ZipFileReader {

    private ZipFile zipFile;

    public ZipFileReader(String zipPath) {
        try {
            zipFile = new ZipFile(zipPath);
            // A missing or invalid file is kept as null, so every method answers as for an empty
            // zip.
            if (!zipFile.isValidZipFile())
                zipFile = null;
        } catch (ZipException e) {
            e.printStackTrace();
            zipFile = null;
        }
    }

    /** Content of the entry as UTF-8 text, null if the entry is missing or unreadable. */
    public String getJsonString(String entryName) {
        if (zipFile == null)
            return null;
        ZipInputStream in = null;
        try {
            FileHeader header = zipFile.getFileHeader(entryName);
            // Directory entries have no content to read.
            if (header == null || header.isDirectory())
                return null;
            in = zipFile.getInputStream(header);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // The bytes are decoded only after the whole entry is read, so UTF-8 characters split
            // across two reads stay intact. The whole entry is held in memory.
            return out.toString("UTF-8");
        } catch (ZipException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    // Closed even after a read error, and a failing close does not change the
                    // result.
                    in.close();
                } catch (IOException e) {
                    // nichts zu tun
                }
            }
        }
    }

    /** Names of all file entries (no folders). */
    public List<String> getFileNames() {
        List<String> names = new ArrayList<String>();
        if (zipFile == null)
            return names;
        try {
            // zip4j hands back a raw List, so each element is cast to FileHeader.
            List<?> headers = zipFile.getFileHeaders();
            if (headers != null) {
                for (Object o : headers) {
                    FileHeader header = (FileHeader) o;
                    if (!header.isDirectory())
                        names.add(header.getFileName());
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        return names;
    }

    /** Extracts the entry into destDir (keeping its name). true on success. */
    public boolean extractFileToPath(String entryName, String destDir) {
        if (zipFile == null)
            return false;
        try {
            // The entry keeps its name below destDir. Any ZipException gives false.
            zipFile.extractFile(entryName, destDir);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }
}
