/*
 * Moves data from dbRevierInfo into dbNavPro, first tracks or routes with their points and
 * pictures, then markers with their pictures. Each step reads the source rows, imports them and
 * compares each import count with the number of rows read. Only if every count matches does it
 * delete the migrated source rows. On a mismatch or exception it logs and returns, and the source
 * rows stay in place.
 */
package de.zalrera.kartenwerft.navpro;

import android.util.Log;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.PosPointPictureTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;

import java.util.ArrayList;
import java.util.List;

public class MigrateNavProDataBase
{
    private static final String TAG = "MigrateNavProDataBase";

    public MigrateNavProDataBase()
    {
    }

    public void DoIt()
    {
        // zuerst die Tracks
        migrateTracksOrRoutes();

        // Mrker
        migrateMarkerList();
    }

    void migrateTracksOrRoutes()
    {
        try
        {
            List<TrackOrRouteTbl> tracS = MyApplication.dbRevierInfo.getListOfTrackOrRoutesMigration(5, -1);
            // When there is no track or route to migrate, the points and pictures belonging to
            // tracks are not touched.
            if (tracS == null || tracS.size() == 0)
            {
                return;
            }

            // Tracks einfuegen
            int anzTracs = MyApplication.dbNavPro.importTrackOrRouteList(tracS);
            int anzTrackPoints=0;
            int anzPics=0;

            // Points are read for all migrated tracks, and their Guids select the pictures to
            // move.
            List<PosPointTbl> trPoints = MyApplication.dbRevierInfo.getListOfTrackPointsMigration(tracS);
            List<PosPointPictureTbl> trPosPointPicList = null;
            if (trPoints != null)
            {
                List<String> lstPPG = new ArrayList<>();

                for (PosPointTbl ptbl: trPoints)
                {
                    lstPPG.add(ptbl.Guid);
                }
                trPosPointPicList = MyApplication.dbRevierInfo.getListOfPosPointPicturesMigration(lstPPG);
            }

            // PosPoints
            anzTrackPoints = MyApplication.dbNavPro.importPosPointList(trPoints);

            // Pics
            if (trPoints != null && trPosPointPicList != null)
            {
                // Pictures are inserted one at a time, and an insert id above -1 counts as a
                // success.
                for (PosPointPictureTbl pbl : trPosPointPicList)
                {
                    long insId = MyApplication.dbNavPro.insertPosPointPicture(pbl);
                    if (insId > -1)
                    {
                        anzPics++;
                    }
                }
            }

            // Check Anzahl
            if (anzTracs != tracS.size()
                    || (trPoints != null && anzTrackPoints != trPoints.size())
                    || (trPosPointPicList != null && anzPics != trPosPointPicList.size()))
            {
                Log.e(TAG, "migrateMarkerList, Fehler. anzTrackPoints, anzPics: " + anzTrackPoints + ", " + anzPics);
                return;
            }

            for (TrackOrRouteTbl otbl: tracS)
            {
                // Source tracks are deleted by Guid only after all the counts matched.
                MyApplication.dbRevierInfo.deleteTrackOrRouteMigration(otbl.Guid);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "migrateTracksOrRoutes, Fehler. " + e);
        }
    }

    void migrateMarkerList()
    {
        try
        {
            String query = "";
            int[] types = {7, 1};
            // Points of types 7 and 1 are read in ascending _id order.
            List<PosPointTbl> posPoints = MyApplication.dbRevierInfo.getListOfPosPointsMigration(query, types, -1, "_id ASC");
            if (posPoints == null || posPoints.size() == 0)
            {
                return;
            }
            List<String> lstPPG = new ArrayList<>();
            for (PosPointTbl ptbl: posPoints)
            {
                lstPPG.add(ptbl.Guid);
            }
            List<PosPointPictureTbl> ppPics = MyApplication.dbRevierInfo.getListOfPosPointPicturesMigration(lstPPG);

            // Einfuegen
            int anzPos = MyApplication.dbNavPro.importPosPointList(posPoints);
            // Unlike the track step, pictures here are imported as a whole list.
            int anzPics = MyApplication.dbNavPro.importPosPointPicList(ppPics);

            // Check Anzahl
            if (anzPos != posPoints.size() || anzPics != ppPics.size())
            {
                Log.e(TAG, "migrateMarkerList, Fehler. anzPosPoints, anzPics: " + anzPos + ", " + anzPics);
                return;
            }

            // loeschen
            for (PosPointTbl pbl: posPoints)
            {
                // Source markers are deleted one by one, only after both counts matched.
                MyApplication.dbRevierInfo.deletePosPointMigration(pbl.Guid);
            }

        }
        catch (Exception e)
        {
            Log.e(TAG, "migrateMarkerList, Fehler. " + e);
        }
    }
}
