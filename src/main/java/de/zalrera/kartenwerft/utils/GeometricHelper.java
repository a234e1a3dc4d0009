package de.zalrera.kartenwerft.utils;

import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;

public class GeometricHelper {

    /** Smallest rect holding all points (left <= right, top <= bottom). Empty rect without points. */
    public static Rect RectFromPoints(Point... pts) {
        Rect rect = null;
        if (pts != null) {
            for (Point p : pts) {
                if (p == null)
                    continue;
                // The first non-null point seeds a zero-size rect, and union then widens it.
                // Example: (5,2) and (1,7) give Rect(1, 2, 5, 7). Null points are skipped.
                if (rect == null)
                    rect = new Rect(p.x, p.y, p.x, p.y);
                else
                    rect.union(p.x, p.y);
            }
        }
        return rect == null ? new Rect() : rect;
    }

    /**
     * Compares the diagonals of the rects: > 0 if a is bigger than b, i.e. b has room in a,
     * otherwise <= 0. A negative width or height (e.g. after inset) counts as 0.
     */
    public static int compareRects(Rect a, Rect b) {
        return Long.compare(diagonalSquare(a), diagonalSquare(b));
    }

    /**
     * Squares keep the order of the diagonals, so no square root is needed. A null rect counts as
     * 0.
     */
    private static long diagonalSquare(Rect r) {
        if (r == null)
            return 0;
        long w = Math.max(0, r.width());
        long h = Math.max(0, r.height());
        // long, since int would overflow once a side passes 46340. Example: 3 x 4 gives 25.
        return w * w + h * h;
    }

    /** Middle between the two points, null if one is missing. */
    public static GeoPoint getMidBetweenGeoPoints(GeoPoint a, GeoPoint b) {
        if (a == null || b == null)
            return null;
        return GeoPoint.fromCenterBetween(a, b);
    }
}
