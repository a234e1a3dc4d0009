/*
 * Declares what the map's host activity offers to the rest of the app. This includes the map view
 * with its visible corners and center, the screen size, the zoom title and the map setup and mode.
 * It also covers the purchase check and query, dialogs for area notes, reports and the about
 * screen, and the atlas menus. AtlasPathOverlay casts its map's parent activity to this type to
 * reach the cancel listener for its download dialog.
 */
package de.zalrera.kartenwerft.interfaces;

import android.content.DialogInterface;

import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.dlg.ActivateAtlasDlg;
import de.zalrera.kartenwerft.dlg.DownloadAtlasDlg;
import de.zalrera.kartenwerft.map.MapViewEx;
import org.osmdroid.api.IGeoPoint;

public interface IMainActivity {

	public void updateBanner();
	
	public MapViewEx getMapView();
	
	public DialogInterface.OnCancelListener getCancelListener();
	
	public IGeoPoint getMapViewTopLeft();
	
	public IGeoPoint getMapViewBottomRight();
	
	public IGeoPoint getMapViewCenter();

	public int getScreenWidth();
	public int getScreenHeight();
	
	public void setZoomlevelTitle(int zoomLevelNew);
	
	public boolean isNavPro();
	
	public void NavProKaufen();
	public void queryNavPro();
	
	public void initializeMapView(boolean force);
	
	public void setMapViewMode(int mode, boolean force);
	
	// Dialogs
	public void showRevierHinweisDialog(RevierHinweisTbl revierhinweis);
	public void showChartererRevierhinweisDialog(ChartererRevierHinweisTbl revierhinweis);
	public void showRevierMeldungDialog(RevierMeldungTbl revierMeldung);
	/**
	 * Overload that takes an area id and message text instead of a stored report row.
	 */
	public void showRevierMeldungDialog(int revierId, String meldung);
	public void showAboutDialog();
	
	public ActivateAtlasDlg getActivateAtlasDialog();
	public DownloadAtlasDlg getDownloadAtlasDlg();
	
	public void openAtlasMenu();
	public void closeLMenu();
	public void revierMeldungMenuSetOnlineCheckBoxes();
	
}
