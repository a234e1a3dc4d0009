/*
 * Receives location updates from Android. When a location provider is switched off, it asks in a
 * dialog whether to open the system location settings. Location changes, provider enabling and
 * status changes have no visible effect here. formGeoCode turns a decimal degree value into a
 * degrees, minutes and seconds string.
 */
package de.zalrera.kartenwerft.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.text.DecimalFormat;

public class GpsUpdateHandler implements LocationListener {

	Activity parentActivity; 
	
	public GpsUpdateHandler(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		@SuppressWarnings("unused")
		DecimalFormat valDecFormatter = new DecimalFormat(",##0.00");
		@SuppressWarnings("unused")
		DecimalFormat speedDecFormatter = new DecimalFormat(",##0");

	}

	@Override
	public void onProviderDisabled(String arg0) {
		// The title and the "Nein" button use fixed text, while the yes button is read from the
		// string resources.
		AlertDialog.Builder alert = ActivityUtil
				.AlertDialogBuilder(this.parentActivity);
		alert.setTitle("GPS Sensor...");
		alert.setMessage("Wollen Sie das GPS einschalten?");
		alert.setPositiveButton(parentActivity.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Opens the system screen for location sources so the user can switch GPS
						// on there.
						Intent callGPSSettingIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						parentActivity
								.startActivity(callGPSSettingIntent);
					}
				});
		alert.setNegativeButton("Nein",
				new DialogInterface.OnClickListener() {
					// Declining only closes the dialog; nothing else happens.
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});

		@SuppressWarnings("unused")
		AlertDialog dialog = alert.create();
		alert.show();
	}

	@Override
	public void onProviderEnabled(String arg0) {
		
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}
	
	// formats a decimal degree value as degrees, minutes and seconds
	public String formGeoCode(double value){
		DecimalFormat sekDecFormatter = new DecimalFormat(",##0.00");
		// The cast truncates toward zero, so the degree part of 8.5 is 8 and of -8.5 is -8. A
		// negative input therefore also gives negative minutes and seconds.
		int geoCode = (int) value;
		// The fraction is scaled by 10^7 and truncated, then multiplied by 0.000006, which amounts
		// to the fraction times 60. A fraction of 0.5 gives about 30 minutes.
		double dec = (long) ((value-geoCode)*10000000L);
		dec = dec*0.000006;
		int min = (int) dec;
		// Same scheme one level down: the minute fraction times 10^6, truncated, times 0.00006,
		// which is the fraction times 60 in seconds.
		double sec = (long) ((dec-min)*1000000);
		sec = sec*0.00006;
		
		// The degree sign comes from resources, followed by minutes with one apostrophe and
		// seconds with two decimals and two apostrophes.
		return String.valueOf(geoCode)+ stringhelper.getResString(R.string.degree)
				+ " "+ String.valueOf(min) +"\' "+ sekDecFormatter.format(sec) +"\'\'";	
	}
}
