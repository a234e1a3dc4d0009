/*
 * Builds an offline map from the base map file plus the map file of each installed atlas found in
 * MyApplication.EXTERNAL_APPPATH, and keeps it current. onCreate shows the files already on disk
 * and starts the startup sync; the sync's callback rebuilds the map if the file list changed,
 * loads the banner, then refreshes region notes and reloads the overlays. While resumed, every GPS
 * fix moves the own-position marker, re-arms the signal-lost timer, feeds the NavPro box and
 * track, and recomputes the navigation lines. Purchases run through Store inside startPurchase and
 * come back through onActivityResult, which also handles photo, import and service-extension
 * results by request code.
 */
package de.zalrera.kartenwerft.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;

import de.zalrera.kartenwerft.MapFileNameProvider;
import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.BannerTbl;
import de.zalrera.kartenwerft.database.revierinfo.FairTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.dlg.AboutKartenwerftDlg;
import de.zalrera.kartenwerft.dlg.ActivateAtlasDlg;
import de.zalrera.kartenwerft.dlg.DownloadAtlasDlg;
import de.zalrera.kartenwerft.dlg.DownloadMapDlgHelper;
import de.zalrera.kartenwerft.dlg.ExtendServiceDlg;
import de.zalrera.kartenwerft.dlg.LoadLocalRevierHinweiseTask;
import de.zalrera.kartenwerft.dlg.NavProKaufenDlg;
import de.zalrera.kartenwerft.dlg.RevierHinweisDlg;
import de.zalrera.kartenwerft.dlg.RevierInfosAllgemeinListeDlg;
import de.zalrera.kartenwerft.dlg.RevierMeldungListeDlg;
import de.zalrera.kartenwerft.inappbilling.util.Store;
import de.zalrera.kartenwerft.interfaces.EditRouteModel;
import de.zalrera.kartenwerft.interfaces.EditTrackModel;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.map.GpsUpdateHandler;
import de.zalrera.kartenwerft.map.MapViewEx;
import de.zalrera.kartenwerft.menu.AtlasMenuLinearLayout;
import de.zalrera.kartenwerft.menu.ReviermeldungMenuLinearLayout;
import de.zalrera.kartenwerft.menu.SettingsMenuLinearLayout;
import de.zalrera.kartenwerft.navpro.NavProBoxController;
import de.zalrera.kartenwerft.server_api.GetApp_AtlasMetaTask;
import de.zalrera.kartenwerft.server_api.GetBannerTask;
import de.zalrera.kartenwerft.server_api.GetRevierInfosTask;
import de.zalrera.kartenwerft.server_api.UploadNavproTask;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.Constants;
import de.zalrera.kartenwerft.utils.NavigationHelper;
import de.zalrera.kartenwerft.utils.PermissionUtils;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;
import de.zalrera.kartenwerftlib.map.osmdroidlib.MapTileProviderArrayEx;
import de.zalrera.kartenwerftlib.map.osmdroidlib.MapTileScaledFileArchiveProvider;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Hauptbildschirm: die Karte mit ihren Knöpfen, das NavPro-Fenster, die Navigationszeilen und das
 * Seitenmenü. Beim Start werden die App- und Atlasdaten mit dem Server abgeglichen.
 */
public class MainActivity extends Activity implements IMainActivity, LocationListener {

	/** Name der Kachelquelle; die Kartendateien führen ihre Kacheln unter diesem Namen. */
	public static final String TILE_SOURCE_NAME = "kartenwerft";
	/**
	 * Product id checked by Store.isOwned in isNavPro and used as the purchased and uploaded item
	 * in NavProKaufen and onActivityResult.
	 */
	public static final String NAVPRO_SKU = "navpro";
	/**
	 * Request code carried through startPurchase into onActivityResult; it must stay distinct from
	 * 1, 2, 3, 10002 and 10003, which onActivityResult sends to other branches.
	 */
	static final int REQUEST_NAVPRO = 10001;

	/**
	 * Null until the first initializeMapView, then created once and kept; later calls only swap
	 * its tile providers. onResume and onLocationChanged use it without a null check, so onCreate
	 * must create it first.
	 */
	public MapViewEx extMapView;
	public ReviermeldungMenuLinearLayout revierMeldungMenu;
	public ExtendServiceDlg extendServiceDialog;
	public View NavInfoContainer;
	/**
	 * Display size in pixels taken once in onCreate and returned by getScreenWidth and
	 * getScreenHeight.
	 */
	public int ScreenWidth;
	public int ScreenHeight;
	public View NavModeButton;
	public View NavProButton;
	public View ZoomPlusButton;
	public View ZoomMinusButton;
	public View ShowAllRevierInfosButton;
	/**
	 * Set by onSettingsSubMenuClick; the next onResume clears it and reapplies overlays, scale
	 * bar, units and active waypoint once.
	 */
	public boolean SettingsChanged = false;
	/**
	 * Last GPS fix, null until the first one; updateNavInfo stops after the track line while it is
	 * null.
	 */
	public Location LastKnownLocation;

	NavProBoxController navProBoxController;
	AtlasMenuLinearLayout atlasMenu;
	SettingsMenuLinearLayout settingsMenu;
	RelativeLayout mapContainer;
	View leftMenu;
	TextView zoomlevelTitle;
	TextView loadingDataText;
	ImageView bannerView;
	ActivateAtlasDlg activateAtlasDlg;
	DownloadAtlasDlg downloadAtlasDlg;
	GetApp_AtlasMetaTask startupTask;
	GpsUpdateHandler gpsUpdateHandler;
	Timer xteAlarmTimer;
	/**
	 * Result of the last GetBannerTask; onBannerClick opens its Url only when it is non-empty.
	 */
	BannerTbl banner;
	/**
	 * tileSource, registerReceiver and providerArray are created together with extMapView and
	 * reused when the map files change, so each new archive provider serves tiles under the same
	 * source name.
	 */
	ITileSource tileSource;
	IRegisterReceiver registerReceiver;
	MapTileProviderArrayEx providerArray;
	/**
	 * Names of the map files the current provider was built from; compared with List.equals, so
	 * both order and content count.
	 */
	List<String> loadedMapFiles = new ArrayList<>();
	/**
	 * Mirrors the last mode given to setMapViewMode; onNavModeButtonClick cycles from it and a
	 * newly created MapViewEx starts in it.
	 */
	int mapMode = MapViewEx.MapModeViewing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ScreenWidth = metrics.widthPixels;
		ScreenHeight = metrics.heightPixels;

		mapContainer = (RelativeLayout) findViewById(R.id.mapContainer);
		leftMenu = findViewById(R.id.lmenu);
		zoomlevelTitle = (TextView) findViewById(R.id.zoomlevelTitle);
		loadingDataText = (TextView) findViewById(R.id.loadingDataText);
		bannerView = (ImageView) findViewById(R.id.banner);
		NavInfoContainer = findViewById(R.id.NavInfoContainer);
		NavModeButton = findViewById(R.id.NavModeButton);
		NavProButton = findViewById(R.id.NavProButton);
		ZoomPlusButton = findViewById(R.id.ZoomPlusButton);
		ZoomMinusButton = findViewById(R.id.ZoomMinusButton);
		ShowAllRevierInfosButton = findViewById(R.id.ShowAllRevierInfosButton);
		atlasMenu = (AtlasMenuLinearLayout) findViewById(R.id.atlasMenu);
		revierMeldungMenu = (ReviermeldungMenuLinearLayout) findViewById(R.id.revierMeldungMenu);
		settingsMenu = (SettingsMenuLinearLayout) findViewById(R.id.settingsMenu);

		// Both requests are asynchronous; only the location answer is acted on, in
		// onRequestPermissionsResult.
		if (!PermissionUtils.isReadStorageAllowed())
			PermissionUtils.requestStoragePermission(this);
		if (!PermissionUtils.isReadLocationAllowed())
			PermissionUtils.requestLocationPermission(this);

		// On this first call extMapView is null, so the map is built from the files already on
		// disk regardless of force, before the sync may add more.
		initializeMapView(true);
		navProBoxController = new NavProBoxController(this, (RelativeLayout) findViewById(R.id.NavProContainer));
		gpsUpdateHandler = new GpsUpdateHandler(this);

		// Abgleich beim Start: App, Messen, Basiskarte, Atlanten, Revierhinweise
		startupTask = new GetApp_AtlasMetaTask(this, getCancelListener(), false, loadingDataText);
		// A null result becomes an empty string, so getAtlasMetaResultMessage always gets a
		// string.
		startupTask.setDownloadReady(new OnFinishListener_ObjectParam() {
			public void finish(Object result) {
				onStartupSyncFinished(result == null ? "" : String.valueOf(result));
			}
		});
		startupTask.execute(String.valueOf(Constants.AppId));
	}

	/**
	 * Runs after the startup sync. The sync may have added or removed atlas files, so
	 * initializeMapView(false) either rebuilds the tile provider or, with an unchanged file list,
	 * only clears the tile cache and reloads the overlays.
	 */
	void onStartupSyncFinished(String result) {
		loadingDataText.setVisibility(View.GONE);
		String message = stringhelper.getAtlasMetaResultMessage(result, MyApplication.getProfileString("google_user_account", ""));
		if (message.length() > 0)
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

		initializeMapView(false);
		updateBanner();

		// Revierhinweise und -meldungen der installierten Atlanten auffrischen
		GetRevierInfosTask revierInfosTask = new GetRevierInfosTask(this, getCancelListener(), false);
		// The overlays are reloaded whatever the task returns, so notes already stored locally
		// show even when the refresh fails.
		revierInfosTask.setDownloadReady(new OnFinishListener_ObjectParam() {
			public void finish(Object result) {
				extMapView.initOverlays(true);
				extMapView.invalidate();
			}
		});
		revierInfosTask.execute(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Consumed once: the flag is cleared before the updates, so a later resume without new
		// settings skips them.
		if (SettingsChanged) {
			SettingsChanged = false;
			extMapView.initOverlays(true);
			extMapView.updateScaleBarOverlay();
			navProBoxController.updateUnits();
			PosPointTbl activeWayPoint = navProBoxController.getActiveWayPoint();
			if (activeWayPoint != null)
				navProBoxController.updateActiveWayPoint(activeWayPoint);
			extMapView.invalidate();
		}
		// Paired with enableLocationUpdates(false) in onPause, so GPS listeners are only
		// registered while the activity is in front.
		enableLocationUpdates(true);
	}

	@Override
	protected void onPause() {
		enableLocationUpdates(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseXteAlarmTimer();
		// Drops a pending lostSignal so it cannot touch the map after destroy; the startup task is
		// cancelled only while still running.
		handler.removeCallbacks(lostSignal);
		if (startupTask != null && startupTask.getStatus() == AsyncTask.Status.RUNNING)
			startupTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Both listeners are always removed first, so repeated enable calls (onResume and a granted
	 * permission) never register them twice. They are registered again only for enable with fine
	 * location granted; without a LocationManager only the map's own listener is switched.
	 */
	void enableLocationUpdates(boolean enable) {
		extMapView.enableMyLocationListener(enable);
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager == null)
			return;
		locationManager.removeUpdates(this);
		locationManager.removeUpdates(gpsUpdateHandler);
		if (enable && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MapViewEx.MIN_TIME_BW_UPDATES, MapViewEx.MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MapViewEx.MIN_TIME_BW_UPDATES, MapViewEx.MIN_DISTANCE_CHANGE_FOR_UPDATES, gpsUpdateHandler);
		}
	}

	// ------------------------------------------------------------------------------------------
	// GPS

	@Override
	public void onLocationChanged(Location location) {
		// Wall-clock time when the fix arrived, not location.getTime().
		MyApplication.GpsTime = System.currentTimeMillis();
		LastKnownLocation = location;
		extMapView.updateOwnPosMarkerOverLay(location);
		// Bleibt der nächste Fix aus, zeigt die Karte den Signalverlust
		handler.removeCallbacks(lostSignal);
		handler.postDelayed(lostSignal, MapViewEx.MIN_TIME_FOR_LOST_SIGNAL + 1000);
		// Order matters: the NavPro box and track get the fix first, then updateNavInfo reads the
		// LastKnownLocation set above.
		navProBoxController.updateLocation(location);
		navProBoxController.writePointToTrack(location);
		updateNavInfo();
	}

	/**
	 * Bound to the main looper, so lostSignal and the purchase runnable run on the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable lostSignal = new Runnable() {
		public void run() {
			extMapView.updateOwnPosMarkerOverLay(null);
		}
	};

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the location request is handled; once granted, GPS updates start without waiting
		// for the next resume.
		if (requestCode == PermissionUtils.LOCATION_PERMISSION_CODE && PermissionUtils.isReadLocationAllowed())
			enableLocationUpdates(true);
	}

	// ------------------------------------------------------------------------------------------
	// Karte

	/** Die Kartendateien: die Basiskarte und die Karte jedes installierten Atlas. */
	List<String> getMapFiles() {
		// The base map is listed first, then one file per atlas in the order getAtlasArray(0)
		// returns; only files present on disk are kept. With atlases 5 and 7 and only
		// atlas5.sqlite on disk besides the base map, the result is base8.sqlite, atlas5.sqlite.
		List<String> files = new ArrayList<>();
		files.add("base8.sqlite");
		for (AtlasTbl atlas : MyApplication.dbRevierInfo.getAtlasArray(0))
			files.add(MapFileNameProvider.getMapFileName(atlas.AtlasId));
		List<String> existing = new ArrayList<>();
		for (String name : files) {
			if (new File(MyApplication.EXTERNAL_APPPATH, name).exists())
				existing.add(name);
		}
		return existing;
	}

	/**
	 * Baut die Kachelquelle aus den vorhandenen Kartendateien. Die Karte selbst wird nur einmal
	 * angelegt; kommen Kartendateien hinzu oder fallen weg (oder mit force), bekommt sie die neuen
	 * Dateien, danach werden ihre Overlays neu geladen.
	 */
	@Override
	public void initializeMapView(boolean force) {
		List<String> mapFiles = getMapFiles();
		// Shortcut only when the map exists, force is false and the file list equals the loaded
		// one.
		if (extMapView != null && !force && mapFiles.equals(loadedMapFiles)) {
			providerArray.clearTileCache(); // the same files may hold new tiles (a patch)
			extMapView.initOverlays(true);
			extMapView.invalidate();
			return;
		}

		List<IArchiveFile> archives = new ArrayList<>();
		// Files ArchiveFileFactory cannot open are left out of the provider but still counted in
		// loadedMapFiles, which stores mapFiles.
		for (String name : mapFiles) {
			IArchiveFile archive = ArchiveFileFactory.getArchiveFile(new File(MyApplication.EXTERNAL_APPPATH, name));
			if (archive != null)
				archives.add(archive);
		}
		if (extMapView == null) {
			// Offline source: zoom 6 to 18, 256-pixel PNG tiles, no base URLs.
			tileSource = new XYTileSource(TILE_SOURCE_NAME, ResourceProxy.string.offline_mode, 6, 18, 256, ".png", new String[0]);
			registerReceiver = new SimpleRegisterReceiver(this);
			providerArray = new MapTileProviderArrayEx(tileSource, registerReceiver,
					new MapTileModuleProviderBase[] { new MapTileScaledFileArchiveProvider(registerReceiver, tileSource, archives.toArray(new IArchiveFile[0])) });
			// Tile size 256 here matches the tile source above.
			extMapView = new MapViewEx(this, 256, new DefaultResourceProxyImpl(this), providerArray);
			extMapView.ShowZoomLevelinTitle = true;
			extMapView.setMapViewZoomLevel(extMapView.defaultZoomLevel);
			extMapView.setMapViewCenter(extMapView.defaultMapCenterLat, extMapView.defaultMapCenterLon);
			extMapView.setMapViewMode(mapMode);
			// Unter den Zieh-Bildern der Overlays einfügen
			mapContainer.addView(extMapView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			// The previous provider is replaced by one archive provider over the new file list;
			// tileSource and registerReceiver stay the same.
			providerArray.setTileProviders(new MapTileScaledFileArchiveProvider(registerReceiver, tileSource, archives.toArray(new IArchiveFile[0])));
			extMapView.initOverlays(true);
			extMapView.invalidate();
		}
		// Recorded after either branch so the next call can compare.
		loadedMapFiles = mapFiles;
	}

	@Override
	public MapViewEx getMapView() {
		return extMapView;
	}

	@Override
	public IGeoPoint getMapViewTopLeft() {
		// BoundingBoxE6 values are microdegrees; top-left is the north-west corner, bottom-right
		// below is the south-east corner.
		BoundingBoxE6 box = extMapView.getBoundingBox();
		return new GeoPoint(box.getLatNorthE6(), box.getLonWestE6());
	}

	@Override
	public IGeoPoint getMapViewBottomRight() {
		BoundingBoxE6 box = extMapView.getBoundingBox();
		return new GeoPoint(box.getLatSouthE6(), box.getLonEastE6());
	}

	@Override
	public IGeoPoint getMapViewCenter() {
		return extMapView.getMapCenter();
	}

	@Override
	public int getScreenWidth() {
		return ScreenWidth;
	}

	@Override
	public int getScreenHeight() {
		return ScreenHeight;
	}

	@Override
	public void setZoomlevelTitle(int zoomLevelNew) {
		// A negative level hides the title instead of showing it.
		if (zoomLevelNew < 0) {
			zoomlevelTitle.setVisibility(View.GONE);
		} else {
			zoomlevelTitle.setText("Zoom " + zoomLevelNew);
			zoomlevelTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setMapViewMode(int mode, boolean force) {
		// The map is switched only when the mode differs or force is set, but the stored mode and
		// the button label are always updated: viewing shows "GPS", north-up shows "Nord", any
		// other mode "Voraus".
		if (force || extMapView.mapMode != mode)
			extMapView.setMapViewMode(mode);
		mapMode = mode;
		((Button) NavModeButton).setText(mode == MapViewEx.MapModeViewing ? "GPS" : (mode == MapViewEx.MapModeCenterOwnPositionNorth ? "Nord" : "Voraus"));
	}

	public void onZoomPlusButtonClick(View v) {
		// Steps one level; any limit on the level is left to MapViewEx.
		extMapView.setMapViewZoomLevel(extMapView.getZoomLevel() + 1);
	}

	public void onZoomMinusButtonClick(View v) {
		extMapView.setMapViewZoomLevel(extMapView.getZoomLevel() - 1);
	}

	/** Kartenmodus weiterschalten: Ansicht, eigene Position nordweisend, eigene Position voraus. */
	public void onNavModeButtonClick(View v) {
		// Viewing goes to north-up, north-up to heading-up, and any other mode back to viewing;
		// force makes the map apply it even if it already has that mode.
		if (mapMode == MapViewEx.MapModeViewing)
			setMapViewMode(MapViewEx.MapModeCenterOwnPositionNorth, true);
		else if (mapMode == MapViewEx.MapModeCenterOwnPositionNorth)
			setMapViewMode(MapViewEx.MapModeCenterOwnPositionVoraus, true);
		else
			setMapViewMode(MapViewEx.MapModeViewing, true);
	}

	/** Allgemeine Revierhinweise und lokale Meldungen des sichtbaren Bereichs auflisten. */
	public void onShowAllRevierInfosButtonClick(View v) {
		// The task gets west longitude, south latitude, width, height, then center latitude and
		// longitude, all in E6. Top-left (54500000, 10000000) and bottom-right (54000000,
		// 11000000) give 10000000, 54000000, 1000000, 500000.
		IGeoPoint topLeft = getMapViewTopLeft();
		IGeoPoint bottomRight = getMapViewBottomRight();
		IGeoPoint center = getMapViewCenter();
		LoadLocalRevierHinweiseTask task = new LoadLocalRevierHinweiseTask(this, getCancelListener(), true);
		task.setDownloadReady(new OnFinishListener_ObjectParam() {
			@SuppressWarnings("unchecked")
			public void finish(Object result) {
				// A null result shows no dialog.
				if (result != null)
					new RevierInfosAllgemeinListeDlg(MainActivity.this, (List<RevierHinweisTbl>) result).show();
			}
		});
		task.execute(topLeft.getLongitudeE6(), bottomRight.getLatitudeE6(),
				bottomRight.getLongitudeE6() - topLeft.getLongitudeE6(),
				topLeft.getLatitudeE6() - bottomRight.getLatitudeE6(),
				center.getLatitudeE6(), center.getLongitudeE6());
	}

	// ------------------------------------------------------------------------------------------
	// Banner

	@Override
	public void updateBanner() {
		// Without a fair no banner is requested and the banner view keeps its current state.
		FairTbl fair = MyApplication.dbRevierInfo.getFair();
		if (fair == null)
			return;
		GetBannerTask bannerTask = new GetBannerTask();
		bannerTask.setDownloadReady(new OnFinishListener_ObjectParam() {
			public void finish(Object result) {
				banner = (BannerTbl) result;
				// A banner without an image hides the view instead of showing an empty one.
				if (banner != null && banner.image != null) {
					bannerView.setImageBitmap(banner.image);
					bannerView.setVisibility(View.VISIBLE);
				} else {
					bannerView.setVisibility(View.GONE);
				}
			}
		});
		bannerTask.execute(fair.Id);
	}

	public void onBannerClick(View v) {
		if (banner != null && banner.Url != null && banner.Url.length() > 0)
			Utility.startBrowser(banner.Url, this);
	}

	// ------------------------------------------------------------------------------------------
	// Dialoge

	@Override
	public DialogInterface.OnCancelListener getCancelListener() {
		// A new listener on each call; any dialog given it cancels the startup sync if that is
		// still running, and has no effect once it has finished.
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (startupTask != null && startupTask.getStatus() == AsyncTask.Status.RUNNING)
					startupTask.cancel(true);
			}
		};
	}

	@Override
	public void showRevierHinweisDialog(RevierHinweisTbl revierhinweis) {
		// The dialog layout is chosen from the note's Type.
		new RevierHinweisDlg(this, revierhinweis, RevierHinweisDlg.getRevierHinweisLayout(revierhinweis.Type)).show();
	}

	@Override
	public void showChartererRevierhinweisDialog(ChartererRevierHinweisTbl revierhinweis) {
		new RevierHinweisDlg(this, revierhinweis).show();
	}

	@Override
	public void showRevierMeldungDialog(RevierMeldungTbl revierMeldung) {
		new RevierHinweisDlg(this, revierMeldung).show();
	}

	@Override
	public void showRevierMeldungDialog(int revierId, String meldung) {
		new RevierMeldungListeDlg(this, revierId, meldung).show();
	}

	@Override
	public void showAboutDialog() {
		new AboutKartenwerftDlg(this).show();
	}

	@Override
	public ActivateAtlasDlg getActivateAtlasDialog() {
		return activateAtlasDlg;
	}

	@Override
	public DownloadAtlasDlg getDownloadAtlasDlg() {
		return downloadAtlasDlg;
	}

	// ------------------------------------------------------------------------------------------
	// Seitenmenü

	public void onMenuButtonClick(View v) {
		// Toggles the side menu; closing goes through closeLMenu.
		if (leftMenu.getVisibility() == View.VISIBLE)
			closeLMenu();
		else
			leftMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void openAtlasMenu() {
		leftMenu.setVisibility(View.VISIBLE);
		// The atlas menu builds its rows only when it has none, so reopening keeps the current
		// content.
		if (atlasMenu.getChildCount() == 0)
			atlasMenu.onAtlasMenuClick();
	}

	@Override
	public void closeLMenu() {
		leftMenu.setVisibility(View.GONE);
	}

	@Override
	public void revierMeldungMenuSetOnlineCheckBoxes() {
		revierMeldungMenu.setOnlineCheckBoxes();
	}

	public void onAtlasMenuHeaderClick(View v) {
		atlasMenu.onAtlasMenuClick();
	}

	public void onRevierMeldungMenuHeaderClick(View v) {
		revierMeldungMenu.onExpandAtlasMenuClick();
	}

	public void onSettingsMenuHeaderClick(View v) {
		settingsMenu.onSettingsMenuClick();
	}

	public void onAboutMenuHeaderClick(View v) {
		showAboutDialog();
	}

	/** Atlas-Zeilen: registrieren, aktivieren oder herunterladen, wie DownloadMapDlgHelper entscheidet. */
	public void onAtlasActivateClick(View v) {
		// The view's tag must be an Integer and the view a TextView, or the casts throw; both
		// click handlers pass the same values.
		DownloadMapDlgHelper.onDownloadMap(this, (Integer) v.getTag(), (TextView) v, getCancelListener());
	}

	public void onAtlasDownloadClick(View v) {
		DownloadMapDlgHelper.onDownloadMap(this, (Integer) v.getTag(), (TextView) v, getCancelListener());
	}

	public void onSettingsSubMenuClick(View v) {
		// Marked before the submenu acts, so the change is applied on the next onResume.
		SettingsChanged = true;
		settingsMenu.onSettingsSubMenuClick(String.valueOf(v.getTag()));
	}

	public void onExpandRevierAbschnittMenuClick(View v) {
		revierMeldungMenu.onExpandRevierAbschnittMenuClick(v);
	}

	public void onRevierMessageForAtlas(View v) {
		revierMeldungMenu.onRevierMessageForAtlas(v);
	}

	public void showAreaMessage(View v) {
		revierMeldungMenu.showAreaMessage(v);
	}

	public void onRevierMessageForAbschnitt(View v) {
		revierMeldungMenu.onRevierMessageForAbschnitt(v);
	}

	// ------------------------------------------------------------------------------------------
	// NavPro und Käufe

	public void onNavProButtonClick(View v) {
		if (isNavPro())
			navProBoxController.ToggleShowNavPro();
		else
			new NavProKaufenDlg(this).show();
	}

	@Override
	public boolean isNavPro() {
		// Every call writes the current ownership into the profile as 1 or 0; queryNavPro relies
		// on this by reading the old value first.
		boolean navPro = Store.isOwned(NAVPRO_SKU);
		MyApplication.writeProfileInt("navpro", navPro ? 1 : 0);
		return navPro;
	}

	@Override
	public void NavProKaufen() {
		startPurchase(NAVPRO_SKU, REQUEST_NAVPRO);
	}

	@Override
	public void queryNavPro() {
		// Read before isNavPro overwrites the stored value; overlays reload only when ownership
		// changed.
		boolean wasNavPro = MyApplication.getProfileInt("navpro", 0) == 1;
		if (isNavPro() != wasNavPro)
			extMapView.initOverlays(true);
	}

	public void PurchaseRevierService(String sku, int requestCode) {
		startPurchase(sku, requestCode);
	}

	/** Kauf beim Store anfragen; seine Antwort kommt wie ein Activity-Ergebnis zurück. */
	void startPurchase(final String sku, final int requestCode) {
		// Posted instead of run directly, so the purchase happens after the current click
		// finishes; Store.purchase fills the intent and returns the result code, which
		// onActivityResult receives with the given request code.
		handler.post(new Runnable() {
			public void run() {
				Intent result = new Intent();
				int resultCode = Store.purchase(sku, result);
				onActivityResult(requestCode, resultCode, result);
			}
		});
	}

	/**
	 * Füllt die Werte der Navigationszeilen aus der letzten eigenen Position und dem aktiven
	 * Wegpunkt (ein Marker geht dem Wegpunkt einer Route vor) und prüft den XTE-Alarm. Welche Zeilen
	 * sichtbar sind, bestimmt NavProBoxController.updateActiveWayPoint nach den Profilschaltern.
	 */
	public void updateNavInfo() {
		// The track distance line is filled even when there is no position or waypoint.
		TrackOrRouteTbl activeTrack = EditTrackModel.getInstance().getActiveTrack();
		setNavValue(R.id.trkdistvalue, activeTrack != null ? activeTrack.getDistance(2) : "-");

		Location location = LastKnownLocation;
		PosPointTbl wpt = navProBoxController.getActiveWayPoint();
		if (location == null || wpt == null)
			return;

		float[] rngBrg = new float[2];
		// distanceBetween puts the range in metres in [0] and the initial bearing in [1] from -180
		// to 180; adding 360 and taking the remainder maps -90 to 270.
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), wpt.getLatitude(), wpt.getLongitude(), rngBrg);
		double brg = (rngBrg[1] + 360) % 360;
		// Below, VMG is speed times cos(course minus bearing): 5 m/s on course 30 toward bearing
		// 90 gives 2.5 m/s; it shows "-" without speed or course.
		setNavValue(R.id.rngvalue, stringhelper.getFormattedDistanceString(rngBrg[0], 2));
		setNavValue(R.id.brgvalue, stringhelper.number2Text(brg, 1) + " \u00b0");
		// VMG: Fahrt über Grund in Richtung des Wegpunkts
		setNavValue(R.id.vmgvalue, location.hasSpeed() && location.hasBearing()
				? stringhelper.getFormattedSpeedString(location.getSpeed() * Math.cos(Math.toRadians(location.getBearing() - brg)), 1) : "-");
		// ttgText turns a negative time into "-" and etaText a null ETA into "-"; a null route
		// point limits both to the waypoint.
		setNavValue(R.id.ttgvalue, ttgText(NavigationHelper.calculateTtgInMilliSec(location, wpt.getGeoPoint(), null)));
		setNavValue(R.id.etavalue, etaText(NavigationHelper.calculateEtaString(location, wpt.getGeoPoint(), null)));

		// Route: Reststrecke hinter dem Wegpunkt; bei einem Marker gilt nur der Weg zu ihm
		PosPointTbl routePoint = EditRouteModel.getInstance().isActiveRoute(wpt.TrackOrRouteGuid) ? wpt : null;
		// The remaining route distance counts only when the waypoint belongs to the active route;
		// for a marker it is 0, so the total equals the range.
		double routeRest = routePoint != null ? MyApplication.dbNavPro.getRouteDistanceFromPosPoint(routePoint) : 0;
		setNavValue(R.id.distvalue, stringhelper.getFormattedDistanceString(rngBrg[0] + routeRest, 2));
		// Passing the route point lets the time and ETA cover the rest of the route as well.
		setNavValue(R.id.ttgroutevalue, ttgText(NavigationHelper.calculateTtgInMilliSec(location, wpt.getGeoPoint(), routePoint)));
		setNavValue(R.id.etaroutevalue, etaText(NavigationHelper.calculateEtaString(location, wpt.getGeoPoint(), routePoint)));

		// XTE: Abstand von der Kurslinie Start -> Wegpunkt. Start ist der vorige Wegpunkt der Route,
		// sonst die eigene Position beim ersten Fix zu diesem Wegpunkt.
		GeoPoint start = navProBoxController.getLocationAtStartNextWayPoint();
		if (start == null) {
			// The first fix toward a new waypoint becomes the start, so XTE begins at 0 there.
			navProBoxController.setLocationAtStartNextWayPoint(location);
			start = new GeoPoint(location);
		}
		float[] startToShip = new float[2];
		float[] startToWpt = new float[2];
		Location.distanceBetween(start.getLatitude(), start.getLongitude(), location.getLatitude(), location.getLongitude(), startToShip);
		Location.distanceBetween(start.getLatitude(), start.getLongitude(), wpt.getLatitude(), wpt.getLongitude(), startToWpt);
		// Cross-track distance is the start-to-ship distance times the sine of the angle between
		// both bearings: 1000 m at bearing 100 against a course of 90 gives about 174 m.
		double xte = Math.abs(startToShip[0] * Math.sin(Math.toRadians(startToShip[1] - startToWpt[1])));
		setNavValue(R.id.xtevalue, stringhelper.getFormattedDistanceString(xte, 2));

		// XTE-Alarm einmal je Wegpunkt (updateActiveWayPoint setzt messageShown zurück)
		if (navProBoxController.showXteAlarm && !NavProBoxController.messageShown && xte > navProBoxController.routeXteMaxTolerance) {
			// Set before the dialog opens, so later fixes, which also run updateNavInfo, do not
			// stack dialogs; the alarm needs XTE strictly above the tolerance.
			NavProBoxController.messageShown = true;
			ActivityUtil.AlertDialogBuilder(this).setTitle("XTE-Alarm")
					.setMessage("Kursversatz zu „" + wpt.getWaypointName() + "“: " + Math.round(xte) + " m, erlaubt sind "
							+ navProBoxController.routeXteMaxTolerance + " m.")
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * The id must name a TextView in the layout, or the cast throws.
	 */
	void setNavValue(int id, String value) {
		((TextView) findViewById(id)).setText(value);
	}

	static String ttgText(long ttg) {
		return ttg < 0 ? "-" : stringhelper.TimeStampToDurationString(ttg);
	}

	static String etaText(String eta) {
		return eta == null ? "-" : eta;
	}

	/**
	 * Cancels the timer and clears the field, so a second call does nothing.
	 */
	public void releaseXteAlarmTimer() {
		if (xteAlarmTimer != null) {
			xteAlarmTimer.cancel();
			xteAlarmTimer = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 || requestCode == 2) {
			// Foto aus Galerie oder Kamera
			if (resultCode == RESULT_OK && data != null)
				navProBoxController.savePicture(this, data);
		} else if (requestCode == 3) {
			// Datei für den Import
			if (resultCode == RESULT_OK && data != null) {
				// Only the path of the chosen link is passed to the import; a null link is
				// ignored.
				Uri link = new DbxChooser.Result(data).getLink();
				if (link != null)
					navProBoxController.doImport(link.getPath());
			}
		} else if (requestCode == REQUEST_NAVPRO) {
			// After a successful purchase ownership is stored at once, the purchase is uploaded
			// and overlays reloaded; a failed purchase changes nothing.
			if (Store.isPurchased(resultCode, data)) {
				MyApplication.writeProfileInt("navpro", 1);
				new UploadNavproTask(this, getCancelListener(), false).execute(NAVPRO_SKU);
				extMapView.initOverlays(true);
			}
		} else if (requestCode == 10002 || requestCode == 10003) {
			// Needs extendServiceDialog set before the purchase; success extends the service with
			// its tempServiceKey, any other result releases that key.
			if (extendServiceDialog != null) {
				if (Store.isPurchased(resultCode, data))
					extendServiceDialog.extendRevierService(extendServiceDialog.tempServiceKey);
				else
					extendServiceDialog.releaseRevierServiceKey(extendServiceDialog.tempServiceKey);
			}
		}
	}
}
