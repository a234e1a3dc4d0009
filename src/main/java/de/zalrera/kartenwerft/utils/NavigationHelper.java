/*
 * Estimates remaining travel toward a navigation target from the current fix. It takes the
 * straight-line distance to the destination, adds the stored distance from a given route point to
 * the last point of its route, and divides the sum by the fix's speed. calculateTtgInMilliSec
 * returns this as a duration and calculateEtaString as an arrival time. Both stop early when
 * MapViewEx reports the location as timed out.
 */
package de.zalrera.kartenwerft.utils;

import android.location.Location;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.map.MapViewEx;
import org.osmdroid.util.GeoPoint;

import java.util.Calendar;
import java.util.Date;

public class NavigationHelper {

    /**
     * Returns -1 in each case it cannot compute: timed-out location, null location, no speed, a
     * failing distance call, a total under 1 or a speed under 0.001. A null destination throws
     * inside the try and also lands on -1. Example: a total of 1500 at speed 5 gives (1500 / 5) *
     * 1000 = 300000 ms.
     */
    public static long calculateTtgInMilliSec(Location myLocation, GeoPoint navDestination, PosPointTbl routeCurrentPosPt) {
        if(MapViewEx.isLocationTimedOut())
            return -1;

        if (myLocation != null && myLocation.hasSpeed()) {
            double mySpeed = myLocation.getSpeed();
            float[] result = new float[1];
            result[0] = 0;
            try {
                Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), navDestination.getLatitude(), navDestination.getLongitude(), result);
            } catch (Exception ex) {
                return -1;
            }
            if (routeCurrentPosPt != null) {
                PosPointTbl lastPtOfRoute = MyApplication.dbNavPro.getLastPosPointfromRoute(routeCurrentPosPt.TrackOrRouteGuid);
                if (lastPtOfRoute != null)
                    result[0] += MyApplication.dbNavPro.getDistanceBetweenPosPoints(routeCurrentPosPt, lastPtOfRoute);
            }
            if (result[0] < 1 || mySpeed < 0.001) {
                // map has no gps valid or too far away
                return -1;
            } else {
                return (long) ((result[0] / mySpeed) * 1000);
            }
        }
        return -1;
    }

    public static String calculateEtaString(Location myLocation, GeoPoint navDestination, PosPointTbl routeCurrentPosPt) {
        if(MapViewEx.isLocationTimedOut())
            return "-";

        if (myLocation != null && myLocation.hasSpeed()) {
            double mySpeed = myLocation.getSpeed();
            float[] result = new float[1];
            result[0] = 0;
            try {
                Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), navDestination.getLatitude(), navDestination.getLongitude(), result);
            } catch (Exception ex) {
                return "-";
            }
            if (routeCurrentPosPt != null) {
                PosPointTbl lastPtOfRoute = MyApplication.dbNavPro.getLastPosPointfromRoute(routeCurrentPosPt.TrackOrRouteGuid);
                if (lastPtOfRoute != null)
                    result[0] += MyApplication.dbNavPro.getDistanceBetweenPosPoints(routeCurrentPosPt, lastPtOfRoute);
            }

            if (result[0] < 1 || mySpeed < 0.001) {
                // map has no gps valid or too far away
                return "-";
            } else {
                // Holds the travel time in milliseconds; adding the current epoch time below turns
                // it into the absolute arrival instant.
                long seconds = (long) ((result[0] / mySpeed) * 1000);
                // date from round about miliseconds
                Date now = new Date();
                seconds += now.getTime();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                Integer dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                Date destinationTime = new Date(seconds);
                cal.setTime(destinationTime);
                // Only the day of month is compared; the two branches differ only in the third
                // flag passed to DateTime2Txt.
                if(cal.get(Calendar.DAY_OF_MONTH) == dayOfMonth){
                    return stringhelper.DateTime2Txt(destinationTime, false, false);
                } else {
                    return stringhelper.DateTime2Txt(destinationTime, false, true);
                }
            }
        }
        // A null location or a fix without speed yields null here, not "-", so callers must handle
        // both results.
        return null;
    }

}
