/*
 * Downloads an atlas zip and its patch zips over FTP into the app's external folder, extracts them
 * and imports the contained databases, then records each import as installed. doInBackground runs
 * the flow: connect, then downloadFile for the atlas (streaming with progress, then deleting the
 * server copy), then importAtlasZipFile, then a fresh connect for the patch downloads, then
 * importPatchZipFile for each patch. Both import methods rely on
 * ExtractFileFromZipWithInputStream, which refuses entries that would land outside the target
 * folder. The inherited totalSize is set by downloadFile and used for its percentage. The task
 * returns an empty string on success or cancel, and a German error text otherwise.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.util.Log;

import de.zalrera.kartenwerft.MapFileNameProvider;
import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.utils.Utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class DownloadKartenwerftMapFtpTaskSQLite extends AsyncTaskWithProgressBar {

    /**
     * Public and static so the host can be changed at runtime; connect resolves it on every call.
     */
    public static String ftpHost = "ftp.mapserver.example";// FTP server, settable like the URLs of Web2DatabaseBridge
    final String ftpUser = "FTP_USER";
    final String ftpPwd = "FTP_PASSWORD";
    final String mapDirectory = "SQLite_Dateien";
    /**
     * Used for the FTP read buffer and for both the read buffer and the BufferedOutputStream
     * during zip extraction.
     */
    private final int BUFF_SIZE = 4096;

    public DownloadKartenwerftMapFtpTaskSQLite(Context context) {
        super(context);
    }

    /**
     * Background Async Task to download file
     */
    @Override
    protected String doInBackground(String... atlasId) {
        FTPClient ftpClient;
        String mapSavePath;
        int idAtlas;
        AtlasTbl atlas;
        try {
            ftpClient = new FTPClient();
            mapSavePath = MyApplication.EXTERNAL_APPPATH;
            idAtlas = Integer.valueOf(atlasId[0]);

            atlas = MyApplication.dbRevierInfo.getAtlasById(idAtlas);
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        try {
            // The atlas zip is fetched when the atlas is not installed yet or when an "Atlas" type
            // patch is offered. Otherwise the method goes straight to the patch section.
            if (!atlas.isInstalled() || atlas.isPatchAvailableForDownload(true, "Atlas")) {
                String downloadPathAtlas = "/" + mapDirectory + "/" + atlas.FileName;
                File atlasFile = new File(mapSavePath + atlas.FileName);
                // A copy with the "Kartenwerft_" prefix is removed only after a download that was
                // not cancelled. Import then needs both a successful download and a successful
                // delete, or no such file.
                File atlasFileOld = new File(mapSavePath + "Kartenwerft_" + atlasFile.getName());
                connect(ftpClient);
                if (ftpClient.isConnected()) {
                    File appPath = new File(mapSavePath);
                    if (!appPath.exists())
                        appPath.mkdir();
                    // Download und alte Datei löschen
                    boolean success = downloadFile(ftpClient, downloadPathAtlas, atlasFile);
                    // The connection is closed before extraction. The patch section below opens a
                    // new one.
                    ftpClient.logout();
                    ftpClient.disconnect();
                    boolean deleteOld = true;
                    // A cancelled download returns "", the same value as success, so callers
                    // cannot tell the two apart from the result.
                    if (!isCancelled()) {
                        if (atlasFileOld.exists()) {
                            deleteOld = atlasFileOld.delete();
                        }
                        if (success && deleteOld) {
                            // Heruntergeladene Atlasdatei entpacken und importieren
                            String pwdAfterImport = importAtlasZipFile(mapSavePath, atlasFile, MapFileNameProvider.getMapFileName(idAtlas));
                            // A non-empty result means failure. importAtlasZipFile returns " " in
                            // that case, so the message ends in a space.
                            if (pwdAfterImport.length() > 0) return "Karte konnte nicht importiert werden!" + pwdAfterImport;
                            else {
                                MyApplication.dbRevierInfo.insertAtlasPatchInstalled(atlas.FileName, atlas.AtlasId, "Atlas");
                                // Progress phases 3 and 4 bracket the server fetches of hints and
                                // messages that follow a fresh atlas install.
                                publishProgress(3, 100);
                                Web2DatabaseBridge.getRevierHinweis(atlas);
                                publishProgress(4, 100);
                                Web2DatabaseBridge.getRevierMeldung(atlas.CategoryId);
                                Web2DatabaseBridge.getAtlasMeta(true);
                            }
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "Ftp Verbindungsfehler";
                }
            }
            // Suche Patche und downloade sie
            connect(ftpClient);
            if (ftpClient.isConnected()) {
                List<AtlasPatchTbl> atlasPatches = MyApplication.dbRevierInfo.getAtlasPatchArray(idAtlas, "Patch");
                if (atlas.isPatchAvailableForDownload(true, "Patch")) {
                    // Every missing patch is downloaded first, then the connection is closed, then
                    // all are imported. A download failure returns before any patch is imported.
                    for (AtlasPatchTbl atlasPatch : atlasPatches) {
                        if (atlasPatch.isInstalled())
                            continue;
                        // downloadFile returns true or throws. A failure therefore usually leaves
                        // through the catch blocks below rather than the check that follows.
                        atlasPatch.successfulDownloaded = downloadFile(ftpClient, "/" + mapDirectory + "/" + atlasPatch.FileName, new File(mapSavePath + atlasPatch.FileName));
                        if (!atlasPatch.successfulDownloaded) {
                            return "Fehler beim Download des update " + atlasPatch.Description;
                        }

                    }
                    ftpClient.logout();
                    ftpClient.disconnect();
                    for (AtlasPatchTbl atlasPatch : atlasPatches) {
                        if (atlasPatch.isInstalled())
                            continue;
                        String msg = importPatchZipFile(mapSavePath, atlasPatch);
                        if (msg.length() > 0) return "Patch konnte nicht importiert werden! " + msg;
                        MyApplication.dbRevierInfo.insertAtlasPatchInstalled(atlasPatch.FileName, atlasPatch.AtlasId, "Patch");
                    }
                }
            } else {
                return "Ftp Verbindungsfehler";
            }
        } catch (ZipException e) {
            return "Zip Fehler, " + e.getLocalizedMessage();
        } catch (IOException e) {
            return "Speicher Fehler, " + e.getLocalizedMessage();
        } catch (Exception e) {
            return "Download Fehler, " + e.getLocalizedMessage();
        } finally {
            // Runs on every exit path, including the early returns inside the try. Errors from
            // disconnect are only printed.
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return "";
    }


    /**
     * Extracts every entry and deletes the zip, but imports only the first entry. A name ending in
     * "encrypted" is re-keyed through Utility.setNewPasswordOnEncryptedDatabase under
     * atlasMapName. Any other name goes through ImportUnencryptedDatabase, whose result is not
     * checked. An empty archive, or one whose first entry is a directory, yields an empty header
     * list and the result " ".
     */
    String importAtlasZipFile(String mapSavePath, File atlasFile, String atlasMapName) throws ZipException, IOException {
        List<FileHeader> headers = ExtractFileFromZipWithInputStream(mapSavePath, atlasFile.getName());

        atlasFile.delete();

        publishProgress(2, 100);

        String currentFileName = null;
        if (headers.size() > 0) {
            FileHeader fh = headers.get(0);
            if (fh != null) {
                currentFileName = fh.getFileName();
                if (currentFileName.endsWith("encrypted")) {
                    if (!Utility.setNewPasswordOnEncryptedDatabase(mapSavePath, currentFileName, atlasMapName, "")) {
                        return " " + "";
                    }
                } else {
                    Utility.ImportUnencryptedDatabase(mapSavePath, currentFileName, atlasMapName);
                }
            }
        }
        return currentFileName == null ? " " : ""; // nothing imported, e.g. a zip with a folder
    }

    /**
     * Only encrypted entries are imported. The database password is the entry name without
     * ".encrypted", so "p7.encrypted" gives "p7". After re-keying, ImportEncryptedPatchDatabase
     * merges the patch into the atlas file from MapFileNameProvider, and updateAtlasPatch records
     * it. Unencrypted entries and failed imports return " ".
     */
    String importPatchZipFile(String mapSavePath, AtlasPatchTbl atlasPatch) throws ZipException, IOException {
        List<FileHeader> headers = ExtractFileFromZipWithInputStream(mapSavePath, atlasPatch.FileName);

        File atlasZipPatchFile = new File(mapSavePath, atlasPatch.FileName);
        atlasZipPatchFile.delete();
        publishProgress(2, 100);

        String currentFileName = null;
        if (headers.size() > 0) {
            FileHeader fh = headers.get(0);
            if (fh != null) {
                currentFileName = fh.getFileName();

                if (currentFileName.endsWith("encrypted")) {
                    String pwd = currentFileName.replace(".encrypted", "");
                    if (!Utility.setNewPasswordOnEncryptedDatabase(mapSavePath, currentFileName, pwd, "")) {
                        return " " + "";
                    } else if (Utility.ImportEncryptedPatchDatabase(mapSavePath, pwd, MapFileNameProvider.getMapFileName(atlasPatch.AtlasId))) {
                        MyApplication.dbRevierInfo.updateAtlasPatch(atlasPatch);
                        return "";
                    }
                }
            }
        }
        return " "; // nothing imported: the patch is not recorded as installed
    }

    /**
     * Gets the size via getFileSize and throws if the file is missing or empty. It then copies the
     * stream to targetFile, publishing phase 0 progress. With totalSize 40960, after 8192 bytes
     * the percentage is 819200 / 40960 = 20. A value is published only when the whole percentage
     * changes.
     */
    boolean downloadFile(FTPClient ftpClient, String remoteFile, File targetFile) throws Exception {

        totalSize = getFileSize(ftpClient, remoteFile);
        Log.v("async", "fileSize: " + totalSize);
        if (totalSize <= 0) {
            throw new Exception("Datei nicht vorhanden: " + remoteFile);
        }
        InputStream inputStream = retrieveFileStream(ftpClient, remoteFile);


        long total = 0;
        int progressBefore = 0;

        FileOutputStream outputStream = new FileOutputStream(targetFile.getAbsolutePath());

        int bytesRead = -1;
        byte[] buffer = new byte[BUFF_SIZE];
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
            total += bytesRead;

            // On cancel the loop stops, but the streams are still closed and the pending command
            // is completed.
            if (isCancelled()) {
                break;
            }
            // Display progress
            long progress = total * 100;
            if (progressBefore != (int) (progress / totalSize)) {
                progressBefore = (int) (progress / totalSize);
                publishProgress(0, (int) (progress / totalSize));
            }
        }
        Log.i("tag", "buffer = " + buffer);

        inputStream.close();
        outputStream.close();

        // Required after retrieveFileStream to read the server's final transfer reply before the
        // client can send the next command.
        boolean success = ftpClient.completePendingCommand();
        if (!success) {
            throw new Exception("Pending command failed: " + ftpClient.getReplyString());
        }

        // Datei nach dem Download auf dem Server löschen
        ftpClient.deleteFile(remoteFile);

        return success;

    }

    /**
     * Uses a 15 second connect timeout, port 21, passive mode and binary transfers. Callers test
     * ftpClient.isConnected() rather than this return value. On any exception the client is
     * disconnected, so that test fails.
     */
    boolean connect(FTPClient ftpClient) {
        boolean success = false;
        // open connection to the FTP URL
        try {
            ftpClient.setConnectTimeout(15000);
            ftpClient.connect(InetAddress.getByName(ftpHost), 21);
            ftpClient.login(ftpUser, ftpPwd);
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.setBufferSize(0);
            success = true;
        } catch (Exception e) {
            try {
                ftpClient.disconnect();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return success;
    }


    List<FileHeader> ExtractFileFromZipWithInputStream(String outPath, String targetFileNameInZip)
            throws ZipException, IOException {

        // outPath is joined to the name without a separator, so callers pass a path ending in one.
        ZipFile zipFile = new ZipFile(outPath + targetFileNameInZip);
        List headers = zipFile.getFileHeaders();

        long total = 0;
        ZipInputStream inputStream = null;
        FileOutputStream outputStream = null;
        for (int i = 0; i < headers.size(); i++) {
            FileHeader fileHeader = (FileHeader) headers.get(i);
            if (fileHeader != null) {
                File outFile = new File(outPath + fileHeader.getFileName());

                // Archiv mit Verzeichnis: nichts importieren
                if (fileHeader.isDirectory()) {
                    return new ArrayList<>();
                }
                // Must run before the FileOutputStream is opened, so an entry such as "../x" is
                // rejected before anything is written.
                ensureInsideFolder(outPath, outFile);
                int percent = 0, percentBefore = 0;
                inputStream = zipFile.getInputStream(fileHeader);
                outputStream = new FileOutputStream(outFile);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, BUFF_SIZE);

                long fileSize = fileHeader.getUncompressedSize();

                byte[] readBuff = new byte[BUFF_SIZE];
                int eof = -1;
                total = 0;
                while ((eof = inputStream.read(readBuff)) != -1) {
                    bufferedOutputStream.write(readBuff, 0, eof);
                    total += eof;
                    if (isCancelled()) {
                        break;
                    }
                    // Phase 1 progress is relative to the entry's uncompressed size. For example,
                    // 50000 of 200000 bytes gives 25.
                    percent = (int) (total * 100 / fileSize);
                    if (percentBefore != percent) {
                        publishProgress(1, percent);
                        percentBefore = percent;
                    }
                }

                bufferedOutputStream.flush();

                bufferedOutputStream.close();

                closeFileHandlers(inputStream, outputStream);

                UnzipUtil.applyFileAttributes(fileHeader, outFile);
                System.out.println("Done extracting: " + fileHeader.getFileName());

            } else {

                System.err.println("FileHeader does not exist");
            }
            try {
                // Runs again for each header. An IOException from closing streams that are already
                // closed is only printed.
                closeFileHandlers(inputStream, outputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return headers;

    }


    /**
     * If outPath ends with a separator, it is itself the allowed folder. Otherwise, because names
     * are appended directly, files land in its parent: with "/a/b" the entry "m.db" becomes
     * "/a/bm.db", so "/a" is the base. Canonical paths resolve ".." and links. The trailing
     * separator keeps "/a/bx" from matching base "/a/b/".
     */
    private void ensureInsideFolder(String outPath, File outFile) throws ZipException, IOException {
        File base = new File(outPath.length() > 0 ? outPath : ".");
        if (outPath.length() > 0 && !outPath.endsWith("/") && !outPath.endsWith(File.separator)) {
            base = base.getAbsoluteFile().getParentFile();
        }
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!outFile.getCanonicalPath().startsWith(basePath)) {
            throw new ZipException("Ungültiger Eintrag im Archiv: " + outFile.getName());
        }
    }

    /**
     * Closes the output first, then the input. Null streams are skipped.
     */
    private void closeFileHandlers(ZipInputStream is, OutputStream os) throws IOException {
        if (os != null) {
            os.close();
        }

        if (is != null) {
            is.close();
        }
    }

    /**
     * Accepts 1xx or 2xx replies. A null stream or any other reply throws with the server's reply
     * text.
     */
    private InputStream retrieveFileStream(FTPClient ftpClient, String remoteFile) throws Exception {

        InputStream inputStream = ftpClient.retrieveFileStream(remoteFile);
        int returnCode = ftpClient.getReplyCode();
        if (inputStream == null || !(FTPReply.isPositivePreliminary(returnCode) || FTPReply.isPositiveCompletion(returnCode))) {
            throw new Exception(ftpClient.getReplyString());
        }
        return inputStream;
    }

    /**
     * Exactly one listed entry that is a regular file gives its size. No match, several matches or
     * a directory give 0, which downloadFile treats as missing.
     */
    private long getFileSize(FTPClient ftpClient, String remoteFilePath) throws Exception {
        long size = 0;
        FTPFile[] files = ftpClient.listFiles(remoteFilePath);

        if (files.length == 1 && files[0].isFile()) {
            size = files[0].getSize();
        }

        Log.i("tag", "File size = " + size);
        return size;
    }
}
