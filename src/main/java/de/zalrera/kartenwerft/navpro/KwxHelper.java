/*
 * Moves markers, tracks and routes between the app database and .kwx zip archives, in both
 * directions. The export methods serialize the given lists with Gson into JSON files in the
 * external cache directory. They then pack those files, any referenced image files and a
 * KwxMeta.json entry into a newly named archive in the share directory. The import and count
 * methods open an archive with ZipFileReader, check KwxMeta.json for type and version where they
 * read it, parse the list JSON and look up each entry's Guid through MyApplication.dbNavPro.
 * extractPicturesFromKwx copies the non-JSON entries into the media directory, with isInsideDir
 * deciding which entries may be written.
 */
package de.zalrera.kartenwerft.navpro;

import android.content.Context;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.KwxMetaData;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.ZipFileReader;
import de.zalrera.kartenwerft.utils.ZipFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KwxHelper {

    // liest die Markerliste aus einer *.kwx Datei aus und zählt, wie viele dieser Marken
    // schon in der Datenbank vorhanden sind
    public static int getAnzMarkerKwxFileInDatabase(String fileName){
        // Opens the archive directly. Unlike the track and route counts, this method never reads
        // KwxMeta.json, so neither type nor version is checked before the marker list is parsed.
        ZipFileReader zipFileReader = new ZipFileReader(fileName);
        String jsonCompressed = zipFileReader.getJsonString(PosPointTbl.MarkerListFileName + ".json");

        // A marker entry that fails the JSON check counts as zero markers already present, and no
        // message is shown.
        if(JSonHelper.isJSONValid(jsonCompressed) == false){
            return(0);
        }

        PosPointTbl[] posPointTblList = JSonHelper.GSON.fromJson(jsonCompressed, PosPointTbl[].class);
        if(posPointTblList == null || posPointTblList.length == 0){
            return(0);
        }

        // Counts by Guid only, so an entry whose Guid already exists is counted even if its other
        // fields differ. For example, three markers with one known Guid give 1.
        int anzInDb = 0;
        for (PosPointTbl posPointTbl: posPointTblList){
            PosPointTbl posPointTblVorhanden = MyApplication.dbNavPro.getPosPoint(posPointTbl.Guid);
            if(posPointTblVorhanden != null){
                anzInDb++;
            }
        }

        return(anzInDb);
    }

    // liest die Trackliste aus einer *.kwx Datei aus und überprüft für jeden Eintrag, ob seine Guid
    // in einem Datensatz der Tabelle TrackOrRoute vorhanden ist.
    // Wenn ja wird eins hochgezählt
    public static int getAnzTracksKwxFileInDatabase(String fileName){
        ZipFileReader zipFileReader = new ZipFileReader(fileName);

        // The meta entry is read before the track list so that a file of the wrong type or an
        // unsupported version is rejected before the list is parsed.
        String kwxMetaString = zipFileReader.getJsonString("KwxMeta.json");

        if(JSonHelper.isJSONValid(kwxMetaString) == false){
            return(0);
        }

        KwxMetaData kwxMetaData = JSonHelper.GSON.fromJson(kwxMetaString, KwxMetaData.class);

        // No Context is passed in, so the toast uses the application context. The returned 0 is
        // the same value as for a file whose tracks are all new.
        if(kwxMetaData.isTrackOrRouteList() == false){
            Toast.makeText(MyApplication.getAppContext(),
                    "Datei enthält keine Tracks", Toast.LENGTH_LONG).show();
            return(0);
        }

        // Reached only after the type check passes. A version that checkVersion rejects also
        // yields 0 here, whereas importMarkerListFromKwx returns -1 for the same case.
        if(kwxMetaData.checkVersion() == false){
            // Dateiversion ist noch nicht implementiert
            Toast.makeText(MyApplication.getAppContext(),
                    "Datei hat eine neue Version, bitte Kartenwerft App update im Playstore laden.", Toast.LENGTH_LONG).show();
            return(0);
        }

        // Only this entry name distinguishes this method from getAnzRoutesKwxFileInDatabase. The
        // track list goes straight to Gson, and a null or empty result gives 0.
        String jsonCompressed = zipFileReader.getJsonString(TrackOrRouteTbl.TrackListFileName + ".json");
        TrackOrRouteTbl[] trackOrRouteTblList = JSonHelper.GSON.fromJson(jsonCompressed, TrackOrRouteTbl[].class);
        if(trackOrRouteTblList == null || trackOrRouteTblList.length == 0){
            return(0);
        }

        int anzInDb = 0;
        // Each Guid is looked up on its own, so the method makes one database query per track in
        // the file.
        for (TrackOrRouteTbl trackOrRouteTbl: trackOrRouteTblList){
            TrackOrRouteTbl trackOrRouteTblVorhanden = MyApplication.dbNavPro.getTrackOrRoute(trackOrRouteTbl.Guid);
            if(trackOrRouteTblVorhanden != null){
                anzInDb++;
            }
        }
        return(anzInDb);
    }

    // liest die Routenliste aus einer *.kwx Datei aus und überprüft für jeden Eintrag, ob seine Guid
    // in einem Datensatz der Tabelle TrackOrRoute vorhanden ist.
    // Wenn ja wird eins hochgezählt
    public static int getAnzRoutesKwxFileInDatabase(String fileName){
        // Follows the same sequence as the track count: open the archive, check the meta type and
        // version, then parse the route list entry and count known Guids.
        ZipFileReader zipFileReader = new ZipFileReader(fileName);

        String kwxMetaString = zipFileReader.getJsonString("KwxMeta.json");

        if(JSonHelper.isJSONValid(kwxMetaString) == false){
            return(0);
        }

        KwxMetaData kwxMetaData = JSonHelper.GSON.fromJson(kwxMetaString, KwxMetaData.class);

        if(kwxMetaData.isTrackOrRouteList() == false){
            Toast.makeText(MyApplication.getAppContext(),
                    "Datei enthält keine Routen", Toast.LENGTH_LONG).show();
            return(0);
        }

        if(kwxMetaData.checkVersion() == false){
            // Dateiversion ist noch nicht implementiert
            Toast.makeText(MyApplication.getAppContext(),
                    "Datei hat eine neue Version, bitte Kartenwerft App update im Playstore laden.", Toast.LENGTH_LONG).show();
            return(0);
        }

        // Both counts accept the same meta type, so this entry name is what selects routes over
        // tracks.
        String jsonCompressed = zipFileReader.getJsonString(TrackOrRouteTbl.RouteListFileName + ".json");
        TrackOrRouteTbl[] trackOrRouteTblList = JSonHelper.GSON.fromJson(jsonCompressed, TrackOrRouteTbl[].class);
        if(trackOrRouteTblList == null || trackOrRouteTblList.length == 0){
            return(0);
        }

        int anzInDb = 0;
        for (TrackOrRouteTbl trackOrRouteTbl: trackOrRouteTblList){
            TrackOrRouteTbl trackOrRouteTblVorhanden = MyApplication.dbNavPro.getTrackOrRoute(trackOrRouteTbl.Guid);
            if(trackOrRouteTblVorhanden != null){
                anzInDb++;
            }
        }

        return(anzInDb);
    }

    // Markierungsliste importieren
    // Alle MarkerList Elemente in die Datenbank importieren
    // Die PosPointPictureList Elemente der importierten Markierungen in der Datenbank ersetzen
    // Alle Binärdateien aus der kwx Datei extrahieren
    public static int importMarkerListFromKwx(Context context, String fileName){
        // Unlike the count methods, this method shows its toasts in the caller's context.
        ZipFileReader zipFileReader = new ZipFileReader(fileName);
        String kwxMetaString = zipFileReader.getJsonString("KwxMeta.json");

        if(JSonHelper.isJSONValid(kwxMetaString) == false){
            Toast.makeText(context, "Datei kann nicht gelesen werden", Toast.LENGTH_LONG).show();
            return(0);
        }

        KwxMetaData kwxMetaData = JSonHelper.GSON.fromJson(kwxMetaString, KwxMetaData.class);

        if(kwxMetaData.isMarkerList() == false){
            Toast.makeText(context,
                    "Datei enthält keine Markierungen", Toast.LENGTH_LONG).show();
            return(0);
        }

        if(kwxMetaData.checkVersion() == false){
            // Dateiversion ist noch nicht implementiert
            Toast.makeText(context,
                    "Datei hat eine neue Version, bitte Kartenwerft App update im Playstore laden.", Toast.LENGTH_LONG).show();
            // Returns -1 only for a version that checkVersion rejects, so callers can tell a
            // too-new file apart from the 0 returned for unreadable, wrong-type or empty files.
            return(-1);
        }

        // The marker list must be present and non-empty. Otherwise nothing is extracted or
        // written, and 0 is returned.
        String jsonCompressed = zipFileReader.getJsonString(PosPointTbl.MarkerListFileName + ".json");

        if(JSonHelper.isJSONValid(jsonCompressed) == false){
            return(0);
        }

        PosPointTbl[] posPointTblList = JSonHelper.GSON.fromJson(jsonCompressed, PosPointTbl[].class);
        if(posPointTblList == null || posPointTblList.length == 0){
            return(0);
        }

        // The picture list is optional. If its entry fails the JSON check, the markers are still
        // imported below, but their existing database pictures are left untouched.
        jsonCompressed = zipFileReader.getJsonString(PosPointPictureTbl.MarkerListFileName + ".json");

        if(JSonHelper.isJSONValid(jsonCompressed)) {
            // Extraction runs before any picture rows change. It reopens the archive by file name
            // and copies every non-JSON entry, not only the ones listed in the picture JSON.
            PosPointPictureTbl[] posPointPictureTblList = JSonHelper.GSON.fromJson(jsonCompressed, PosPointPictureTbl[].class);

            // Bilder aus Zip extrahieren
            extractPicturesFromKwx(fileName);

            // Bilder der importierten Markierungen in der Datenbank löschen
            for (PosPointTbl posPointTbl : posPointTblList) {
                // Pictures are deleted for every imported marker Guid before any insert. A marker
                // therefore ends up with exactly the pictures in the file, not a mix of old and
                // new ones.
                MyApplication.dbNavPro.deletePosPointPictures(posPointTbl.Guid);
            }
            // neue Bilder in die Datenbank einfügen
            for (PosPointPictureTbl posPointPictureTbl : posPointPictureTblList) {
                // Inserts every picture row from the file, including rows whose marker Guid is not
                // in the imported marker list.
                MyApplication.dbNavPro.insertPosPointPicture(posPointPictureTbl);
            }
        }
        // The marker rows are written last. Copying into an ArrayList hands importPosPointList a
        // resizable list instead of the fixed-size Arrays.asList view, and its return value
        // becomes this method's result.
        return(MyApplication.dbNavPro.importPosPointList(new ArrayList<>(Arrays.asList(posPointTblList))));
    }

    // Extrahiert alle Binärdateien aus einer kwx Datei in den Media Ordner
    public static int extractPicturesFromKwx(String fileName){
        // Opens its own reader, so it can be called apart from an import. The returned count is
        // the number of entries passed to extractFileToPath.
        ZipFileReader zipFileReader = new ZipFileReader(fileName);

        int anzImageFiles = 0;

        for (String name : zipFileReader.getFileNames()) {
            // Every entry not ending in .json is treated as a picture. Such an entry is still
            // skipped when its resolved path would fall outside the media directory.
            if(name.endsWith(".json") == false
                    && isInsideDir(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), name)) {
                // Each entry keeps its name under the media directory. Export adds images by bare
                // file name, so images from archives made here land directly in that directory.
                zipFileReader.extractFileToPath(name, FileHelper.KARTENWERFTPRO_MEDIA_DIR());
                anzImageFiles++;
            }
        }
        return(anzImageFiles);
    }

    // prüft, ob der Eintragsname innerhalb des Zielordners bleibt
    private static boolean isInsideDir(String baseDir, String entryName) {
        try {
            // Both paths are made canonical so that "..", "." and symbolic links are resolved
            // before the comparison.
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, entryName).getCanonicalFile();
            // The separator is appended so that a sibling such as /m2 does not pass for /m. With
            // base /m, entry a.jpg gives /m/a.jpg and is accepted. Entry ../a.jpg gives /a.jpg and
            // is rejected, and an entry resolving to /m itself is rejected too.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so that entry is not extracted.
            return false;
        }
    }

    // Erzeugt eine Markierungsliste und schreibt sie in ein kwx File im Share Ordner
    // Zusätzlich werden die Bilder aus der Bilderliste mitgespeichert
    // gibt das erzeugte File zurück
    // gibt null zurück, wenn das Zip File nicht angelegt werden konnte
    public static File exportMarkerListToKwx(List<PosPointTbl> posPointList, List<PosPointPictureTbl> posPointPictureList){
        ZipFileWriter zipFileWriter = null;
        File zipFile = null;
        File jsonFile = null;
        // AnzPictures on this object is set only when a picture list is passed. The meta entry is
        // serialized last, so that value is included.
        KwxMetaData kwxMetaData = new KwxMetaData("PosPoint");
        // The JSON files are staged in the external cache directory and added to the archive from
        // there. Only the archive itself goes to the share directory.
        File dir = MyApplication.getAppContext().getExternalCacheDir();

        // updateTimeStampsforKwxExport is called on each marker before serialization. Whatever it
        // changes ends up in the JSON and also stays on the caller's objects.
        for(PosPointTbl posPoint: posPointList){
            posPoint.updateTimeStampsforKwxExport();
        }

        // Markerliste speichern
        String json = JSonHelper.GSON.toJson(posPointList);
        String absolutePath = dir.getAbsolutePath();
        jsonFile = FileHelper.writeStringToPathFile(
                absolutePath, PosPointTbl.MarkerListFileName + ".json", json);

        // es wird immer eine neue Datei mit dem nächsten freien Namen im Share Ordner angelegt
        String fileName = FileHelper.getNextFreeName(PosPointTbl.MarkerListFileName,".kwx",FileHelper.KARTENWERFTPRO_SHARE_DIR());

        try {
            // The path is the share directory string concatenated with the free name, with no
            // separator inserted here. If this constructor throws, zipFileWriter stays null and
            // the method returns null.
            zipFileWriter = new ZipFileWriter(FileHelper.KARTENWERFTPRO_SHARE_DIR() + fileName);
            zipFileWriter.addFile(jsonFile.getAbsolutePath(), jsonFile.getName());

            // Bilder speichern
            if(posPointPictureList != null) {
                // A null picture list means no picture JSON, no image entries and AnzPictures left
                // at its initial value. An empty list still writes a picture JSON entry holding
                // "[]".
                kwxMetaData.AnzPictures = posPointPictureList.size();
                json = JSonHelper.GSON.toJson(posPointPictureList);
                File pictureJsonFile = FileHelper.writeStringToPathFile(
                        absolutePath, PosPointPictureTbl.MarkerListFileName + ".json", json);
                zipFileWriter.addFile(pictureJsonFile.getAbsolutePath(), pictureJsonFile.getName());

                for (PosPointPictureTbl posPointPicture : posPointPictureList) {
                    File fileToAdd = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(), posPointPicture.Guid);
                    // Pictures whose image file is missing are skipped without notice. The picture
                    // JSON can therefore list more pictures than the archive holds image files.
                    if (fileToAdd != null && fileToAdd.exists()) {
                        zipFileWriter.addFile(fileToAdd.getAbsolutePath(), fileToAdd.getName());
                    }
                }
            }

            // Meta Datei speichern
            json = JSonHelper.GSON.toJson(kwxMetaData);
            // Written after all other entries so that AnzPictures is final when it is serialized.
            File metaJsonFile = FileHelper.writeStringToPathFile(
                    absolutePath, "KwxMeta.json", json);
            zipFileWriter.addFile(metaJsonFile.getAbsolutePath(), metaJsonFile.getName());

        } catch (IOException e) {
            // An IOException from any addFile stops further entries from being added. The archive
            // is still closed in finally and returned below, so it may hold only part of the data.
            e.printStackTrace();
        } finally {
            try {
                if (zipFileWriter != null) {
                    zipFileWriter.closeZip();
                }
                // Runs after closeZip, so the writer has finished with the staged marker list JSON
                // before it is deleted.
                if (jsonFile != null && jsonFile.exists()) {
                    jsonFile.delete();
                }
            } catch (IOException eI) {
                eI.printStackTrace();
            }
        }
        // zipFileWriter is non-null once its constructor has returned, so null comes back only
        // when creating the archive failed.
        if (zipFileWriter != null){
            zipFile =  zipFileWriter.getFile();
        }
        return(zipFile);
    }

    // Erzeugt aus einer Trackliste mit allen Trackpunkten ein kwx File im Share Ordner
    // und gibt das File zurück
    // gibt null zurück, wenn das Zip File nicht angelegt werden konnte
    public static File exportTrackListToKwx(List<TrackOrRouteTbl> trackOrRouteTblList, List<PosPointTbl> posPointTblList, List<PosPointPictureTbl> posPointPictureList){
        ZipFileWriter zipFileWriter = null;
        File zipFile = null;
        File jsonFile = null;
        // Track and route exports write the same meta type, so the entry names inside the archive
        // are what tell them apart.
        KwxMetaData kwxMetaData = new KwxMetaData("TrackOrRoute");
        File dir = MyApplication.getAppContext().getExternalCacheDir();

        // updateTimeStampsforKwxExport runs on the tracks and on every point before serialization.
        // Both lists must be non-null, unlike the picture list, which may be null.
        for(TrackOrRouteTbl trackOrRouteTbl: trackOrRouteTblList){
            trackOrRouteTbl.updateTimeStampsforKwxExport();
        }
        for(PosPointTbl posPointTbl: posPointTblList) {
            posPointTbl.updateTimeStampsforKwxExport();
        }

        // Tracks speichern
        String json = JSonHelper.GSON.toJson(trackOrRouteTblList);

        String absolutePath = dir.getAbsolutePath();

        jsonFile = FileHelper.writeStringToPathFile(
                absolutePath, TrackOrRouteTbl.TrackListFileName + ".json", json);

        // Trackpunkte speichern
        json = JSonHelper.GSON.toJson(posPointTblList);

        // The points go into their own JSON entry next to the track list. Both files are staged in
        // the cache directory before the archive is opened.
        File anotherJsonFile = FileHelper.writeStringToPathFile(
                absolutePath, TrackOrRouteTbl.TrackPunktListFileName + ".json", json);

        // es wird immer eine neue Datei mit dem nächsten freien Namen im Share Ordner angelegt
        String fileName = FileHelper.getNextFreeName(TrackOrRouteTbl.TrackListFileName,".kwx",FileHelper.KARTENWERFTPRO_SHARE_DIR());

        try {
            // Uses the same layout as the marker export plus a point list entry: track list, point
            // list, optional picture JSON and images, then KwxMeta.json.
            zipFileWriter = new ZipFileWriter(FileHelper.KARTENWERFTPRO_SHARE_DIR() + fileName);
            zipFileWriter.addFile(jsonFile.getAbsolutePath(), jsonFile.getName());
            zipFileWriter.addFile(anotherJsonFile.getAbsolutePath(), anotherJsonFile.getName());

            // Bilder speichern
            if(posPointPictureList != null){
                kwxMetaData.AnzPictures = posPointPictureList.size();
                json = JSonHelper.GSON.toJson(posPointPictureList);
                File pictureJsonFile = FileHelper.writeStringToPathFile(
                        absolutePath, PosPointPictureTbl.MarkerListFileName + ".json", json);
                zipFileWriter.addFile(pictureJsonFile.getAbsolutePath(), pictureJsonFile.getName());


                for(PosPointPictureTbl posPointPicture: posPointPictureList){
                    File fileToAdd = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(),posPointPicture.Guid);
                    if(fileToAdd != null && fileToAdd.exists()) {
                        zipFileWriter.addFile(fileToAdd.getAbsolutePath(), fileToAdd.getName());
                    }
                }
            }

            // Meta Datei speichern
            json = JSonHelper.GSON.toJson(kwxMetaData);
            File metaJsonFile = FileHelper.writeStringToPathFile(
                    absolutePath, "KwxMeta.json", json);
            zipFileWriter.addFile(metaJsonFile.getAbsolutePath(), metaJsonFile.getName());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFileWriter != null) {
                    zipFileWriter.closeZip();
                }
                // Both staged list files are removed once the zip is closed. If closeZip throws,
                // these deletions are skipped.
                if (jsonFile != null && jsonFile.exists()) {
                    jsonFile.delete();
                }
                if (anotherJsonFile != null && anotherJsonFile.exists()) {
                    anotherJsonFile.delete();
                }
            } catch (IOException eI) {
                eI.printStackTrace();
            }
        }
        // As in the marker export, a non-null writer means a file is returned even if adding
        // entries failed.
        if (zipFileWriter != null){
            zipFile =  zipFileWriter.getFile();
        }
        return(zipFile);
    }

    // Erzeugt aus einer Routenliste mit allen Routenpunkten ein kwx File im Share Ordner
    // und gibt das File zurück
    // gibt null zurück, wenn das Zip File nicht angelegt werden konnte
    public static File exportRouteListToKwx(List<TrackOrRouteTbl> trackOrRouteTblList, List<PosPointTbl> posPointTblList, List<PosPointPictureTbl> posPointPictureList){
        ZipFileWriter zipFileWriter = null;
        File zipFile = null;
        File jsonFile = null;
        // Identical to exportTrackListToKwx except for the route and route-point entry names and
        // the base name used to pick the archive name.
        KwxMetaData kwxMetaData = new KwxMetaData("TrackOrRoute");
        File dir = MyApplication.getAppContext().getExternalCacheDir();

        for(TrackOrRouteTbl trackOrRouteTbl: trackOrRouteTblList){
            trackOrRouteTbl.updateTimeStampsforKwxExport();
        }
        for(PosPointTbl posPointTbl: posPointTblList) {
            posPointTbl.updateTimeStampsforKwxExport();
        }

        // Routen speichern
        String json = JSonHelper.GSON.toJson(trackOrRouteTblList);

        String absolutePath = dir.getAbsolutePath();

        // RouteListFileName names this entry and is also the prefix passed to getNextFreeName
        // below, so route archives are named after the route list.
        jsonFile = FileHelper.writeStringToPathFile(
                absolutePath, TrackOrRouteTbl.RouteListFileName + ".json", json);

        // Routenpunkte speichern
        json = JSonHelper.GSON.toJson(posPointTblList);

        File anotherJsonFile = FileHelper.writeStringToPathFile(
                absolutePath, TrackOrRouteTbl.RoutePunktListFileName + ".json", json);

        // es wird immer eine neue Datei mit dem nächsten freien Namen im Share Ordner angelegt
        String fileName = FileHelper.getNextFreeName(TrackOrRouteTbl.RouteListFileName,".kwx",FileHelper.KARTENWERFTPRO_SHARE_DIR());

        try {
            // The route list entry added here is the one getAnzRoutesKwxFileInDatabase reads back
            // by name.
            zipFileWriter = new ZipFileWriter(FileHelper.KARTENWERFTPRO_SHARE_DIR() + fileName);
            zipFileWriter.addFile(jsonFile.getAbsolutePath(), jsonFile.getName());
            zipFileWriter.addFile(anotherJsonFile.getAbsolutePath(), anotherJsonFile.getName());

            // Bilder speichern
            if(posPointPictureList != null){
                kwxMetaData.AnzPictures = posPointPictureList.size();
                json = JSonHelper.GSON.toJson(posPointPictureList);
                File pictureJsonFile = FileHelper.writeStringToPathFile(
                        absolutePath, PosPointPictureTbl.MarkerListFileName + ".json", json);
                zipFileWriter.addFile(pictureJsonFile.getAbsolutePath(), pictureJsonFile.getName());


                for(PosPointPictureTbl posPointPicture: posPointPictureList){
                    File fileToAdd = FileHelper.getImageFile(FileHelper.KARTENWERFTPRO_MEDIA_DIR(),posPointPicture.Guid);
                    if(fileToAdd != null && fileToAdd.exists()) {
                        zipFileWriter.addFile(fileToAdd.getAbsolutePath(), fileToAdd.getName());
                    }
                }
            }

            // Meta Datei speichern
            json = JSonHelper.GSON.toJson(kwxMetaData);
            File metaJsonFile = FileHelper.writeStringToPathFile(
                    absolutePath, "KwxMeta.json", json);
            zipFileWriter.addFile(metaJsonFile.getAbsolutePath(), metaJsonFile.getName());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFileWriter != null) {
                    zipFileWriter.closeZip();
                }
                if (jsonFile != null && jsonFile.exists()) {
                    jsonFile.delete();
                }
                if (anotherJsonFile != null && anotherJsonFile.exists()) {
                    anotherJsonFile.delete();
                }
            } catch (IOException eI) {
                eI.printStackTrace();
            }
        }
        // Returns null only when the writer could not be created.
        if (zipFileWriter != null){
            zipFile =  zipFileWriter.getFile();
        }
        return(zipFile);
    }
}
