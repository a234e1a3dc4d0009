package de.zalrera.kartenwerft.database.navpro;

import de.zalrera.kartenwerft.utils.Constants;
import de.zalrera.kartenwerft.utils.Utility;

public class KwxMetaData
{

	// not final: a final int with a constant value is inlined by javac, so checkVersion would
	// never see the versions Gson reads from a file
	public int KwxPosPointTblVersion = 1;
	public int KwxTrackOrRouteTblVersion = 1;
	public int KwxPosPointPictureTblVersion = 1;

	public final String Plattform;
	public final String AppVersion;
	public final String DeviceModel;
	public final String Type;
	/**
	 * Starts at 0 and only affects checkVersion when greater than 0, i.e. when the file carries
	 * pictures.
	 */
	public int AnzPictures;

	public static final String FileName = "KwxMeta";

	// Constructor
	public KwxMetaData(String aType)
	{
		AppVersion = Utility.getAppVersionString();
		Plattform = "Android";
		DeviceModel = Constants.AGENTSTRING_URLENCODED;
		Type = aType;
		AnzPictures = 0;
	}

	public boolean isMarkerList()
	{
		return Type.equalsIgnoreCase("PosPoint");
	}

	public boolean isTrackOrRouteList()
	{
		return Type.equalsIgnoreCase("TrackOrRoute");
	}

	// A file is only readable if none of its table versions is newer than the ones supported here
	public boolean checkVersion()
	{
		if (Type.equalsIgnoreCase("PosPoint"))
		{
			if (KwxPosPointTblVersion > 1) return false;
			if (AnzPictures > 0 && KwxPosPointPictureTblVersion > PosPointPictureTbl.TableVersion) return false;
		}
		else if (Type.equalsIgnoreCase("TrackOrRoute"))
		{
			if (KwxTrackOrRouteTblVersion > 1) return false;
			if (AnzPictures > 0 && KwxPosPointPictureTblVersion > PosPointPictureTbl.TableVersion) return false;
		}
		else
		{
			return false;
		}
		return true;
	}
}
