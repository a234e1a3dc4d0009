/*
 * Imports the tracks or routes of a .kwx archive in the background and returns, as a string, how
 * many lists were imported. doInBackground picks the track or route path from params[1]. Each path
 * reads KwxMeta.json from the zip and checks that it is valid JSON, holds a track or route list
 * and has a supported version. It then reads the list, its points and, optionally, the pictures.
 * Every step writes to the shared MyApplication.dbNavPro in the order lists, points, pictures, and
 * then each list's values are updated. Each failure publishes a message as progress and returns
 * "0".
 */
package de.zalrera.kartenwerft.navpro;

import android.content.Context;
import android.content.DialogInterface;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.KwxMetaData;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.server_api.AsyncTaskStringParamToaster;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.ZipFileReader;

import java.util.ArrayList;
import java.util.Arrays;

public class ImportKwxTask extends AsyncTaskStringParamToaster {

    public ImportKwxTask(Context context, DialogInterface.OnCancelListener canceler, Boolean showCancel) {
        super(context, canceler, showCancel);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Any params[1] other than "track" or "route" falls through to "0" without a message.
            if (params[1].equals("track")) {
                return importTrackListFromKwx(params[0]);
            } else if (params[1].equals("route")) {
                return importRouteListFromKwx(params[0]);
            }
        } catch (Exception ex) {
            // Exceptions from either import, such as a missing params[1] or a failing parse or
            // database call, are reported by their message and end in "0".
            publishProgress(ex.getLocalizedMessage());
        }
        return "0";
    }

    /**
     * Reads KwxMeta.json and then the track list, points and picture list from the archive,
     * writing each into dbNavPro before the next is read; the returned count comes from the track
     * list import alone.
     */
    public String importTrackListFromKwx(String kwxPath) {
        ZipFileReader zipFileReader = new ZipFileReader(kwxPath);
        String json = zipFileReader.getJsonString("KwxMeta.json");
        if (!JSonHelper.isJSONValid(json)) {
            publishProgress("Datei kann nicht gelesen werden, Fehler in den Metadaten.");
            return "0";
        }
        KwxMetaData metaData = JSonHelper.GSON.fromJson(json, KwxMetaData.class);
        // The route import uses the same isTrackOrRouteList check, so the metadata does not tell
        // tracks from routes here.
        if (metaData.isTrackOrRouteList() == false) {
            publishProgress("Datei enthält keine Tracks");
            return "0";
        }
        if (metaData.checkVersion() == false) {
            publishProgress("Datei hat eine neue Version, bitte Kartenwerft App update im Playstore laden.");
            return "0";
        }

        // Importieren der Tracks
        int countTrackOrRouteList = 0;
        String trackJsonString = zipFileReader.getJsonString(TrackOrRouteTbl.TrackListFileName + ".json");
        if (!JSonHelper.isJSONValid(trackJsonString)) {
            publishProgress("Datei kann nicht gelesen werden");
            return "0";
        }
        TrackOrRouteTbl[] trackList = JSonHelper.GSON.fromJson(trackJsonString, TrackOrRouteTbl[].class);
        if ((trackList != null) && (trackList.length != 0)) {
            // The count returned at the end is set here, so it stands even when the file has no
            // points or pictures.
            countTrackOrRouteList = MyApplication.dbNavPro.importTrackOrRouteList(new ArrayList<>(Arrays.asList(trackList)));
            // Importieren der Trackpunkte
            String trackPunktJsonString = zipFileReader.getJsonString(TrackOrRouteTbl.TrackPunktListFileName + ".json");
            PosPointTbl[] trackPunktList = JSonHelper.GSON.fromJson(trackPunktJsonString, PosPointTbl[].class);
            // With no points parsed, the tracks stay imported, and the pictures and value updates
            // are skipped.
            if ((trackPunktList != null) && (trackPunktList.length != 0)) {
                // Geschwindigkeit in jedem Punkt von km/h -> m/s umrechnen
                if (metaData.Plattform.equalsIgnoreCase("ios")) {
                    for (PosPointTbl trackPunkt : trackPunktList) {
                        trackPunkt.Sog /= 3.6;
                    }
                }
                MyApplication.dbNavPro.importPosPointList(new ArrayList<>(Arrays.asList(trackPunktList)));

                // Importieren der zugehörigen Bilder
                String picListJsonString = zipFileReader.getJsonString(PosPointPictureTbl.MarkerListFileName + ".json");
                // The picture list is optional: if its JSON is invalid or missing, no picture
                // files are extracted and existing picture rows stay.
                if (JSonHelper.isJSONValid(picListJsonString)) {
                    PosPointPictureTbl[] pictureList = JSonHelper.GSON.fromJson(picListJsonString, PosPointPictureTbl[].class);
                    // entpacken der Bilddateien
                    KwxHelper.extractPicturesFromKwx(kwxPath);
                    // Löschen und neu hinzufügen der dazugehörigen Bilder in der Datenbank
                    for (PosPointTbl trackPunkt : trackPunktList) {
                        // The old picture rows of each imported point are removed by its Guid
                        // before the file's pictures are inserted.
                        MyApplication.dbNavPro.deletePosPointPictures(trackPunkt.Guid);
                    }
                    for (PosPointPictureTbl pic : pictureList) {
                        // Every picture in the list is inserted, whichever point it refers to.
                        MyApplication.dbNavPro.insertPosPointPicture(pic);
                    }
                }
                // Laden der CalculatedValues für jeden Track
                for (TrackOrRouteTbl track : trackList) {
                    // Tracks are updated with false, where the route import passes true.
                    track.updateTrackValues(false);
                }
            }
        } else {
            publishProgress("Datei enthält keine Tracks");
            return "0";
        }
        return String.valueOf(countTrackOrRouteList);
    }

    /**
     * Follows the same steps as importTrackListFromKwx for routes, using the route file names, no
     * speed conversion and updateTrackValues(true).
     */
    public String importRouteListFromKwx(String kwxPath) {
        ZipFileReader zipFileReader = new ZipFileReader(kwxPath);
        String json = zipFileReader.getJsonString("KwxMeta.json");
        if (!JSonHelper.isJSONValid(json)) {
            publishProgress("Datei kann nicht gelesen werden, Fehler in den Metadaten.");
            return "0";
        }
        KwxMetaData metaData = JSonHelper.GSON.fromJson(json, KwxMetaData.class);
        if (metaData.isTrackOrRouteList() == false) {
            publishProgress("Datei enthält keine Routen");
            return "0";
        }
        if (metaData.checkVersion() == false) {
            publishProgress("Datei hat eine neue Version, bitte Kartenwerft App update im Playstore laden.");
            return "0";
        }

        // Importieren der Routen
        int countTrackOrRouteList = 0;
        String routeJsonString = zipFileReader.getJsonString(TrackOrRouteTbl.RouteListFileName + ".json");
        if (!JSonHelper.isJSONValid(routeJsonString)) {
            publishProgress("Datei kann nicht gelesen werden");
            return "0";
        }
        // trackList holds routes here; the name follows the track import.
        TrackOrRouteTbl[] trackList = JSonHelper.GSON.fromJson(routeJsonString, TrackOrRouteTbl[].class);
        if ((trackList != null) && (trackList.length != 0)) {
            countTrackOrRouteList = MyApplication.dbNavPro.importTrackOrRouteList(new ArrayList<>(Arrays.asList(trackList)));
            // Importieren der RoutePoints
            String trackPunktJsonString = zipFileReader.getJsonString(TrackOrRouteTbl.RoutePunktListFileName + ".json");
            PosPointTbl[] trackPunktList = JSonHelper.GSON.fromJson(trackPunktJsonString, PosPointTbl[].class);
            if ((trackPunktList != null) && (trackPunktList.length != 0)) {
                MyApplication.dbNavPro.importPosPointList(new ArrayList<>(Arrays.asList(trackPunktList)));
                // Importieren der zugehörigen Bilder
                String picListJsonString = zipFileReader.getJsonString(PosPointPictureTbl.MarkerListFileName + ".json");
                if (JSonHelper.isJSONValid(picListJsonString)) {
                    PosPointPictureTbl[] pictureList = JSonHelper.GSON.fromJson(picListJsonString, PosPointPictureTbl[].class);
                    // entpacken der Bilddateien
                    KwxHelper.extractPicturesFromKwx(kwxPath);
                    // Löschen und neu hinzufügen der dazugehörigen Bilder in der Datenbank
                    for (PosPointTbl trackPunkt : trackPunktList) {
                        // Each point is written once more through updateOrInsertPosPoint, but only
                        // when a picture list is present, and before its old pictures are deleted.
                        MyApplication.dbNavPro.updateOrInsertPosPoint(trackPunkt);
                        MyApplication.dbNavPro.deletePosPointPictures(trackPunkt.Guid);
                    }
                    for (PosPointPictureTbl pic : pictureList) {
                        MyApplication.dbNavPro.insertPosPointPicture(pic);
                    }
                }
                // Laden der CalculatedValues für jede Route
                for (TrackOrRouteTbl track : trackList) {
                    track.updateTrackValues(true);
                }
            }
        } else {
            // An empty or null route list counts as a file without routes.
            publishProgress("Datei enthält keine Routen");
            return "0";
        }
        return String.valueOf(countTrackOrRouteList);
    }
}
