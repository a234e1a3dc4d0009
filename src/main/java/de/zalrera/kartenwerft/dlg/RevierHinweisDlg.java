/*
 * Shows a detail dialog for one of three record kinds on the map: a waterway notice, a locally
 * stored report, or a charterer's notice. Each constructor stores its record and calls the
 * matching init routine. That routine writes the texts, hides rows whose values are empty, wires
 * the click handlers and then refreshes the photo area. The photo area shows a locally stored
 * image, a download button, or both; the download tasks call the photo refresh again when they
 * finish. For reports, ticking the corrected box uploads the new state, and on completion the
 * dialog reloads the report, redraws the map overlays and recolors the abstract.
 */
package de.zalrera.kartenwerft.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.FotoActivity;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.controls.ImageButtonWithColorFilter;
import de.zalrera.kartenwerft.database.charterer.ChartererInfoTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierAbschnittTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.database.revierinfo_img.ImageTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.interfaces.OnFinishProgressListener;
import de.zalrera.kartenwerft.server_api.DownloadChartererRevierImagesTask;
import de.zalrera.kartenwerft.server_api.DownloadRevierImagesTask;
import de.zalrera.kartenwerft.server_api.UploadRevierMeldungKorrekturTask;
import de.zalrera.kartenwerft.utils.ImageHelper;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.io.File;

/**
 * Clicks on the close, photo download and full-screen buttons all arrive in onClick. Each
 * constructor sets only one of the three record fields, and most methods choose their behavior by
 * testing which field is non-null.
 */
public class RevierHinweisDlg extends BaseDlg implements OnClickListener {
	
	/**
	 * The Update methods can set a second record later. UpdateRevierHinweisDlg() then checks the
	 * report first, while updateFotoControls, downloadFoto and enlargeFoto check the notice first.
	 */
	public RevierHinweisTbl RevierHinweis = null; 
	ChartererRevierHinweisTbl ChartererRevierhinweis = null; 
	RevierMeldungTbl RevierMeldung = null; 
	
	Button downloadFotoButton;
	ImageButtonWithColorFilter fullscreenfotoButton;
	/**
	 * Cancels the running photo download when invoked. Each init routine replaces it with one
	 * bound to the download task of its own record kind.
	 */
	OnCancelListener oncancel;
	/**
	 * Kept so that a new download, or a cancel, can stop one still running. Notices and reports
	 * share this task; charterer notices use the next one.
	 */
	DownloadRevierImagesTask downloadRevierhinweisFoto;
	DownloadChartererRevierImagesTask downloadChartererRevierhinweisFoto;
	ProgressBar downloadProgressBar;
	RelativeLayout FotoContainer;
	ImageView FotoImageView;
	/**
	 * Kept as a field because the upload completion recolors it after the corrected state changes.
	 */
	TextView ReviermeldungAbstract;
	
	/**
	 * Only one upload runs at a time; starting a new one cancels a still-running one.
	 */
	UploadRevierMeldungKorrekturTask uploadKorrekturmeldungTask;
	
	/**
	 * The context cast to MainActivity. It is needed for the map redraw after an upload and for
	 * color resources.
	 */
	MainActivity _parent;
	TextView textViewTitle;
	ImageView iconImageView;
	
	/**
	 * Uses a layout chosen by the caller, such as one from getRevierHinweisLayout, because each
	 * notice type has its own set of rows. The context must be a MainActivity, or the cast throws
	 * ClassCastException. The views are looked up before initControlsRevierHinweis because that
	 * routine writes into them.
	 */
	public RevierHinweisDlg(Context context, RevierHinweisTbl hinweis, int layoutId) {
		super(context, layoutId);
		_parent = (MainActivity)context;
		downloadFotoButton = (Button)findViewById(R.id.downloadFoto);
		downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		RevierHinweis  = hinweis;
	
		closeButton.setOnClickListener(this);
		textViewTitle = (TextView)findViewById(R.id.title);
		iconImageView = (ImageView)findViewById(R.id.icon);
		initControlsRevierHinweis(); 
	}

	/**
	 * Reports always use the local report layout. The header icon is set later by
	 * initControlsRevierMeldung, based on the corrected state.
	 */
	public RevierHinweisDlg(Context context, RevierMeldungTbl meldung) {
		super(context, R.layout.dlg_reviermeldung_lokal);
		_parent = (MainActivity)context;
		downloadFotoButton = (Button)findViewById(R.id.downloadFoto);
		downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		RevierMeldung  = meldung;
	
		closeButton.setOnClickListener(this);
		textViewTitle = (TextView)findViewById(R.id.title);
		iconImageView = (ImageView)findViewById(R.id.icon);

		initControlsRevierMeldung(); 
	}
	/**
	 * Charterer notices share the report layout but get their header icon from a file instead of a
	 * resource.
	 */
	public RevierHinweisDlg(Context context, ChartererRevierHinweisTbl chartererHinweis) {
		super(context, R.layout.dlg_reviermeldung_lokal);
		_parent = (MainActivity)context;
		downloadFotoButton = (Button)findViewById(R.id.downloadFoto);
		downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		ChartererRevierhinweis  = chartererHinweis;
	
		closeButton.setOnClickListener(this);
		textViewTitle = (TextView)findViewById(R.id.title);
		iconImageView = (ImageView)findViewById(R.id.icon);
		// IconFileName must not be null, since isEmpty is called on it. When it is non-empty, the
		// file is decoded and shown as the header icon, with bounds set to the image's own size.
		if ( !chartererHinweis.IconFileName.isEmpty() ) {
			Drawable drawable = new BitmapDrawable(MyApplication.getAppContext().getResources(), BitmapFactory.decodeFile(chartererHinweis.IconFileName));
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			iconImageView.setImageDrawable(drawable);
		}
		initControlsChartererRevierhinweis(); 
	}

	/**
	 * Replaces the shown notice and rebuilds the views in place with the same layout. The init
	 * routines look up that type's row views, so the new notice needs rows present in this layout.
	 */
	public void UpdateRevierHinweisDlg(RevierHinweisTbl hinweis) {
		RevierHinweis  = hinweis;
		initControlsRevierHinweis();
	}
	public void UpdateChartererRevierhinweisDlg(ChartererRevierHinweisTbl chartererps) {
		ChartererRevierhinweis  = chartererps;
		initControlsChartererRevierhinweis();
	}

	public void UpdateRevierMeldungDlg(RevierMeldungTbl meldung) {
		RevierMeldung  = meldung;
		initControlsRevierMeldung();
	}
	/**
	 * Rebuilds the views from whichever record is set, checking the report first, then the notice,
	 * then the charterer notice. With none set it does nothing.
	 */
	public void UpdateRevierHinweisDlg() {
		if ( RevierMeldung != null )
			initControlsRevierMeldung();
		else if ( RevierHinweis != null )
			initControlsRevierHinweis();
		else if ( ChartererRevierhinweis != null )
			initControlsChartererRevierhinweis();
	}
	/**
	 * RevierMeldung must be set, because initControlsRevierMeldung dereferences it directly.
	 */
	public void UpdateRevierMeldungDlg() {
		initControlsRevierMeldung();
	}
	/**
	 * Fills the report layout. Corrected drives three things. Below zero, the checkbox is hidden
	 * and the plain report icon is shown. At zero or above, the checkbox is shown (checked only
	 * for 1) with the correction icon. Exactly 0 also colors the abstract red.
	 */
	void initControlsRevierMeldung() {
		RevierAbschnittTbl revierAbschnitt = MyApplication.dbRevierInfo.getRevierAbschnitt(RevierMeldung.idRevierAbschnitt);
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxCorrected);
		if (RevierMeldung.Corrected < 0 ) {
			checkBox.setVisibility(View.GONE);
			iconImageView.setImageResource(R.drawable.icon_reviermeldung);
		} else {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(RevierMeldung.Corrected == 1);
			// The tag carries the report into the listener, so a click uploads for the report
			// shown at the last init, not for whatever the field holds later.
			checkBox.setTag(RevierMeldung);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
					CompoundButton cb = (CompoundButton)v;
					// The checkbox has already toggled when onClick runs, so isChecked is the new
					// state: 1 means corrected, 0 means not.
					int value = cb.isChecked() ? 1 : 0;
					RevierMeldungTbl meldung = (RevierMeldungTbl)cb.getTag();
					if ( meldung == null) return;
					uploadKorrekturMeldung(value, meldung.Id, meldung.idAtlasCategory);
                }
			});
			iconImageView.setImageResource(R.drawable.icon_korrekturmeldung);
		}
		
		// Every report gets the same fixed title; the section name goes into the description line
		// below it.
		textViewTitle.setText(parent.getString(R.string.reviermeldung));
		TextView tv = (TextView)findViewById(R.id.titledescription);
		// Without a matching section, the description keeps its previous text.
		if ( revierAbschnitt != null) {
			tv.setText(revierAbschnitt.Name);
		}
		tv = (TextView)findViewById(R.id.reviermeldung_title);
		tv.setText(RevierMeldung.Title);
		tv = (TextView)findViewById(R.id.date);
		tv.setText(stringhelper.Date2Txt(RevierMeldung.CreationDate));
		ReviermeldungAbstract = (TextView)findViewById(R.id.subtitle);
		ReviermeldungAbstract.setText(RevierMeldung.Abstract);
		if ( RevierMeldung.Corrected == 0 )
			ReviermeldungAbstract.setTextColor(Color.RED);
		else
			ReviermeldungAbstract.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
		tv = (TextView)findViewById(R.id.message);
		// The body is stored as HTML and is rendered with its markup as styled text.
		tv.setText(Html.fromHtml(RevierMeldung.Body));
		// Example: description "Info" and link "x" show "Info:" with the link on the next line.
		// Without a link, the whole link row is hidden.
		if ( !TextUtils.isEmpty(RevierMeldung.Link)) {
			TextView tvlink = (TextView)findViewById(R.id.tvlink);
			tvlink.setText(RevierMeldung.LinkDescription +":\n" +RevierMeldung.Link);
		}else {
			LinearLayout linkContainer = (LinearLayout)findViewById(R.id.linkContainer);
			linkContainer.setVisibility(View.GONE);
		}
		fullscreenfotoButton = (ImageButtonWithColorFilter)findViewById(R.id.fullscreenfoto);
		FotoContainer = (RelativeLayout)findViewById(R.id.fotoContainer);
		FotoImageView = (ImageView)findViewById(R.id.hafenFoto);
		// The listener is rebuilt on each init but reads the task field only at cancel time, so it
		// also stops a download started after it was created.
		oncancel = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if ( downloadRevierhinweisFoto != null && downloadRevierhinweisFoto.getStatus() == Status.RUNNING)
					downloadRevierhinweisFoto.cancel(true);
			}
		};
		downloadFotoButton.setOnClickListener(this);
		fullscreenfotoButton.setOnClickListener(this);
		// Runs last because it needs the photo views looked up just above.
		updateFotoControls();
	}
	/**
	 * Charterer notices have no corrected state, date or subtitle, so those views are hidden and
	 * the description goes into the message view.
	 */
	void initControlsChartererRevierhinweis() {
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxCorrected);
		checkBox.setVisibility(View.GONE);
		ChartererInfoTbl chartererInfoTbl = MyApplication.dbRevierInfo.getChartererInfoForAtlasId(ChartererRevierhinweis.idAtlas);
		// With no charterer record for idAtlas the method returns here, leaving the title, texts
		// and photo area as they were.
		if (chartererInfoTbl == null)
			return;
		textViewTitle.setText(chartererInfoTbl.Name);
		TextView tv = (TextView)findViewById(R.id.titledescription);
		tv.setText(ChartererRevierhinweis.Title);
		tv = (TextView)findViewById(R.id.reviermeldung_title);
		tv.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.date);
		tv.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.subtitle);
		tv.setVisibility(View.GONE);
		
		tv = (TextView)findViewById(R.id.message);
		tv.setText(ChartererRevierhinweis.Description);
		// Web and e-mail addresses in the description become tappable spans, and the text stays
		// selectable for copying.
		Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		tv.setLinksClickable(true);
		tv.setTextIsSelectable(true); 
		LinearLayout linkContainer = (LinearLayout)findViewById(R.id.linkContainer);
		// Charterer notices have no separate link row; any links sit inside the description.
		linkContainer.setVisibility(View.GONE);
		
		fullscreenfotoButton = (ImageButtonWithColorFilter)findViewById(R.id.fullscreenfoto);
		FotoContainer = (RelativeLayout)findViewById(R.id.fotoContainer);
		FotoImageView = (ImageView)findViewById(R.id.hafenFoto);
		oncancel = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if ( downloadChartererRevierhinweisFoto != null && downloadChartererRevierhinweisFoto.getStatus() == Status.RUNNING)
					downloadChartererRevierhinweisFoto.cancel(true);
			}
		};
		downloadFotoButton.setOnClickListener(this);
		fullscreenfotoButton.setOnClickListener(this);
		updateFotoControlsChartererRevierhinweis();
	}
	
	/**
	 * Fills the common rows, then the photo area, then calls a per-type routine that sets the
	 * header title and icon and fills that type's rows. Type values outside 1 to 6 leave the title
	 * and icon unchanged.
	 */
	void initControlsRevierHinweis() {
		TextView tv = (TextView)findViewById(R.id.titledescription);
		tv.setText(RevierHinweis.Name);
		tv = (TextView)findViewById(R.id.tvgewaesser);
		// Example: water name "Kanal" with kilometer "12" shows "Kanal, KM 12"; an empty kilometer
		// shows just the name.
		if ( TextUtils.isEmpty(RevierHinweis.Kilometer))
			tv.setText(RevierHinweis.GewaesserName);
		else
			tv.setText(RevierHinweis.GewaesserName + ", KM "+RevierHinweis.Kilometer);
		if ( !TextUtils.isEmpty(RevierHinweis.Link)) {
			TextView tvlink = (TextView)findViewById(R.id.tvlink);
			tvlink.setText(RevierHinweis.LinkDescription +":\n" +RevierHinweis.Link);
		}else {
			LinearLayout linkContainer = (LinearLayout)findViewById(R.id.linkContainer);
			linkContainer.setVisibility(View.GONE);
		}
		TextView sonstigesTextView = (TextView)findViewById(R.id.sonstiges);
		// Sonstiges must not be null. An empty value hides the view instead of showing a bare
		// label.
		if ( RevierHinweis.Sonstiges.length() > 0) {
			sonstigesTextView.setText(parent.getString(R.string.dlg_revierhinweis_sonstiges)+":\n"+ RevierHinweis.Sonstiges);
		}else {
			sonstigesTextView.setVisibility(View.GONE);
		}
		fullscreenfotoButton = (ImageButtonWithColorFilter)findViewById(R.id.fullscreenfoto);
		FotoContainer = (RelativeLayout)findViewById(R.id.fotoContainer);
		FotoImageView = (ImageView)findViewById(R.id.hafenFoto);
		oncancel = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if ( downloadRevierhinweisFoto != null && downloadRevierhinweisFoto.getStatus() == Status.RUNNING)
					downloadRevierhinweisFoto.cancel(true);
			}
		};
		downloadFotoButton.setOnClickListener(this);
		fullscreenfotoButton.setOnClickListener(this);
		// The photo area is refreshed before the type routine, which touches only the header and
		// the type-specific rows.
		updateFotoControls();
		switch(RevierHinweis.Type) {
		case 6:
			initRevierhinweisLokal();
			break;
		case 5:
			initWasserSchutzPolizei();
			break;
		case 1:
			initLiegemoeglichkeit();
			break;
		case 2:
			initBootstankstelle();
			break;
		case 3:
			initSchleuse();
			break;
		case 4:
			initKlappbruecke();
			break;
		}

	}
	/**
	 * Every row follows the same rule: a non-empty value fills its text view, and an empty one
	 * hides the whole container row with its label. The values must not be null, because length()
	 * is called on them.
	 */
	void initWasserSchutzPolizei() {
		textViewTitle.setText(parent.getString(R.string.wasserschutzpolizei));
		iconImageView.setImageResource(R.drawable.icon_wasserschutzpolizei);
		TextView tv;
		
		if ( RevierHinweis.Telefon.length() > 0) {
			tv = (TextView)findViewById(R.id.tvtelefon);
			tv.setText(RevierHinweis.Telefon);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.telefonContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Fills the fuel, hours and both phone rows, hiding each one that is empty.
	 */
	void initBootstankstelle() {
		textViewTitle.setText(parent.getString(R.string.bootstankstelle));
		iconImageView.setImageResource(R.drawable.icon_bootstankstelle);
		TextView tv;
		if ( RevierHinweis.Kraftstoffe.length() > 0) {
			tv = (TextView)findViewById(R.id.tvkraftstoff);
			tv.setText(RevierHinweis.Kraftstoffe);
		}else {
			LinearLayout linkContainer = (LinearLayout)findViewById(R.id.KraftStoffContainer);
			linkContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Oeffnungszeiten.length() > 0) {
			tv = (TextView)findViewById(R.id.tvbetriebszeiten);
			tv.setText(RevierHinweis.Oeffnungszeiten);
		}else {
			LinearLayout linkContainer = (LinearLayout)findViewById(R.id.BetriebszeitenContainer);
			linkContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Telefon.length() > 0) {
			tv = (TextView)findViewById(R.id.tvtelefon);
			tv.setText(RevierHinweis.Telefon);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.telefonContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.TelefonMobil.length() > 0) {
			tv = (TextView)findViewById(R.id.tvmobiltelefon);
			tv.setText(RevierHinweis.TelefonMobil);
		}else {
			LinearLayout URLContainer = (LinearLayout)findViewById(R.id.mobiltelefonContainer);
			URLContainer.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Fills the clear height, hours, phone and radio channel rows, hiding each one that is empty.
	 */
	void initKlappbruecke() {
		textViewTitle.setText(parent.getString(R.string.klappbruecke));
		iconImageView.setImageResource(R.drawable.icon_klappbruecke);
		TextView tv;
		if ( RevierHinweis.LichteHoehe.length() > 0) {
			tv = (TextView)findViewById(R.id.tvlichtehoehe);
			tv.setText(RevierHinweis.LichteHoehe);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.LichteHoeheContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Oeffnungszeiten.length() > 0) {
			tv = (TextView)findViewById(R.id.tvbetriebszeiten);
			tv.setText(RevierHinweis.Oeffnungszeiten);
		}else {
			LinearLayout linkContainer = (LinearLayout)findViewById(R.id.BetriebszeitenContainer);
			linkContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Telefon.length() > 0) {
			tv = (TextView)findViewById(R.id.tvtelefon);
			tv.setText(RevierHinweis.Telefon);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.telefonContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.TelefonMobil.length() > 0) {
			tv = (TextView)findViewById(R.id.tvmobiltelefon);
			tv.setText(RevierHinweis.TelefonMobil);
		}else {
			LinearLayout URLContainer = (LinearLayout)findViewById(R.id.mobiltelefonContainer);
			URLContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Ukw.length() > 0) {
			tv = (TextView)findViewById(R.id.tvukw);
			tv.setText(RevierHinweis.Ukw);
		}else {
			LinearLayout URLContainer = (LinearLayout)findViewById(R.id.UKWContainer);
			URLContainer.setVisibility(View.GONE);
		}
	}
	/**
	 * The height, depth and speed limits are shown when their text is non-empty. The prohibition
	 * and hazard rows use a numeric flag instead and appear, with their text, only when the flag
	 * is above zero.
	 */
	void initRevierhinweisLokal() {
		textViewTitle.setText(parent.getString(R.string.revierhinweisLokal));
		iconImageView.setImageResource(R.drawable.icon_revierhinweis_lokal);
		TextView tv;
		tv = (TextView)findViewById(R.id.tvtiefe);
		if ( RevierHinweis.TiefenBeschraenkung.length() > 0) {
			tv = (TextView)findViewById(R.id.tvtiefe);
			tv.setText(RevierHinweis.TiefenBeschraenkung);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.tiefeContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.HoehenBeschraenkung.length() > 0) {
			tv = (TextView)findViewById(R.id.tvhoehenbeschraenkung);
			tv.setText(RevierHinweis.HoehenBeschraenkung);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.HoehenbeschraenkungContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.GeschwindigkeitsBeschraenkung.length() > 0) {
			tv = (TextView)findViewById(R.id.tvgeschwindigkeit);
			tv.setText(RevierHinweis.GeschwindigkeitsBeschraenkung);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.geschwindigkeitContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		// Example: MotorVerbot 1 shows MotorVerbotText, while 0 or a negative value hides the row
		// whatever the text holds.
		if ( RevierHinweis.MotorVerbot > 0) {
			tv = (TextView)findViewById(R.id.tvmotorverbot);
			tv.setText(RevierHinweis.MotorVerbotText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.motorverbotContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.SegelVerbot > 0) {
			tv = (TextView)findViewById(R.id.tvsegelverbot);
			tv.setText(RevierHinweis.SegelverbotText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.segelverbotContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.NachtfahrVerbot > 0) {
			tv = (TextView)findViewById(R.id.tvnachtfahrverbot);
			tv.setText(RevierHinweis.NachtfahrVerbotText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.nachtfahrverbotContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Liegeverbot > 0) {
			tv = (TextView)findViewById(R.id.tvliegeverbot);
			tv.setText(RevierHinweis.LiegeverbotText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.liegeverbotContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.BegegnungsVerbot > 0) {
			tv = (TextView)findViewById(R.id.tvbegegnungsverbot);
			tv.setText(RevierHinweis.BegegnungsVerbotText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.begegnungsverbotContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Naturschutz > 0) {
			tv = (TextView)findViewById(R.id.tvnaturschutz);
			tv.setText(RevierHinweis.NaturschutzText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.naturschutzContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Stroemung > 0) {
			tv = (TextView)findViewById(R.id.tvstroemung);
			tv.setText(RevierHinweis.StroemungText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.stroemungContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Gezeiten > 0) {
			tv = (TextView)findViewById(R.id.tvgezeiten);
			tv.setText(RevierHinweis.GezeitenText);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.gezeitenContainer);
			telefonContainer.setVisibility(View.GONE);
		}
	}
	/**
	 * Fills the chamber size, hours, phone and radio channel rows, hiding each one that is empty.
	 */
	void initSchleuse() {
		textViewTitle.setText(parent.getString(R.string.schleuse));
		iconImageView.setImageResource(R.drawable.icon_schleuse);
		TextView tv;
		if ( RevierHinweis.SchleusenKammer.length() > 0) {
			tv = (TextView)findViewById(R.id.tvschleusenabmessungen);
			tv.setText(RevierHinweis.SchleusenKammer);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.SchleusenabmessungenContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Oeffnungszeiten.length() > 0) {
			tv = (TextView)findViewById(R.id.tvbetriebszeiten);
			tv.setText(RevierHinweis.Oeffnungszeiten);
		}else {
			LinearLayout linkContainer = (LinearLayout)findViewById(R.id.BetriebszeitenContainer);
			linkContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Telefon.length() > 0) {
			tv = (TextView)findViewById(R.id.tvtelefon);
			tv.setText(RevierHinweis.Telefon);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.telefonContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.TelefonMobil.length() > 0) {
			tv = (TextView)findViewById(R.id.tvmobiltelefon);
			tv.setText(RevierHinweis.TelefonMobil);
		}else {
			LinearLayout URLContainer = (LinearLayout)findViewById(R.id.mobiltelefonContainer);
			URLContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Ukw.length() > 0) {
			tv = (TextView)findViewById(R.id.tvukw);
			tv.setText(RevierHinweis.Ukw);
		}else {
			LinearLayout URLContainer = (LinearLayout)findViewById(R.id.UKWContainer);
			URLContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The charterer image is a plain file path rather than an image database entry, so its
	 * presence is checked with File.exists. No path hides both the button and the photo. An
	 * existing file is decoded and shown. A missing file shows a download button without a size.
	 */
	void updateFotoControlsChartererRevierhinweis() {
		// Hidden first, so that a finished download, which calls back here, stops showing
		// progress.
		downloadProgressBar.setVisibility(View.GONE);
		if ( ChartererRevierhinweis == null)
			return;
		if ( TextUtils.isEmpty(ChartererRevierhinweis.ImageFileName)) {
			downloadFotoButton.setVisibility(View.GONE);
			FotoContainer.setVisibility(View.GONE);
		}else {
			File file = new File(ChartererRevierhinweis.ImageFileName);
			if ( file.exists()) {
				downloadFotoButton.setVisibility(View.GONE);
				FotoContainer.setVisibility(View.VISIBLE);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Default options decode the image at full resolution.
				Bitmap bitmap = BitmapFactory.decodeFile(ChartererRevierhinweis.ImageFileName, options);
				FotoImageView.setImageBitmap(bitmap);
				FotoImageView.setAdjustViewBounds(true);
			}
			else {
				FotoContainer.setVisibility(View.GONE);
				downloadFotoButton.setVisibility(View.VISIBLE);
				downloadFotoButton.setVisibility(View.VISIBLE);
				downloadFotoButton.setText(parent.getString(R.string.dlg_downloadfoto));
			}
		}		
	}

	/**
	 * Takes the image name, id, type and size from the notice if it is set, otherwise from the
	 * report. The stored image is then looked up in the image database by id and type.
	 */
	void updateFotoControls() {
		downloadProgressBar.setVisibility(View.GONE);
		if ( RevierHinweis == null && RevierMeldung == null)
			return;
		String imageFileName = "";
		if ( RevierHinweis != null ) imageFileName = RevierHinweis.ImageFileName;
		else if ( RevierMeldung != null ) imageFileName = RevierMeldung.ImageFileName;
		
		// No image name means the record has no photo, so both the button and the photo are
		// hidden.
		if ( TextUtils.isEmpty(imageFileName)) {
			downloadFotoButton.setVisibility(View.GONE);
			FotoContainer.setVisibility(View.GONE);
		}else {
			int idType = 0;
			int type = 0;
			int imageSize = 0;
			if ( RevierHinweis != null ) {
				idType = RevierHinweis.Id;
				type = RevierHinweis.Type;
				imageSize = RevierHinweis.ImageSize;
			} else if ( RevierMeldung != null ) {
				idType = RevierMeldung.Id;
				type = RevierMeldung.Type();
				imageSize = RevierMeldung.ImageSize;
			}
			
						
			ImageTbl imageTbl = MyApplication.dbRevierInfoImage.getImageTbl (idType, type);
			// A stored file exists, so it is shown either way. When its name differs from the
			// record's image name (case ignored), the download button is offered as well.
			if ( MyApplication.dbRevierInfoImage.imageTblHasFile(imageTbl)  ) {
				if (imageFileName.equalsIgnoreCase(imageTbl.FileName)) {
					downloadFotoButton.setVisibility(View.GONE);
				}
				else {
					downloadFotoButton.setVisibility(View.VISIBLE);
					// Size label rules: above 1 MB the size is rounded to whole megabytes, e.g.
					// 3145728 bytes gives 3.0 and shows "(3MB)". Up to 1 MB it shows one decimal,
					// e.g. 524288 bytes gives "(0.5MB)" and exactly 1048576 gives "(1.0MB)".
					// Anything under 0.1 MB is raised to "(0.1MB)", and zero shows the label
					// alone. String.format uses the default locale, so the decimal separator may
					// be a comma.
					float sizeInMB = imageSize/1024f/1024f;
					downloadFotoButton.setVisibility(View.VISIBLE);
					if ( sizeInMB > 1 ) downloadFotoButton.setText(parent.getString(R.string.dlg_downloadfoto)+ " (" +String.format("%.0f",sizeInMB)+"MB)");
					else if ( sizeInMB > 0 ) downloadFotoButton.setText(parent.getString(R.string.dlg_downloadfoto)  +" ("+ String.format(sizeInMB < 0.1 ? "%.1f":"%.1f",sizeInMB < 0.1 ? 0.1f : sizeInMB)+"MB)");
					else downloadFotoButton.setText(parent.getString(R.string.dlg_downloadfoto));
					
				}
				FotoContainer.setVisibility(View.VISIBLE);
				
				
				// The image is loaded by the stored file name, not the record's name, so the
				// stored image stays visible while a differing one is offered for download.
				Bitmap bitmap = MyApplication.dbRevierInfoImage.getImageTblBitmap(imageTbl.FileName);
				FotoImageView.setImageBitmap(bitmap);
				FotoImageView.setAdjustViewBounds(true);
			}
			else {
				// Nothing is stored yet, so the photo is hidden and only the download button is
				// offered, with the same size label rules as above.
				FotoContainer.setVisibility(View.GONE);
				downloadFotoButton.setVisibility(View.VISIBLE);
				float sizeInMB = imageSize/1024f/1024f;
				downloadFotoButton.setVisibility(View.VISIBLE);
				if ( sizeInMB > 1 ) downloadFotoButton.setText(parent.getString(R.string.dlg_downloadfoto)+ " (" +String.format("%.0f",sizeInMB)+"MB)");
				else if ( sizeInMB > 0 ) downloadFotoButton.setText(parent.getString(R.string.dlg_downloadfoto)  +" ("+ String.format(sizeInMB < 0.1 ? "%.1f":"%.1f",sizeInMB < 0.1 ? 0.1f : sizeInMB)+"MB)");
				else downloadFotoButton.setText(parent.getString(R.string.dlg_downloadfoto));
			}

		}		
	}

	/**
	 * The nine service icons exist in two arrangements: a single row, and a pair of rows whose
	 * views carry the 2 suffix. Both sets are filled, and checkServiceRow2Needed decides which
	 * containers are visible.
	 */
	void initLiegemoeglichkeit() {
		textViewTitle.setText(parent.getString(R.string.liegemoeglichkeit));
		iconImageView.setImageResource(R.drawable.icon_liegemoeglichkeit);
		TextView tv;
		boolean useServiceRow2 = checkServiceRow2Needed(); 
		LinearLayout servicecontainer   = (LinearLayout)findViewById(R.id.serviceContainer);
		LinearLayout servicecontainer2  = (LinearLayout)findViewById(R.id.serviceContainer2);
		LinearLayout servicecontainer3  = (LinearLayout)findViewById(R.id.serviceContainer3);
		if ( useServiceRow2 ) {
			servicecontainer2.setVisibility(View.VISIBLE);
			servicecontainer3.setVisibility(View.VISIBLE);
			servicecontainer.setVisibility(View.GONE);
		} else {
			servicecontainer2.setVisibility(View.GONE);
			servicecontainer3.setVisibility(View.GONE);
			servicecontainer.setVisibility(View.VISIBLE);
		}
		// Tiefgang must not be null; an empty value hides the draught row.
		if ( RevierHinweis.Tiefgang.length() > 0) {
			tv = (TextView)findViewById(R.id.tvmaxtiefgang);
			tv.setText(RevierHinweis.Tiefgang);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.maxtiefgangContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		ImageView iv;
		// Each service state is applied to both the single-row icon and its twin, so either
		// arrangement is ready without refilling.
		iv = (ImageView)findViewById(R.id.icontoilette);
		setServiceIconState(RevierHinweis.Toilette,iv);
		iv = (ImageView)findViewById(R.id.icontoilette2);
		setServiceIconState(RevierHinweis.Toilette,iv);
		iv = (ImageView)findViewById(R.id.icondusche);
		setServiceIconState(RevierHinweis.Dusche,iv);
		iv = (ImageView)findViewById(R.id.icondusche2);
		setServiceIconState(RevierHinweis.Dusche,iv);
		iv = (ImageView)findViewById(R.id.icontrinkwasser);
		setServiceIconState(RevierHinweis.Trinkwasser,iv);
		iv = (ImageView)findViewById(R.id.icontrinkwasser2);
		setServiceIconState(RevierHinweis.Trinkwasser,iv);
		iv = (ImageView)findViewById(R.id.iconstromanschluss);
		setServiceIconState(RevierHinweis.Stromanschluss,iv);
		iv = (ImageView)findViewById(R.id.iconstromanschluss2);
		setServiceIconState(RevierHinweis.Stromanschluss,iv);
		iv = (ImageView)findViewById(R.id.iconfaekalien);
		setServiceIconState(RevierHinweis.Faekalien,iv);
		iv = (ImageView)findViewById(R.id.iconfaekalien2);
		setServiceIconState(RevierHinweis.Faekalien,iv);
		iv = (ImageView)findViewById(R.id.iconslipbahn);
		setServiceIconState(RevierHinweis.SlipBahn,iv);
		iv = (ImageView)findViewById(R.id.iconslipbahn2);
		setServiceIconState(RevierHinweis.SlipBahn,iv);
		iv = (ImageView)findViewById(R.id.iconkran);
		setServiceIconState(RevierHinweis.Kran,iv);
		iv = (ImageView)findViewById(R.id.iconkran2);
		setServiceIconState(RevierHinweis.Kran,iv);
		iv = (ImageView)findViewById(R.id.iconreparatur);
		setServiceIconState(RevierHinweis.Reparatur,iv);
		iv = (ImageView)findViewById(R.id.iconreparatur2);
		setServiceIconState(RevierHinweis.Reparatur,iv);
		iv = (ImageView)findViewById(R.id.iconwlan);
		setServiceIconState(RevierHinweis.Wlan,iv);
		iv = (ImageView)findViewById(R.id.iconwlan2);
		setServiceIconState(RevierHinweis.Wlan,iv);
		if ( RevierHinweis.Telefon.length() > 0) {
			tv = (TextView)findViewById(R.id.tvtelefon);
			tv.setText(RevierHinweis.Telefon);
		}else {
			LinearLayout telefonContainer = (LinearLayout)findViewById(R.id.telefonContainer);
			telefonContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.TelefonMobil.length() > 0) {
			tv = (TextView)findViewById(R.id.tvmobiltelefon);
			tv.setText(RevierHinweis.TelefonMobil);
		}else {
			LinearLayout urlContainer = (LinearLayout)findViewById(R.id.mobiltelefonContainer);
			urlContainer.setVisibility(View.GONE);
		}
		if ( RevierHinweis.Url.length() > 0) {
			tv = (TextView)findViewById(R.id.tvurl);
			tv.setText(RevierHinweis.Url);
		}else {
			LinearLayout urlContainer = (LinearLayout)findViewById(R.id.urlContainer);
			urlContainer.setVisibility(View.GONE);
		}
		
	}
	// state 2 = not listed (hidden), 0 = not available (faded)
	void setServiceIconState(int state, ImageView imageView) {
		// Hidden icons skip resizing. Any state other than 0 and 2 leaves the icon fully opaque.
		if ( state == 2) {
			imageView.setVisibility(View.GONE);
			return;
		}
		// Resizing happens before fading; only older platforms are actually resized, see
		// resizeImageView.
		resizeImageView(imageView);
		if ( state == 0) 
			Utility.setAlpha(imageView, 0.2f);
	}
	// Two icon rows are needed when the visible icons don't fit into the screen width
	boolean checkServiceRow2Needed() {
		// Starts from all nine services and subtracts each one with state 2, since hidden icons
		// take no space.
		int count =  9;
		if ( RevierHinweis.Toilette == 2) count--;
		if ( RevierHinweis.Dusche == 2) count--;
		if ( RevierHinweis.Trinkwasser == 2) count--;
		if ( RevierHinweis.Stromanschluss == 2) count--;
		if ( RevierHinweis.Faekalien == 2) count--;
		if ( RevierHinweis.SlipBahn == 2) count--;
		if ( RevierHinweis.Kran == 2) count--;
		if ( RevierHinweis.Reparatur == 2) count--;
		if ( RevierHinweis.Wlan == 2) count--;
		
		int minPixelSize = 45;
		Point p = ImageHelper.getScreenDimensions(parent);
		// Example: a screen 360 dp wide with all 9 icons gives 360 / 9 = 40, below 45, so two rows
		// are used. With 8 icons it gives 45, which is not below, so one row. The integer division
		// truncates.
		int dpWidth = (int) Utility.convertPixelsToDp(p.x, parent);
		
		// Five or fewer visible icons always use one row, whatever the width.
		if ( count < 6) return false;
		
		return dpWidth / count < minPixelSize;
	}
	
	/**
	 * Downloads the charterer image from ImageDownloadPath, cancelling a download still running.
	 * The task gets 0 as its expected size.
	 */
	void downloadFotoChartererRevierhinweis() {
		String downloadUrl = ChartererRevierhinweis.ImageDownloadPath;
		if ( downloadChartererRevierhinweisFoto != null && downloadChartererRevierhinweisFoto.getStatus() == Status.RUNNING)
			downloadChartererRevierhinweisFoto.cancel(true);
		
		downloadChartererRevierhinweisFoto = new DownloadChartererRevierImagesTask(parent, 0L);
	    downloadChartererRevierhinweisFoto.setDownloadProgress(new OnFinishProgressListener() {
			@Override
			public void finish(Object result) {
				try {
					updateFotoControlsChartererRevierhinweis();
				} catch (Exception ex) {
				}
			}
			@Override
            public void progress(int prog, int maxPros, long totalbytes) {
			}
		});
		
		downloadChartererRevierhinweisFoto.execute(new String[]{downloadUrl});
		// The progress bar replaces the button until the finish callback refreshes the photo area.
		downloadProgressBar.setVisibility(View.VISIBLE);
		downloadFotoButton.setVisibility(View.GONE);
	}
	/**
	 * ImageFileName serves here as the download argument, and in updateFotoControls as the
	 * comparison key. The notice is used when set, otherwise the report; with neither, no task
	 * starts.
	 */
	void downloadFoto() {
		String downloadUrl = "";
		int size = 0;
		if ( RevierHinweis != null ) {
			downloadUrl = RevierHinweis.ImageFileName;
			size = RevierHinweis.ImageSize;
		} else if ( RevierMeldung != null) {
			downloadUrl = RevierMeldung.ImageFileName;
			size = RevierMeldung.ImageSize;
		} else
			return;
		
		if ( downloadRevierhinweisFoto != null && downloadRevierhinweisFoto.getStatus() == Status.RUNNING)
			downloadRevierhinweisFoto.cancel(true);
		
		// The known byte size is passed to the task, unlike the charterer download, which passes
		// 0.
		downloadRevierhinweisFoto = new DownloadRevierImagesTask(parent, size);
	    downloadRevierhinweisFoto.setDownloadProgress(new OnFinishProgressListener() {
			@Override
			public void finish(Object result) {
				// Refreshing here hides the progress bar and swaps the button for the stored photo
				// once the image database has a matching file.
				try {
					updateFotoControls();
				} catch (Exception ex) {
				}
			}
			@Override
            public void progress(int prog, int maxPros, long totalbytes) {
			}
		});
		
		downloadRevierhinweisFoto.execute(new String[]{downloadUrl});
		downloadProgressBar.setVisibility(View.VISIBLE);
		downloadFotoButton.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the image in a separate activity, but only when a local image is available. Database
	 * images are passed by stored file name under "imagefilename", and the charterer file by full
	 * path under "imagepath"; both carry a caption under "name".
	 */
	void enlargeFoto() {
		Intent intent = new Intent(parent, FotoActivity.class);
		boolean shiwFullScreen = false;
		if ( RevierHinweis != null) {
			ImageTbl imageTbl = MyApplication.dbRevierInfoImage.getImageTbl(RevierHinweis.Id, RevierHinweis.Type);
			if ( imageTbl != null && !TextUtils.isEmpty(imageTbl.FileName)) {
				intent.putExtra("imagefilename", imageTbl.FileName);
				intent.putExtra("name", RevierHinweis.Name);
				shiwFullScreen = true;
			}
		}else if ( RevierMeldung != null) {
			ImageTbl imageTbl = MyApplication.dbRevierInfoImage.getImageTbl(RevierMeldung.Id, RevierMeldung.Type());
			if ( imageTbl != null && !TextUtils.isEmpty(imageTbl.FileName)) {
				intent.putExtra("imagefilename", imageTbl.FileName);
				intent.putExtra("name", RevierMeldung.Title);
				shiwFullScreen = true;
			}
		} else if ( ChartererRevierhinweis != null) {
			if ( !TextUtils.isEmpty(ChartererRevierhinweis.ImageFileName)) {
				File file = new File(ChartererRevierhinweis.ImageFileName);
				if ( file.exists()) {
					intent.putExtra("imagepath", ChartererRevierhinweis.ImageFileName);
					intent.putExtra("name", ChartererRevierhinweis.Title);
					shiwFullScreen = true;
				}
			}
		}
		if ( shiwFullScreen ) parent.startActivity(intent); 
	}
	
	void resizeImageView(ImageView imageView) {
		// Only below Honeycomb are the icons forced to a 28 dp square, converted to pixels for the
		// current density. Newer platforms keep the size set in the layout.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			 imageView.getLayoutParams().height = (int) Utility.convertDpToPixel(28, parent);
			 imageView.getLayoutParams().width = (int) Utility.convertDpToPixel(28, parent);
		}
	}
	@Override
    public void onClick(View v) {
		// The checks are separate ifs, but a view matches at most one button, so each click runs
		// only one action.
		if ( v == closeButton) {
			this.dismiss();
					
		}
		// A set charterer notice decides which download runs; otherwise downloadFoto picks the
		// notice or the report itself.
		if ( downloadFotoButton != null && v == downloadFotoButton) {
			if ( ChartererRevierhinweis != null )
				downloadFotoChartererRevierhinweis();
			else 
				downloadFoto();
		}
		if ( fullscreenfotoButton != null && v == fullscreenfotoButton) {
			enlargeFoto();
		}
	}
	
	/**
	 * Cancels a still-running upload before starting a new one, so only the latest checkbox state
	 * is sent.
	 */
	void uploadKorrekturMeldung(int corrected, int revierMeldungId, int idAtlasCategory) {
		if ( uploadKorrekturmeldungTask != null && uploadKorrekturmeldungTask.getStatus() == AsyncTask.Status.RUNNING)
			uploadKorrekturmeldungTask.cancel(true);
		uploadKorrekturmeldungTask = new UploadRevierMeldungKorrekturTask(_parent,null, true);
		uploadKorrekturmeldungTask.setDownloadReady(new OnFinishListener_ObjectParam() {
			@Override
			public void finish(Object ob) {
				// Reloads the report from the database by its Id. It then rebuilds and redraws the
				// map overlays and recolors the abstract from the reloaded Corrected value.
				RevierMeldung = MyApplication.dbRevierInfo.GetRevierMeldung(RevierMeldung.Id);
				_parent.extMapView.initOverlays(true);
		    	_parent.extMapView.invalidate();
		    	if ( RevierMeldung.Corrected == 0 )
		    		ReviermeldungAbstract.setTextColor(Color.RED);
				else
					ReviermeldungAbstract.setTextColor(_parent.getResources().getColor(R.color.kw_textcolor));
			}
		});
		// The task receives the parameters in this order: corrected flag, report id, atlas
		// category.
		Integer param[] = new Integer[3];
		param[0] = corrected;
		param[1] = revierMeldungId;
		param[2] = idAtlasCategory;
		uploadKorrekturmeldungTask.execute(param);
	}

	/**
	 * Maps a notice type to its layout. Any value other than 1 to 6 falls to default, which shares
	 * the type 5 layout.
	 */
	public static int getRevierHinweisLayout(int type) {
		switch(type) {
		default:
		case 5:
			return R.layout.dlg_wasserschutzpolizei;
		case 6:
			return R.layout.dlg_revierhinweis_lokal;
		case 1:
			return R.layout.dlg_liegemoeglichkeit;
		case 2:
			return R.layout.dlg_bootstankstelle;
		case 3:
			return R.layout.dlg_schleuse;
		case 4:
			return R.layout.dlg_klappbruecke;
		}
    }
	
}
