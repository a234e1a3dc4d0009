/*
 * Holds a measurement from a center point to a bearing point. update stores both points and
 * derives Distance in meters and Bearing in degrees from them. The GeoPoint constructor runs
 * update first, then sets ETA to the current time, Visible to 1 and Type to 0.
 */
package de.zalrera.kartenwerft.database.navpro;

import android.location.Location;

import org.osmdroid.util.GeoPoint;

import java.util.Date;

public class MeasTbl
{
	public int AlarmType;
	public int Visible;
	public double Distance;
	public double Bearing;
	public int Type;
	public Date ETA;
	GeoPoint CenterPoint;
	GeoPoint BearingPoint;

	public GeoPoint getCenterPoint()
	{
		return CenterPoint;
	}

	public GeoPoint getBearingPoint()
	{
		return BearingPoint;
	}

	public MeasTbl(GeoPoint aCenterPoint, GeoPoint aBearingPoint)
	{
		update(aCenterPoint, aBearingPoint);
		ETA = new Date();
		Visible = 1;
		Type = 0;
	}

	public void update(GeoPoint aCenterPoint, GeoPoint aBearingPoint)
	{
		BearingPoint = aBearingPoint;
		CenterPoint = aCenterPoint;
		float[] result = {0, 0};
		try
		{
			Location.distanceBetween(CenterPoint.getLatitude(), CenterPoint.getLongitude(), BearingPoint.getLatitude(),
				BearingPoint.getLongitude(), result);
		}
		catch(Exception e)
		{
			// If reading the points or distanceBetween throws, for example on a null point, the
			// new points stay stored but Distance and Bearing keep their previous values.
			return;
		}
		// distanceBetween gives the initial bearing in the range -180 to 180; adding 360 to
		// negative values maps it to 0 to 360, so -90 becomes 270.
		if (result[1] < 0)
		{
			result[1] = result[1] + 360;
		}
		Distance = result[0];
		Bearing = result[1];
	}

	public MeasTbl(Location aLocation, GeoPoint aBearingPoistion)
	{
		BearingPoint = aBearingPoistion;
		CenterPoint = new GeoPoint(aLocation);
		ETA = new Date();
		Visible = 1;
		Type = 0;
		double Speed = 0;
		if (aLocation.hasSpeed())
		{
			Speed = aLocation.getSpeed();
		}
		double Bearing = 0;
		if (aLocation.hasBearing())
		{
			Bearing = aLocation.getBearing();
		}
	}
}
