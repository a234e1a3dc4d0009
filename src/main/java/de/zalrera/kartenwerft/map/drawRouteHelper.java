/*
 * Draws one leg of a route onto an osmdroid map canvas: a straight line, a direction arrowhead at
 * its midpoint and a rotated label giving distance and bearing. drawRouteLeg projects both geo
 * points to map pixels and then calls drawArrow and drawTextToRoute with those pixels. Those two
 * helpers each skip their drawing when the leg's on-screen box is too small next to what they
 * would draw. Text measurement reuses two static Rect objects, so every call overwrites them.
 */
package de.zalrera.kartenwerft.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.utils.GeometricHelper;
import de.zalrera.kartenwerft.utils.stringhelper;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafePaint;

public class drawRouteHelper {
    /**
     * Line width and arrow length are read from dimension resources when the class loads, so the
     * application context must already exist the first time this class is used.
     */
    public static float LINE_WIDTH = MyApplication.getAppContext().getResources().getDimension(R.dimen.RouteLineWidth);
    public static float ARROW_LENGTH = MyApplication.getAppContext().getResources().getDimension(R.dimen.RouteArrowLength);

    /**
     * Scratch rectangles for drawTextToRoute, overwritten on every call; callers must not keep
     * references to them.
     */
    final static Rect _rect = new Rect();
    final static Rect _measureRect = new Rect();
    final static int titleMargin = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.ItemOverlayTitleMargin);;


    static void drawArrow(Point coordsP0, Point coordsP1, ISafeCanvas canvas, SafePaint paint)
    {
        try {
            // Angle of the leg P0→P1 in degrees, in the range -180..180, measured in screen pixels
            // where y grows downwards.
            double r = (Math.atan2(coordsP1.y - coordsP0.y, coordsP1.x - coordsP0.x) * 180) / Math.PI;

            Point[] points = new Point[3];
            points[0] = new Point();
            points[0].x = (coordsP1.x + coordsP0.x) / 2;
            points[0].y = (coordsP1.y + coordsP0.y) / 2;

            // Turning the angle to 270 - r and then using sin for x and cos for y makes the two
            // legs point back towards P0. For a leg pointing right (r = 0) this gives 270, and the
            // legs at 245 and 295 degrees both get x offsets of about -0.91·l, one above and one
            // below the midpoint.
            r = 270 - r;
            double a = 25;
            double l = ARROW_LENGTH;
            double r4=((r-a)/(double)180)*Math.PI;
            points[1] = new Point();
            points[1].y = (int) (points[0].y + l * Math.cos(r4));
            points[1].x = (int) (points[0].x + l * Math.sin(r4));

            double r5=((r+a)/(double)180)*Math.PI;
            points[2] = new Point();
            points[2].y = (int) (points[0].y + l * Math.cos(r5));
            points[2].x = (int) (points[0].x + l * Math.sin(r5));

            Rect rectArrow = GeometricHelper.RectFromPoints(points);
            Point p = new Point();
            p.x = (coordsP1.x + coordsP0.x) / 2;
            p.y = (coordsP1.y + coordsP0.y) / 2;

            Rect rectLine = GeometricHelper.RectFromPoints(p , coordsP1);
            // The half-leg box from the midpoint to P1 is shrunk by a quarter of each side before
            // it is compared with the arrow's bounding box.
            rectLine.inset(rectLine.width() / 4, rectLine.height() / 4);

            // Sind die Flaechen nicht identisch, dann wird es sinnvoll, Pfeile zu zeichnen
            if (GeometricHelper.compareRects(rectLine, rectArrow) <= 0)
                return;

            canvas.drawLine(points[0].x, points[0].y, points[1].x, points[1].y, paint);
            canvas.drawLine(points[0].x, points[0].y, points[2].x, points[2].y, paint);
        }
        catch (Exception ex) {
        }
    }


    public static void drawRouteLeg(ISafeCanvas canvas, MapView.Projection projection, SafePaint linePaint, SafePaint arrowsPaint, SafePaint textPaint,
                                   GeoPoint geoPoint0, GeoPoint geoPoint1)
    {
        Point coordsP0 = projection.toMapPixels(geoPoint0, null);
        Point coordsP1 = projection.toMapPixels(geoPoint1, null);

        canvas.drawLine(coordsP0.x, coordsP0.y,
                coordsP1.x, coordsP1.y, linePaint);

        drawArrow(coordsP0, coordsP1, canvas, arrowsPaint);
        drawTextToRoute(coordsP0, geoPoint0, coordsP1, geoPoint1, textPaint, canvas);
    }

    /**
     * Builds a label such as "distance / bearing°" and draws it centred on the leg's midpoint,
     * rotated along the leg. The label is skipped when distanceBetween throws or when the leg's
     * shrunk box fails the compareRects test.
     */
    static void drawTextToRoute(Point coordsP0, GeoPoint geoPoint0, Point coordsP1, GeoPoint geoPoint1, SafePaint textPaint, ISafeCanvas canvas)
    {
        float results[] = new float[2];
        results[0] = 0;
        results[1] = 0;

        try {
            // results[0] receives the distance in metres and results[1] the initial bearing in
            // degrees, which can be negative.
            Location.distanceBetween(geoPoint0.getLatitude(), geoPoint0.getLongitude(), geoPoint1.getLatitude(), geoPoint1.getLongitude(), results);
        }
        catch (Exception ex)
        {
            return;
        }

        String distance = stringhelper.getFormattedDistanceString(results[0], 2);
        // Bearing into the range 0..360
        if (results[1] < 0)
            results[1] += 360;

        String s=distance + " / " + stringhelper.number2Text(results[1], 1) + stringhelper.getResString(R.string.degree);
        int len=s.length();
        Rect mTextRect = _rect;
        textPaint.getTextBounds(s, 0, len, mTextRect);

        Rect mRectMeasure = _measureRect;
        // The label height is taken from only its first two characters, and this height replaces
        // the full string's top and bottom.
        textPaint.getTextBounds(s, 0, 2, mRectMeasure);
        mTextRect.bottom = mRectMeasure.bottom;
        mTextRect.top = mRectMeasure.top;

        // Center of line
        Point p = new Point();
        p.x = (coordsP1.x + coordsP0.x) / 2;
        p.y = (coordsP1.y + coordsP0.y) / 2;
        double r = (Math.atan2(coordsP1.y - coordsP0.y, coordsP1.x - coordsP0.x) * 180) / Math.PI;

        int margin = titleMargin;
        mTextRect.inset(-margin, -margin);
        // The box is inflated by the margin on every side, centred horizontally on the midpoint,
        // and its top is placed half its height below the midpoint.
        mTextRect.offsetTo(p.x - (mTextRect.width() / 2), p.y + (mTextRect.height() / 2));

        Rect rectLine = GeometricHelper.RectFromPoints(coordsP0 , coordsP1);
        rectLine.inset((int)(3*LINE_WIDTH), (int)(3*LINE_WIDTH));

        // Wenn keine Uberlappung der Zeile mit dem Text, dann ist hier kein Platz fuer Text
        if (GeometricHelper.compareRects(rectLine, mTextRect) <= 0)
            return;

        // Folds the rotation into -90..90 so the text never reads upside down. For example, 135
        // becomes -45 and -120 becomes 60.
        if (r < -90)
            r += 180;
        else if (r > 90)
            r -= 180;

        canvas.save();
        canvas.rotate((float) r, p.x, p.y);
        canvas.drawText(s,mTextRect.left + mTextRect.width()/2, mTextRect.bottom - margin*2, textPaint);
        canvas.restore();
    }

}
