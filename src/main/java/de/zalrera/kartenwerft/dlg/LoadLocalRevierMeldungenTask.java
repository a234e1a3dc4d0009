package de.zalrera.kartenwerft.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.server_api.AsyncTaskIntParam;

import java.util.ArrayList;
import java.util.List;

import math.geom2d.polygon.Rectangle2D;

/**
 * Lädt die RevierMeldungen aus der lokalen Datenbank
 * Diese Task wird im Hintergrund ausgeführt, damit die UI nicht blocked
 * 
 */
public class LoadLocalRevierMeldungenTask extends AsyncTaskIntParam
{

	Context parent;
	
	public LoadLocalRevierMeldungenTask(Context context, DialogInterface.OnCancelListener oncancel, Boolean showWaitDialog)
	{
		super(context, oncancel, showWaitDialog);
		
		parent = context;
		
	} // Constructor
	
	@Override
	protected List<RevierMeldungTbl> doInBackground(Integer... params)
	{
		try
		{
			// Anzahlo von übergebenen Parametern prüfen. Es müssen genau 6 sein
			if (params.length == 6)
			{
				// Six parameters are required, but only the first four (rectangle x, y, width,
				// height) are used here.
				return initReviermeldungenArray(new Rectangle2D(params[0], params[1], params[2], params[3]));
			} // if
			else
				return null;			
		} // try
		catch (Exception e)
		{
			return null;
		} // catch
	} // doInBackground

	
	/**
	 * Erzeugt das Array der Reviermeldungen
	 * 
	 * @param screenRect		-	Aktueller Screenbereich
	 * 
	 * @return	Liste der Reviermeldungen, die im aktuellen Sichtbereich liegen
	 */
	List<RevierMeldungTbl> initReviermeldungenArray(Rectangle2D screenRect)
	{
		List<RevierMeldungTbl> rm = new ArrayList<RevierMeldungTbl>();
		
		// Alle Meldekategorien abfragen
		for (AtlasTbl tb : MyApplication.dbRevierInfo.getAtlasArray(2))
		{
			// Only categories with a service status above 0 are read; others contribute no
			// messages.
			if (tb.getRevierServiceStatus() > 0)
			{
				// Positionsmeldungen sind aktiv und können in der Karte angezeigt werden
				// Meldungen lesen
				Cursor c = MyApplication.dbRevierInfo.GetRevierMeldungCursor(true, tb.CategoryId);
				
				try 
				{
					if (c.moveToFirst()) 
					{
						do 
						{
							// The row is read once for the bounds test; a second object is built
							// for the list.
							RevierMeldungTbl r = new RevierMeldungTbl(c);
							try
							{
								// Rectangle coordinates are x = longitude, y = latitude.
								if (screenRect.contains(r.Longitude, r.Latitude))
									rm.add(new RevierMeldungTbl(c)); 
							} // try
							catch (NullPointerException e)
							{
								// A Toast from the background thread is shown here, as in the
								// other task.
								Toast.makeText(parent, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();						
							} // catch
							
						} while (c.moveToNext());
					} 
				} // try
				catch (Exception e)
				{
				} // catch
				finally 
				{
					// Each category's cursor is closed before the next one is opened.
					if (c != null)
						c.close();
				} // finally
			} // if
		} // for
		
		// The result is unsorted and is empty, never null, if no category is active.
		return rm;
		
	} // initReviermeldungenArray

} // LoadLocalRevierMeldungenTask
