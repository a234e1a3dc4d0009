package de.zalrera.kartenwerft.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.server_api.AsyncTaskIntParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import math.geom2d.polygon.Rectangle2D;
import math.geom2d.polygon.SimplePolygon2D;

/**
 * Lädt die Revierhinweise aus der lokalen Datenbank
 * Diese Task wird im Hintergrund ausgeführt, damit die UI nicht blocked
 * 
 */
public class LoadLocalRevierHinweiseTask extends AsyncTaskIntParam
{

	Context parent;
	
	public LoadLocalRevierHinweiseTask(Context context, DialogInterface.OnCancelListener oncancel, Boolean showWaitDialog)
	{
		super(context, oncancel, showWaitDialog);
		
		parent = context;
		
	} // Constructor
	
	@Override
	protected List<RevierHinweisTbl> doInBackground(Integer... params)
	{
		try
		{
			// Anzahlo von übergebenen Parametern prüfen. Es müssen genau 6 sein
			if (params.length == 6)
			{
				// Indices 0–3 become the rectangle's x, y, width and height, 4 is the map center
				// latitude and 5 its longitude; any other parameter count yields null.
				return initRevierhinweisArray(new Rectangle2D(params[0], params[1], params[2], params[3]), params[4], params[5]);
			} // if
			else
				return null;			
		} // try
		catch (Exception e)
		{
			// Any failure, including one from the database, ends as a null result rather than an
			// empty list.
			return null;
		} // catch
	} // doInBackground

	
	/**
	 * Erzeugt das Array mit den Revierhinweisen
	 * 
	 * Für die Bildung der Liste werden nur die Revierhinweise genommen, deren Polygon-Umriss sich mit dem
	 * aktuellen Sichtbereich überschneidet oder deren erster Polygonpunkt im Sichtbereich liegt.
	 * 
	 * Für die Liste werden noch die Entfernungen vom Screenmittelpunkt zum Polygon ermittelt und in der Enfernungs-Eigenschaft eingetragen,
	 * ist die Enfernungs >0, liegt der Screenmittelpunkt außerhalb des Polygons, ist die Enfernungs -1 oder 0, liegt der Screenmittelpunkt innerhalb des Polygons.
	 *  
	 * @param screenRect		-	Aktueller Screenbereich
	 * @param mapCenterLatitude	-	Latitude des Mittelpunkts der Mapdarstellung
	 * @param mapCenterLongitude-	Longitude des Mittelpunkts der Mapdarstellung
	 * 
	 * @return	Liste der Revierhinweise, die im aktuellen Sichtbereich liegen, nach Entfernung sortiert
	 */
	List<RevierHinweisTbl> initRevierhinweisArray(Rectangle2D screenRect, int mapCenterLatitude, int mapCenterLongitude)
	{
		// The cursor is closed in the finally block even when reading stops with an exception.
		Cursor c = MyApplication.dbRevierInfo.GetRevierHinweisAllgemeinCursor();
		List<RevierHinweisTbl> revierhinweise = new ArrayList<RevierHinweisTbl>();
		
		try 
		{
			if (c.moveToFirst()) 
			{
				do 
				{
					// Column offset 0 reads only Id and Type for the polygon lookup; the full
					// record is read with offset 2 once the polygon passes the visibility test.
					RevierHinweisTbl rh = new RevierHinweisTbl(c, 0);					
					
					SimplePolygon2D pol = new SimplePolygon2D();
					pol = MyApplication.dbRevierInfo.getPolygon(rh.Id, rh.Type);
					
					// Entries without a polygon are skipped and never reach the list.
					if (pol != null)
					{
						try
						{
							// Nur Polygone berücksichtigen, die den Sichtbereich berühren
							if (pol.isEmpty() || ((screenRect.clip(pol.boundingBox())).isEmpty() && !screenRect.contains(pol.vertex(0))))
								continue;							
							
							RevierHinweisTbl rhDetail = new RevierHinweisTbl(c, 2);
							
							// Polygon coordinates are x = longitude, y = latitude, so the center
							// is passed in that order.
							if (pol.contains(mapCenterLongitude, mapCenterLatitude))
							{
								// Center innerhalb, dann Distance auf 0 bzw. -1 stellen
								if (rh.Type == 7 && revierhinweise.size() > 0)
								{
									// Typ 7, aber nicht der erste Eintrag der Liste
									rhDetail.Distance = 0;
									revierhinweise.add(rhDetail);								
								} // if
								else
								{
									// A center inside the polygon gets -1, so the sort puts these
									// entries before every outside entry, which has a distance of
									// 0 or more. Type 7 entries after the first list entry get 0
									// instead and so follow the -1 entries.
									rhDetail.Distance = -1;
									revierhinweise.add(rhDetail);
								} // if, else							
							} // if
							else
							{
								// Center außerhalb, dann Distance ermitteln und dann Liste hinzufügen
								rhDetail.Distance = (int)pol.distance(mapCenterLongitude, mapCenterLatitude);
								// The distance is truncated to int, so a center 0.9 units outside
								// sorts like an inside type 7 entry at 0.
								revierhinweise.add(rhDetail);
							} // if, else
						} // try
						catch (NullPointerException e)
						{
							// This runs on the background thread, so showing a Toast here depends
							// on that thread being able to create one.
							Toast.makeText(parent, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();						
						} // catch
					} // if
					
				} while (c.moveToNext());
			} 
		} // try
		catch (Exception e)
		{
		} // catch
    	finally 
    	{
    		if (c != null)
    			c.close();
    	} // finally

		// Sorting ascending by Distance gives inside entries (-1) first, then 0, then outside
		// entries nearest first.
		Collections.sort(revierhinweise, new RevierHinweisComparator());

		return revierhinweise;
		
	} // initRevierhinweisArray

	/**
	 * Comperator für die RevierhinweisListe
	 * Damit ist gewährleistet, dass die RevierhinweisListe sortiert ist
	 * 
	 *
	 */
	class RevierHinweisComparator implements Comparator<RevierHinweisTbl>
	{
		@Override
		public int compare(RevierHinweisTbl lhs, RevierHinweisTbl rhs)
		{
			// Explicit comparisons avoid the int overflow that subtracting two distances could
			// cause.
			if (lhs.Distance > rhs.Distance)
				return 1;
			else if (lhs.Distance < rhs.Distance)
				return -1;
			else
				return 0;
		} // compare
		
	} // class RevierhinweisComperator
	
	
} // class LoadLocalRevierhinweisTask
