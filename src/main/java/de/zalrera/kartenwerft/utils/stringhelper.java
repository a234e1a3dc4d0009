package de.zalrera.kartenwerft.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;

import java.math.RoundingMode;
import java.sql.Time;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class stringhelper
{
	private static char[] smallCaps = "".toCharArray();

	//--- Geschwindigkeit formatieren
	public static String getFormattedSpeedString(Location fix, int dezimalstellen)
	{	if(fix != null) {
			if(fix.hasSpeed()) {
				return getFormattedSpeedString(fix.getSpeed(), dezimalstellen);
			} else {
				return getFormattedSpeedString(0, dezimalstellen);
			}
		} else {
			return "-";
		}
	}

	public static String getFormattedSpeedString(double speed, int dezimalstellen)
	{
		String unit = MyApplication.getProfileString("navigation_unit", "0");
		String einheit = unit.equals("0") ? MyApplication.getAppContext().getText(R.string.kmprostunde).toString() : MyApplication.getAppContext().getText(R.string.knoten).toString();

		speed = unit.equals("0") ? speed*3.6 : speed * 3.6 / 1.852;
		return number2Text(speed, dezimalstellen) + " " + einheit;
	}

	public static String getFormattedDistanceString(double distanz, int dezimalstellen)
	{
		String unit = MyApplication.getProfileString("navigation_unit", "0");

		if(distanz < 0)
		{
			unit.equals("0");
		}

		if(unit.equals("0"))
		{
			if(distanz > 1000)
			{
				String einheit = "";
				return number2Text(distanz / 1000.0, dezimalstellen) + einheit;
			}
			else
			{
				String einheit = "";
				return number2Text(distanz,0) + einheit;
			}
		}
		else
		{
			distanz /= 1852;
			if(distanz > 0.5)
			{
				String einheit = "";
				return number2Text(distanz, dezimalstellen) + einheit;
			}
			else
			{
				String einheit = "";
				return number2Text(distanz*1852,0) + einheit;
			}
		}
	}

	public static String getSmallCapsString(String s)
	{
		 char[] klein = s.toCharArray();

		 for(int i = 0;i<klein.length;i++)
		 {
			 if(klein[i] >= 'a' && klein[i]<='z')
			 {
				 klein[i] = smallCaps[klein[i]-'a'];
			 }
		 }
		 return String.valueOf(klein);
	}

	/**
	 * Toast anzeigen
	 * @param context context of Activity
	 * @param text Text to show
	 * @param length 0=kurz, sonst lang
	 */
	public static void ShowToast(final Context context, final String text, final int length)
	{
		int l;

		if(length <= 0)
			l = Toast.LENGTH_SHORT;
		else
			l = Toast.LENGTH_LONG;

		Toast.makeText(context, text, l).show();
	}

	/**
	 * ein Timestamp (in Millisekunden) in ein Java Date umwandeln
	 * @param LTimeStamp Zeit in Millisekunden
	 * @return Java Date
	 */
	public static Date Timestamp2Date(final Long LTimeStamp)
	{
		return new Date(LTimeStamp);
	}

	/**
	 * Diese Funktion konvertiert einen Timestamp (in Sekunden) als String
	 * (z.B. von SMS) in eine Zeit um
	 * @param TimeStamp Timestamp in Sekunden
	 * @return Time- Timestempel, null wenn Datum oder Zeit nicht umgewandelt werden konnte
	 */
	public static Time TimestampString2Time(final String TimeStamp)
	{
		try
		{
			final Long Tmc = Long.parseLong(TimeStamp.trim()) * 1000;
			return Timestamp2Time(Tmc);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Einen String mit Zeitangabe (z.B. 21:08.1234) in ein time umwandeln
	 * @param Time Zeit
	 * @return time- Zeit, null wenn Datum oder Zeit nicht umgewandelt werden konnte
	 */
	public static Time TimeString2Time(final String Time)
	{
		try
		{
			final String mS = Time.replace(',','.');
			final int pos = mS.indexOf(':',0);
			final int m = Integer.parseInt(mS.substring(0, pos));
			final double s = Double.parseDouble(mS.substring(pos+1,mS.length()));

			final long w = (long) ((m*60+s) * 1000);

			return new Time(w);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Den Timestamp (Zeit in Millisekunden) in eine Zeit Umwandeln
	 * @param LTimeStamp Zeit in Millisekunden
	 * @return Time- Zeit
	 */
	public static Time Timestamp2Time(final Long LTimeStamp)
	{
		return new Time(LTimeStamp);
	}

	/**
	 * Einen Wert in Dp nach Pixel Umwandeln
	 * @param dp Wert in DP
	 * @return Wert in Pixeln
	 */
	public static int getPixelforDp(final float dp)
	{
		int Pixel;
		try
		{
			Pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MyApplication.getAppContext().getResources().getDisplayMetrics());
		}
		catch (Exception e)
		{
			Pixel = (int)dp;
		}

		return Pixel;
	}

	/**
	 * Diese Funktion konvertiert einen Timestamp (in Sekunden) als String
	 * (z.B. von SMS) in ein Date um
	 * @param TimeStamp Timestamp in Sekunden
	 * @return Date- Datum, null wenn Datum oder Zeit nicht umgewandelt werden konnte
	 */
	public static Date TimestampString2Date(final String TimeStamp)
	{
		try
		{
			final Long Tmc = Long.parseLong(TimeStamp.trim()) * 1000;
			return Timestamp2Date(Tmc);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Ein Datum in einen Text Umwandeln
	 * @param date Datum
	 * @return Datum als Text
	 */
	public static String Date2Txt(final Date date)
	{
		if ((date == null) || (date.getTime() == 0))
		{
			return "";
		}
		
		return DateFormat.format("", date).toString() + DateFormat.format("", date).toString()+ DateFormat.format("yyyy", date).toString();
	}

	//	----------------------------------------------------------------------------

	/**
	 * Ein Datum in einen Text Umwandeln
	 * @param date Datum
	 * @return Datum als Text
	 */
	public static String DateTime2Txt(final Date date, final boolean showDate, final boolean showTime)
	{
		if ((date == null) || (date.getTime() == 0))
		{
			return "";
		}

		if(showDate && showTime) {
			return DateFormat.format("dd.MM.yyyy, kk:mm", date).toString();
		} else {
			if(showTime) {
				return DateFormat.format("", date).toString();
			} else {
				return DateFormat.format("", date).toString();
			}
		}
	}
	/**
	 * Ein Datum in einen Text Umwandeln
	 * @param date Datum
	 * @return Datum als Text
	 */
	public static String DateTime2Txt(final Date date)
	{
		if ((date == null) || (date.getTime() == 0))
		{
			return "";
		}
		return DateFormat.format("dd.MM.yyyy, kk:mm", date).toString();
	}

	//	----------------------------------------------------------------------------

	/**
	 * Zeitspanne im TimeStamp-Format (Millisekunden) in einen String formatieren
	 * @param timestamp Zeit Differenz
	 * @return formatierte Ausgabe der Zeit
	 */
	public static String TimeStampToDurationString(double timestamp)
	{
		int tage;
		int std;
		int min;
		int sec;
		
		try
		{
			tage = (int) (timestamp / (int)(24*3600*1000));
			timestamp -= tage*24*3600*1000;
			std = (int) (timestamp/(3600*1000));
			timestamp -= std*3600*1000;
			min = (int) timestamp / 60000;
			timestamp -= min*60000;
			sec = (int)timestamp/1000;

			if(tage > 0)
			{
				return String.format("", tage, std, min, sec) + " Tage";
			}
			else if(std > 0)
			{
				return String.format("", std, min, sec) + "";
			}
			else if(min > 0)
			{
				return String.format("", min, sec) + " Min";
			}
			else
			{
				return String.format("", sec) + "";
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}

	//	----------------------------------------------------------------------------

	/**
	 * Ein Text in ein Datum umwandeln
	 * @param text Text mit Datum
	 * @param defDate Datum just to return if the conversion fails
	 * @return Datum
	 */
	public static Date Txt2DateTime(final String text, final Date defDate)
	{
		if ((text == null) || (text.length() == 0)) {
			return defDate;
		}
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy, kk:mm", Locale.getDefault());
		Date date = defDate;

		try
		{
			date = simpleDateFormat.parse(text);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date;
	}
	
	//	----------------------------------------------------------------------------

	/**
	 * Diese Funktion formatiert eine Zahl
	 * @param number Nummer
	 * @param stellen Nachkommastellen
	 * @return formatierte Zahl als String
	 */
	public static String number2Text(final double number, final int stellen)
	{
		try
		{
			final NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(stellen);
			nf.setMinimumFractionDigits(stellen);
			if(Build.VERSION.SDK_INT >= 9){
				nf.setRoundingMode(RoundingMode.HALF_UP);
			}

			return nf.format(number);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	//	----------------------------------------------------------------------------
	public static int Text2Int(final String text, final int defaultValue)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * mikrodezimalstring in String umformatieren
	 * @param geo mikrodezimal geografische Koordinate
	 * @param stellen Anzahl Stellen hinter dem Komma
	 * @return Lat-String im DM Format
	 */
	public static String getLatStringDM(int geo, int stellen) {
		return getLatStringDM(geo / 1000000d, stellen);
	}

	/**
	 * mikrodezimalstring in String umformatieren
	 * @param geo mikrodezimal geografische Koordinate
	 * @param stellen Anzahl Stellen hinter dem Komma
	 * @return Lon-String im DM Format
	 */
	public static String getLonStringDM(int geo, int stellen) {
		return getLonStringDM(geo / 1000000d, stellen);
	}

	// Koordinatenformat ist DMS, DM oder D?
	public static double getLatFromString(String koord)
	{
		if(koord.contains("\""))
			return getLatDMS(koord);
		else if(koord.contains("'"))
			return getLatDM(koord);
		else
			return getLatDd(koord);
	}

	public static double getLonFromString(String koord)
	{
		if(koord.contains("\""))
			return getLonDMS(koord);
		else if(koord.contains("'"))
			return getLonDM(koord);
		else
			return getLonDd(koord);
	}

	/**
	 * mikrodezimalstring in String umformatieren als Einheitenlose Formatierung
	 * @param geo mikrodezimal geografische Koordinate
	 * @return Lat-String formatiert
	 */
	public static String getFormattedLatString(int geo)
	{
		return getFormattedLatString(geo / 1000000.0);
	}

	public static String getFormattedLonString(int geo)
	{
		return getFormattedLonString(geo / 1000000.0);
	}

	public static String getFormattedLatString(double geo)
	{
		String unit = MyApplication.getProfileString("position_format", "0");
		String s="";

		if(unit.equals("2"))
		{
			s = getLatStringDMS(geo, 2);
		}
		else if(unit.equals("1"))
		{
			geo=Math.round(geo*1000000);

			geo /= 1000000;
			double b = geo;
			String et=(b < 0)? "": "";
			et += "";
			if( Math.abs(b)<10 )
				s="0";

			s += String.valueOf(b) + ""+et;
		}
		else
			s = getLatStringDM(geo, 3);

		return s.replace(".", ",");
	}

	public static String getFormattedLonString(double geo)
	{
		String unit = MyApplication.getProfileString("position_format", "0");
		String s="";

		if(unit.equals("2"))
		{
			s = getLonStringDMS(geo, 2);
		}
		else if(unit.equals("1"))
		{
			geo=Math.round(geo*1000000);

			geo /= 1000000;
			double b = geo;
			String et=(geo <0)? "": "";
			et += "";
			s=String.valueOf(Math.abs(b) ) + ""+et;
			if( Math.abs(b)<10 )
				s="00"+s;
			else if( Math.abs(b)<100 )
				s="0"+s;
		}
		else
			s = getLonStringDM(geo, 3);

		return s.replace(".", ",");
	}

	private static String getLatStringDM(double koord,  int stellen) {
		String s="";
		if(koord < 0) s = "";
		return decimalToDegreeMinutes(Math.abs(koord), stellen, false) + s;
	}

	private static String getLatStringDMS(double koord,  int stellen) {
		String s="";
		if(koord < 0) s = "";
		return decimalToDegreeMinutesSeconds(Math.abs(koord), stellen, false) + s;
	}

	private static String getLonStringDMS(double koord,  int stellen) {
		String s="";
		if(koord < 0) s = "";
		return decimalToDegreeMinutesSeconds(Math.abs(koord), stellen, true) + s;
	}

	private static String getLonStringDM(double koord,  int stellen) {
		String s="";
		if(koord < 0) s = "";
		return decimalToDegreeMinutes(Math.abs(koord), stellen, true) + s;
	}

	static double getLatDMS(String koord)
	{
		int o = 1;
		try
		{
			koord = koord.replaceAll(" ", "").replaceAll(",", ".");
			if (koord.contains(""))
			{
				o = -1;
				koord = koord.replace("", "");
			}
			else
				koord = koord.replace("", "");

			String[] k = koord.replaceAll("", " ").replaceAll("'", " ").replaceAll("\"", "").split(" ");

			double deg = 0;
			double min = 0;
			double sec = 0;
			if (k.length > 0)
				deg = Double.parseDouble(k[0]);
			if (k.length > 1)
				min = Double.parseDouble(k[1]);
			if (k.length > 2)
			{
				String sekundenstring = k[2].replaceFirst(",", ".");
				sec = Double.parseDouble(sekundenstring);
			}


			deg += min/60;
			deg += sec/3600;

			return deg*o;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	static double getLonDMS(String koord)
	{
		int o = 1;
		try
		{
			koord = koord.replaceAll(" ", "").replaceAll(",", ".");
			if (koord.contains(""))
			{
				o = -1;
				koord = koord.replace("", "");
			}
			else
				koord = koord.replace("", "");

			String[] k = koord.replaceAll("", " ").replaceAll("'", " ").replaceAll("\"", "").split(" ");
			double deg = 0;

			double min = 0;
			double sec = 0;
			if (k.length > 0)
				deg = Double.parseDouble(k[0]);
			if (k.length > 1)
				min = Double.parseDouble(k[1]);
			if (k.length > 2)
			{
				String sekundenstring = k[2].replaceFirst(",", ".");
				sec = Double.parseDouble(sekundenstring);
			}

			deg += min/60;
			deg += sec/3600;

			return deg*o;
		}
		catch(Exception e)
		{
			return 0;
		}
		
	}

	static double getLatDM(String koord)
	{
		int o=1;
		try
		{
			koord = koord.replaceAll(" ", "");
			if (koord.contains(""))
			{
				o = -1;
				koord = koord.replace("", "");
			}
			else
			{
				koord = koord.replace("", "");
			}

			String[] k = koord.replaceAll("", " ").replaceAll("'", " ").split(" ");

			double deg = 0;
			double min = 0;
			if (k.length > 0)
				deg = Double.parseDouble(k[0]);
			if (k.length > 1)
			{
				String minutenstring = k[1].replaceFirst(",", ".");
				min = Double.parseDouble(minutenstring);
			}

			deg += min/60;

			return deg*o;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	static double getLonDM(String koord)
	{
		int o=1;
		try
		{	
			koord = koord.replaceAll(" ", "");
			if (koord.contains(""))
			{
				o = -1;
				koord = koord.replace("", "");
			}
			else
				koord = koord.replace("", "");

			String[] k = koord.replaceAll("", " ").replaceAll("'", " ").split(" ");

			double deg = 0;
			if (k.length > 0)
				deg = Double.parseDouble(k[0]);

			if(k.length > 1)
			{
				String minutenstring = k[1].replaceFirst(",", ".");
				deg += Double.parseDouble(minutenstring)/60;
			}

			return deg*o;
		}
		catch(Exception e) {
			return 0;
		}
		
	}

	static double getLatDd(String koord)
	{
		int o = 1;
		try
		{
			koord = koord.replaceAll(" ", "");
			koord = koord.replaceAll("", "");
			koord = koord.replaceFirst(",", ".");
			if (koord.contains(""))
			{
				o = -1;
				koord = koord.replace("", "");
			}
			else
				koord = koord.replace("", "");

			return Double.parseDouble(koord)*o;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	static double getLonDd(String koord)
	{
		int o = 1;

		try
		{
			koord = koord.replaceAll(" ", "");
			koord = koord.replaceAll("", "");
			koord = koord.replaceFirst(",", ".");
			if (koord.contains(""))
			{
				o = -1;
				koord = koord.replace("", "");
			}
			else
				koord = koord.replace("", "");

			return Double.parseDouble(koord)*o;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	static  String decimalToDegreeMinutes(double d, int stellen, boolean isLon)
	{
		String prefix="";
		if(isLon)
		{
			if(d<10) prefix="00";
			else if(d<100) prefix="0";
		}
		else
		{
			if(d<10) prefix="0";
		}

		double s, m;

		s = Math.abs(d%1);

		String degrees = prefix+String.valueOf((int) d);

		m = Math.round(s*60*10000);
		m /= 10000;

		String minuten = m<10 ? "0" : "";
		minuten += number2Text(m, stellen);

		return degrees + "" + minuten + "'";
	}

	static  String decimalToDegreeMinutesSeconds(double d, int stellen, boolean isLon)
	{
		String prefix = "";
		if(isLon)
		{
			if (d < 10)
				prefix = "00";
			else if (d < 100)
				prefix = "0";
		}
		else
		{
			if(d<10) prefix="0";
		}

		double s, m, sec;

		s = Math.abs(d%1);

		String degrees = prefix+String.valueOf((int) d);

		m = Math.round(s*60*10000);
		m /= 10000;

		String prefix2=(m<10) ? "0" : "";

		String minuten = prefix2+String.valueOf((int) m);

		s = Math.abs(m%1);
		sec = Math.round(s*60*10000);
		sec /= 10000;
		String sekunden=(sec<10) ? "0" : "";
		sekunden += number2Text(sec, stellen);
		return degrees + "" + minuten + "'" + sekunden + "\"";
	}

	/**
	 * String-Ressourcen zurückgeben
	 * ohne Context wird der Application-Context benutzt
	 */
	public static String getResString(int resId) {
		return getResString(resId, null);
	}

	/**
	 * String-Ressourcen zurückgeben
	 * @param resId ID der Ressource
	 * @param context Context, oder null für den Application-Context
	 * @return Ressourcen-String, leer bei Fehler
	 */
	public static String getResString(int resId, Context context) {
		String resString = "";
		try {
			if (context == null) {
				resString = MyApplication.getAppContext().getString(resId);
			} else {
				resString = context.getString(resId);
			}
		} catch (Exception ignored) {
		}
		return resString;
	}

	/**
	 *
	 * @param getAtlasMetaString Server-Result
	 * @param eMail Email
	 * @return String
	 */
	public static String getAtlasMetaResultMessage(String getAtlasMetaString, String eMail) {
		String atlasMetaStatusMessage = "";
		if(getAtlasMetaString.length() == 0) {
			return atlasMetaStatusMessage;
		}

		// Ergebnis in Code umrechnen...
		int resultCode= getAtlasMetaResultCode(getAtlasMetaString);
		if(resultCode == 200) {
			atlasMetaStatusMessage += MyApplication.getAppContext().getString(R.string.getAtlasMetaCode200).replace("%email%", eMail);
		}else if(resultCode == 12) {
			atlasMetaStatusMessage += MyApplication.getAppContext().getString(R.string.getAtlasMetaCode12).replace("%email%", eMail);
		}else if(resultCode == 14) {
			atlasMetaStatusMessage += MyApplication.getAppContext().getString(R.string.getAtlasMetaCode14).replace("%email%", eMail);
		}else if(resultCode > 0) {
			// unbekannter Resultatscode...
			atlasMetaStatusMessage += MyApplication.getAppContext().getString(R.string.splash_datenUebertragungsFehler) + " Fehler: " + getAtlasMetaString;
		}else {
			// Error ocured when Datatransfer
			atlasMetaStatusMessage += MyApplication.getAppContext().getString(R.string.splash_datenUebertragungsFehler) + " " + getAtlasMetaString;
		}
		return atlasMetaStatusMessage;
	}

	/**
	 * Def: -1 = Fehler
	 * @param getAtlasMetaString Server-Result
	 * @return int
	 */
	public static int getAtlasMetaResultCode(String getAtlasMetaString) {
		int atlasMetaStatus = -1;
		try {
			atlasMetaStatus=Integer.parseInt(getAtlasMetaString);
		} catch (NumberFormatException nfe) {atlasMetaStatus = -1;}
		return atlasMetaStatus;
	}
}
