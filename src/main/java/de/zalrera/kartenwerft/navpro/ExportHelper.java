/*
 * Builds the dialogs for choosing import files, item filters and export formats, and writes and
 * shares exported marker lists. Each chooser shows an AlertDialog from ActivityUtil and reads the
 * checked list position in the yes handler. It then dismisses the dialog and passes a path or
 * index to the caller's callback; the no button only closes the dialog. The label lists come from
 * the get...Items methods, and their order fixes the positions the handlers map. Exports produce a
 * file through KwxHelper, or GpxHelper plus FileHelper, and hand it to ShareHelper only when a
 * file came back.
 */
package de.zalrera.kartenwerft.navpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.ShareHelper;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportHelper {

    /**
     * Labels for the import folder dialog; chooseImportFile relies on their order, with position 0
     * the download folder, 1 the share folder and 2 the Dropbox chooser.
     */
    public static String[] getChooseDirectoryItems() {
        List<String> items = new ArrayList<String>();
        items.add(stringhelper.getResString(R.string.FileImportFromChooser_DownloadFolder));
        items.add(stringhelper.getResString(R.string.FileImportFromChooser_ShareFolder));
        items.add(stringhelper.getResString(R.string.FileImportFromChooser_DropBox));
        String[] result = items.toArray(new String[items.size()]);
        return result;
    }

    /**
     * Lets the user pick a .gpx or .kwx file to import: first the folder (download folder, share
     * folder, or the file picker, whose result comes through MainActivity.onActivityResult with
     * request code 3), then the file, whose full path goes to onChosen.
     */
    public static void chooseImportFile(final Activity parent, final DbxChooser chooser, final OnFinishListener_StringParam onChosen) {
        AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(parent);
        builder.setTitle(parent.getString(R.string.FileImportFromChooserQuestion));
        // Position 0 is checked in advance, so pressing yes without touching the list imports from
        // the download folder.
        builder.setSingleChoiceItems(getChooseDirectoryItems(), 0, null);
        builder.setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int chosenItems = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                dialog.dismiss();
                // Any position other than 0 or 1, including -1 if nothing is checked, opens the
                // Dropbox chooser.
                if (chosenItems == 0)
                    chooseImportFileIn(parent, FileHelper.DOWNLOAD_DIR, onChosen);
                else if (chosenItems == 1)
                    chooseImportFileIn(parent, FileHelper.KARTENWERFTPRO_SHARE_DIR(), onChosen);
                else
                    chooser.forResultType(DbxChooser.ResultType.FILE_CONTENT).launch(parent, 3);
            }
        });
        builder.setNegativeButton(parent.getString(R.string.no), null);
        builder.create().show();
    }

    /**
     * Shows the .kwx and .gpx files of path for selection and gives onChosen the full path of the
     * chosen one; nothing is called when the dialog is cancelled or the folder holds no such file.
     */
    static void chooseImportFileIn(Activity parent, final String path, final OnFinishListener_StringParam onChosen) {
        final String[] fileNameItems = getFileNameItemsInDirectory(path, ".kwx", ".gpx");
        // getFileNameItemsInDirectory liefert bei einem Fehler null
        if (fileNameItems == null || fileNameItems.length == 0) {
            // getFileNameItemsInDirectory creates a missing folder, so that case also ends here,
            // as an empty list.
            Toast.makeText(parent, parent.getString(R.string.FileImportGpxKwxNotFoundMessage), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(parent);
        builder.setTitle(parent.getString(R.string.FileImportTrackListChooserTitle));
        builder.setSingleChoiceItems(fileNameItems, 0, null);
        builder.setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int chosenFile = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                dialog.dismiss();
                // Die Verzeichnisse enden mit einem Trenner (FileHelper).
                if (chosenFile >= 0 && chosenFile < fileNameItems.length)
                    onChosen.finish(path + fileNameItems[chosenFile]);
            }
        });
        builder.setNegativeButton(parent.getString(R.string.no), null);
        builder.create().show();
    }

    /** Receives the choice of a list dialog. */
    public interface OnChosen {
        void chosen(int value);
    }

    /**
     * Returns no entry, one (all) or three (all, the visible, the hidden ones), as
     * TrackList.getTracksChooseItems; plural names the items, e.g. "Markierungen".
     */
    public static String[] getVisibleFilterItems(String plural, int all, int visible, int hidden) {
        List<String> result = new ArrayList<String>();
        if (all > 0) {
            result.add("Alle " + plural + " (" + all + ")");
            // The visible and hidden entries are offered only when both counts are nonzero, since
            // either subset would otherwise equal all; for example, all 5, visible 5 and hidden 0
            // gives just "Alle Markierungen (5)".
            if (visible > 0 && hidden > 0) {
                result.add("Alle sichtbaren " + plural + " (" + visible + ")");
                result.add("Alle ausgeblendeten " + plural + " (" + hidden + ")");
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Asks which items of a list a job is for (items from getVisibleFilterItems, checkedItem chosen
     * first) and hands on the visible filter: -1 all, 1 the visible, 0 the hidden ones. Without
     * items it only says that the list is empty.
     */
    public static void chooseVisibleFilter(Activity parent, String title, String[] items, int checkedItem, final OnChosen job) {
        // An empty array means getVisibleFilterItems found nothing (all was 0), so no dialog is
        // shown and job is not called.
        if (items.length == 0) {
            Toast.makeText(parent, parent.getString(R.string.ListEmptyMessage), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(parent);
        builder.setTitle(title);
        // With one entry (only "all") no list is set, which leaves the dialog a plain yes/no
        // question.
        if (items.length > 1) {
            builder.setSingleChoiceItems(items, checkedItem, null);
        }
        builder.setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // 0 = alle (-1), 1 = sichtbare (1), 2 = ausgeblendete (0); ohne Auswahlliste alle.
                int chosenItem = alertDialog.getListView() != null ? alertDialog.getListView().getCheckedItemPosition() : 0;
                dialog.dismiss();
                // Any other position, including -1 for no checked row, also yields -1, the value
                // for all items.
                job.chosen(chosenItem == 1 ? 1 : chosenItem == 2 ? 0 : -1);
            }
        });
        builder.setNegativeButton(parent.getString(R.string.no), null);
        builder.create().show();
    }

    /** Asks for the export format and hands on its index: 0 GPX, 1 KWX without, 2 KWX with pictures. */
    public static void chooseFileFormat(Activity parent, final OnChosen job) {
        AlertDialog.Builder builder = ActivityUtil.AlertDialogBuilder(parent);
        builder.setTitle(parent.getString(R.string.FileFormatChooserTitle));
        // The three-entry variant with pictures is always used here, and job receives the raw list
        // position.
        builder.setSingleChoiceItems(getChooseFileFormatItems(true), 0, null);
        builder.setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int chosenItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                dialog.dismiss();
                job.chosen(chosenItem);
            }
        });
        builder.setNegativeButton(parent.getString(R.string.no), null);
        builder.create().show();
    }

    /** Imports at once, or, when items of the file are already there, after a yes to question. */
    public static void askBeforeOverwrite(Activity parent, boolean itemsExist, String question, final Runnable doImport) {
        // Without existing items there is no question at all, and doImport runs on the caller's
        // thread before this method returns.
        if (!itemsExist) {
            doImport.run();
            return;
        }
        // Only the yes button runs doImport; pressing no or dismissing the dialog skips the import
        // without any callback.
        ActivityUtil.AlertDialogBuilder(parent).setMessage(question)
                .setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doImport.run();
                    }
                })
                .setNegativeButton(parent.getString(R.string.no), null).show();
    }

    /**
     * allowPics true gives three entries (GPX, KWX without pictures, KWX with pictures), and false
     * gives two (GPX, KWX); callers map the chosen position by this order.
     */
    public static String[] getChooseFileFormatItems(boolean allowPics) {
        List<String> items = new ArrayList<String>();
        items.add(stringhelper.getResString(R.string.FileFormatChooser_Gpx));
        if (allowPics) {
            items.add(stringhelper.getResString(R.string.FileFormatChooser_KwxWithoutPic));
            items.add(stringhelper.getResString(R.string.FileFormatChooser_KwxWithPic));
        } else {
            items.add(stringhelper.getResString(R.string.FileFormatChooser_Kwx));
        }
        String[] result = items.toArray(new String[items.size()]);
        return result;
    }

    /**
     * Returns just the file names, not paths, of the entries in directoryPath that end in either
     * extension, in the order listFiles gives them, which is not guaranteed to be sorted.
     */
    public static String[] getFileNameItemsInDirectory(String directoryPath, String gpxExtension, String kwxExtension) {
        String[] importFileItems = null;
        List<String> items = new ArrayList<String>();
        try {
            File dir = new File(directoryPath);
            // Creating a missing folder makes the result an empty array instead of null; if mkdirs
            // fails, listFiles returns null and the result is still empty.
            if (!dir.exists()) dir.mkdirs();
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String filename = files[i].getName();
                    // The suffix test is case-sensitive, so "Trip.GPX" is not listed; both
                    // extensions are handled alike, so their argument order does not matter.
                    if (filename.endsWith(gpxExtension)) {
                        items.add(filename);
                    } else if (filename.endsWith(kwxExtension)) {
                        items.add(filename);
                    }
                }
            }
            importFileItems = items.toArray(new String[items.size()]);
        } catch (Exception ex) {
            // Any exception, such as a SecurityException from the file system, makes the result
            // null, which callers must check.
            return null;
        }
        return importFileItems;
    }

    /**
     * Packs the markers and pictures into a .kwx file via KwxHelper and opens the share flow for
     * it under the file's own name.
     */
    public static void exportMarkerListToKwx(final Context context, final List<PosPointTbl> markerList, List<PosPointPictureTbl> picList) {
        File kwxFile = KwxHelper.exportMarkerListToKwx(markerList, picList);
        // A null file from KwxHelper ends the export silently, with no message to the user.
        if (kwxFile != null) {
            // Share the exported file
            ShareHelper.shareFile(context, kwxFile.getName(), kwxFile);
        }
    }

    /**
     * Writes the markers as GPX into the share folder, under a name derived from fileName, and
     * shares that file.
     */
    public static void exportMarkerListToGpx(final Context context, final List<PosPointTbl> markerList, String fileName) {
        String gpxData = GpxHelper.exportWayPointListToGpx(markerList);
        // getBytes() with no argument encodes with the platform's default charset.
        ByteArrayInputStream inpStream = new ByteArrayInputStream(gpxData.getBytes());
        String targetFileName = fileName;
        // The name from getNextFreeName is used both for writing and as the shared name, so the
        // two always agree.
        targetFileName = FileHelper.getNextFreeName(targetFileName, ".gpx", FileHelper.KARTENWERFTPRO_SHARE_DIR());
        File targetFile = FileHelper.writeInputStreamToPathFile(FileHelper.KARTENWERFTPRO_SHARE_DIR(), targetFileName, inpStream);
        // If writing fails and null comes back, nothing is shared and no message is shown.
        if (targetFile != null) {
            // Share the exported file
            ShareHelper.shareFile(context, targetFileName, targetFile);
        }
    }
}
