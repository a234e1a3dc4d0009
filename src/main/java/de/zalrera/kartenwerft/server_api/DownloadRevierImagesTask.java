/*
 * Downloads images for the given hint or message ids, stores them in the image database, and
 * reports progress against a byte total set by the caller. downloadImage looks each id up as a
 * hint first and as a message second, builds the matching image URL and saves the bytes. After the
 * loop, even on error, images are synchronized for the atlas of the first id. The result is -1 for
 * no ids or an exception, and 0 otherwise.
 */
package de.zalrera.kartenwerft.server_api;

import android.text.TextUtils;
import android.content.Context;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.database.revierinfo_img.ImageTbl;
import de.zalrera.kartenwerft.utils.NetworkHelper;

import net.sqlcipher.database.SQLiteDatabase;


public class DownloadRevierImagesTask extends AsyncTaskWithProgressBar
{


    /**
     * max becomes the denominator for progress. It must use the same unit as the ImageSize values
     * that downloadImage returns, and 0 or less turns progress off.
     */
    public DownloadRevierImagesTask(Context context, long max) {
        super(context);
        this.totalSize = max;
    }


    @Override
    protected Integer doInBackground(String... Id_RevierHinweis) {
        try {
            if (Id_RevierHinweis == null || Id_RevierHinweis.length == 0)
                return -1;
            long progress = 0;
            for (String id : Id_RevierHinweis) {
                if (!TextUtils.isEmpty(id)) {
                    // With totalSize 1000, images of 300 and 200 give progress 500 and publish 50.
                    progress += downloadImage(id);

                    if (totalSize > 0) {
                        int percent = (int) (progress * 100 / totalSize);
                        publishProgress(0, percent);
                    }
                }
            }
        } catch (Exception e) {
            return -1;
        } finally {
            // Bilder im gleichen Atlas synchronisieren
            if (Id_RevierHinweis != null && Id_RevierHinweis.length > 0) {
                SQLiteDatabase db = MyApplication.dbRevierInfo.mDb.getDatabase(true);
                RevierHinweisTbl rhT = MyApplication.dbRevierInfo.getRevierHinweis(Id_RevierHinweis[0], 2);
                if (rhT != null) {
                    Web2DatabaseBridge.synchronizeImagesForAtlas(db, rhT.IdAtlas);
                }
                RevierMeldungTbl rmT = MyApplication.dbRevierInfo.getRevierMeldung(Id_RevierHinweis[0]);
                if (rmT != null) {
                    Web2DatabaseBridge.synchronizeImagesForAtlas(db, rmT.AtlasId());
                }

            }
        }
        // Returned whether or not any image was actually saved.
        return 0;
    }

    /**
     * Returns the record's ImageSize, not the downloaded byte count. It returns 0 when the id is
     * unknown, the download is empty, an image for the id already exists, or saving fails. The
     * existence check happens only after the download. Older images for the same Id and Type are
     * removed just before the new one is saved.
     */
    long downloadImage(String id) {
        RevierHinweisTbl rhT = MyApplication.dbRevierInfo.getRevierHinweis(id, 2);
        RevierMeldungTbl rmT = null;
        if (rhT == null) {
            rmT = MyApplication.dbRevierInfo.getRevierMeldung(id);
        }
        if (rhT == null && rmT == null) {
            return 0;
        }
        String linkToBitmap = "";
        if (rhT != null)
            linkToBitmap = Web2DatabaseBridge.KARTENWERFT_REVIERHINWEIS_IMAGES_URL + id;
        else if (rmT != null)
            linkToBitmap = Web2DatabaseBridge.KARTENWERFT_REVIERMELDUNG_IMAGES_URL + id;

        byte[] imgByteArray = NetworkHelper.downloadImageAsByteArray(linkToBitmap);
        if (imgByteArray != null && imgByteArray.length != 0) {
            if (MyApplication.dbRevierInfoImage.getImageTbl(id) != null)
                return 0;

            if (rhT != null) {
                MyApplication.dbRevierInfoImage.deleteImagesForId(rhT.Id, rhT.Type);
                ImageTbl imgT = new ImageTbl(rhT);
                if (MyApplication.dbRevierInfoImage.saveBitmapToImageTbl(imgByteArray, imgT)) {
                    return rhT.ImageSize;
                }
            } else if (rmT != null) {
                MyApplication.dbRevierInfoImage.deleteImagesForId(rmT.Id, rmT.Type());
                ImageTbl imgT = new ImageTbl(rmT);
                if (MyApplication.dbRevierInfoImage.saveBitmapToImageTbl(imgByteArray, imgT)) {
                    return rmT.ImageSize;
                }
            }

        }
        return 0;
    }
}
