/*
 * A modal dialog that manages one atlas: installing it, removing it, fetching its pending patches
 * and photos, and showing its service status and product key. Clicks reach onClick. A download
 * first runs GetAtlasTask through getAtlas, and only on an accepted return code does downloadAtlas
 * start the map task. The map task's finish callback reloads the pending patches and redraws the
 * controls through initControls(false). Photos go through their own DownloadRevierImagesTask. The
 * success and delete flags set along the way are read in onStop, which updates the passed menu
 * entry and the main map after the dialog closes.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.MapFileNameProvider;
import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.activities.MainActivity;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.interfaces.OnFinishProgressListener;
import de.zalrera.kartenwerft.server_api.DownloadKartenwerftMapFtpTaskSQLite;
import de.zalrera.kartenwerft.server_api.DownloadRevierImagesTask;
import de.zalrera.kartenwerft.server_api.GetAtlasTask;
import de.zalrera.kartenwerft.utils.ActivityUtil;
import de.zalrera.kartenwerft.utils.NetworkHelper;
import de.zalrera.kartenwerft.utils.PowerConnectionReceiver;
import de.zalrera.kartenwerft.utils.Utility;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One dialog instance serves one atlas id. It is its own click listener, so every button
 * registered in the constructor is dispatched through the single onClick method below.
 */
public class DownloadAtlasDlg extends Dialog implements View.OnClickListener {
    /**
     * Callback set through setDialogResult. onStop invokes it with an empty string each time the
     * dialog stops.
     */
    OnFinishListener_StringParam dialogResult;
    DownloadKartenwerftMapFtpTaskSQLite downloadKartenwerftMapTask;
    DownloadRevierImagesTask downloadFotosTask;
    GetAtlasTask downloadAtlasTask;
    AtlasTbl atlas;
    /**
     * These three flags start false in the constructor. They are set by the download, photo and
     * uninstall callbacks, and onStop only reads them to decide whether the menu entry and the
     * main map must be refreshed.
     */
    boolean AtlasDownloadSuccessfully;
    boolean FotoDownloadSuccessfully;
    boolean AtlasDeleted;
    MainActivity parent;
    /**
     * Combined byte size of the photos not yet downloaded. initControls computes it and
     * downloadFotos passes it to DownloadRevierImagesTask, so it only has a value after
     * initControls has seen photos available.
     */
    long totalFotoSize = 0;
    /**
     * Patches the database reports as not downloaded for this atlas. The list is reloaded in the
     * constructor, after GetAtlasTask succeeds and after the map download finishes. It drives the
     * patch size sum, the patch error messages and the success checks in downloadAtlas.
     */
    List<AtlasPatchTbl> patchesAvailable = new ArrayList<>();

    /**
     * Receiver created and registered in onStart and unregistered in onStop, so the two calls must
     * stay paired on the parent activity.
     */
    PowerConnectionReceiver batteryListener;

    Button downloadButton;
    Button extendServiceButton;
    Button installPatchButton;
    Button installFotosButton;
    Button activateNewProductKeyButton;
    Button shopButton;
    ImageButton closeButton;

    EditText editTextKey1;
    EditText editTextKey2;
    EditText editTextKey3;
    EditText editTextKey4;
    TextView keyText;

    TextView messageTextView = null;
    ProgressBar progressDownloading;

    /**
     * These four views are final, so the constructor must assign each of them exactly once. They
     * form the service status block that initControls shows only for installed atlases.
     */
    final ImageView revierserviceImg;
    final TextView revierServiceText;
    final TextView revierServiceDate;
    final RelativeLayout revierService;
    
    View menuItem;
    /**
     * Set to true when initControls finds no usable product key. It is public so the code that
     * built the dialog can read it after construction.
     */
    public boolean initFailed = false;

    //----------------------------------------------------------------------------------------------
    // Konstruktor
    //----------------------------------------------------------------------------------------------
    public DownloadAtlasDlg(Context context, int atlasId, TextView menuItem) {
        super(context);
        this.menuItem = menuItem;
        // The no-title feature has to be requested before setContentView below, because Android
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dimming is cleared here, while the keep-screen-on flag added further down is removed
        // again in onStop.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // hole Atlas Datensatz
        atlas = MyApplication.dbRevierInfo.getAtlasById(atlasId);

        // hole n√∂tige patches (normalerweise soll es nur die Anzahl an patches geben, die nicht installiert sind
        patchesAvailable = MyApplication.dbRevierInfo.getAtlasPatchArrayNotDownloaded(atlasId);

        // Bildschirm bleibt eingeschaltet solange dieser Dialog angezeigt wird
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initialisiere Form
        setContentView(R.layout.dlg_downloadatlas);
        // The animation style and background are applied after setContentView, on the window
        // attributes of the now-inflated dialog.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getWindow().setBackgroundDrawableResource(R.drawable.shape_dialogbg);
        // With outside touches ignored, the dialog closes only through onClose, activateNewKey,
        // extendServiceDlg or the uninstall confirmation, each of which calls dismiss.
        setCanceledOnTouchOutside(false);

        // The title view is null-checked, while the other views below are used directly and must
        // exist in dlg_downloadatlas.
        TextView tvkarteTitel = (TextView) findViewById(R.id.atlasname);
        if (tvkarteTitel != null)
            tvkarteTitel.setText(atlas.Name);

        progressDownloading = (ProgressBar) findViewById(R.id.progressbar_dwonload);
        messageTextView = (TextView) findViewById(R.id.tvmessage);
        // Up to ten lines leave room for long error texts, such as the prefixed patch error from
        // getPatchErrorMessage.
        messageTextView.setMaxLines(10);

        // The context must be a MainActivity, or this cast throws. Many later steps call
        // MainActivity members such as updateBanner, initializeMapView and extendServiceDialog.
        parent = (MainActivity) context;
        AtlasDownloadSuccessfully = false;
        FotoDownloadSuccessfully = false;
        AtlasDeleted = false;

        // This listener cancels a running map or photo task. getAtlas later replaces the field
        // with a listener that cancels the atlas task instead.
        oncancel = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadKartenwerftMapTask != null && downloadKartenwerftMapTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadKartenwerftMapTask.cancel(true);
                if (downloadFotosTask != null && downloadFotosTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadFotosTask.cancel(true);
            }
        };

        // Each button gets this dialog as its listener, and onClick tells them apart by comparing
        // the clicked view with these fields.
        downloadButton =  (Button) findViewById(R.id.download);
        downloadButton.setOnClickListener(this);

        extendServiceButton = (Button) findViewById(R.id.extendService);
        extendServiceButton.setOnClickListener(this);

        installPatchButton = (Button) findViewById(R.id.installPatches);
        installPatchButton.setOnClickListener(this);

        installFotosButton = (Button) findViewById(R.id.installFotos);
        installFotosButton.setOnClickListener(this);

        activateNewProductKeyButton = (Button) findViewById(R.id.activateNewProductKey);
        activateNewProductKeyButton.setOnClickListener(this);
        
        shopButton = (Button) findViewById(R.id.shopbutton);
        shopButton.setOnClickListener(this);

        closeButton = (ImageButton) findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        
        editTextKey1 = (EditText) findViewById(R.id.key1);
        editTextKey2 = (EditText) findViewById(R.id.key2);
        editTextKey3 = (EditText) findViewById(R.id.key3);
        editTextKey4 = (EditText) findViewById(R.id.key4);
        keyText = (TextView) findViewById(R.id.keytext);

        revierService = (RelativeLayout) findViewById(R.id.revierservice);
        revierserviceImg = (ImageView) findViewById(R.id.revierservice_img);
        revierServiceText = (TextView) findViewById(R.id.tvrevierservice_msg);
        revierServiceDate = (TextView) findViewById(R.id.tvrevierservice_date);

        // hole die Atlaspatches direkt frisch von der Datenbank
        MyApplication.dbRevierInfo.getAtlasPatchArray(atlasId, "");

        // initControls runs last because it touches every view looked up above, and because it may
        // set initFailed when the product key is missing.
        initControls(true);
    }

    //----------------------------------------------------------------------------------------------
    // Mensage Textview ein ausblenden
    //----------------------------------------------------------------------------------------------
    void hideMessageText() {
        // An empty message is the hide signal in showMessageText: both the text and the progress
        // bar become GONE.
        showMessageText("", false, false, false, 0);
    }

    //----------------------------------------------------------------------------------------------
    // Zeige Message im Messagetextview
    //----------------------------------------------------------------------------------------------
    void showMessageText(String Message, boolean Error) {
        showMessageText(Message, Error, false, false, 0);
    }

    /**
     * The progress bar is shown when either showProgress or prozent is true. With prozent it is
     * determinate and takes progress as its value; with showProgress alone it spins
     * indeterminately. For example, (msg, false, true, true, 40) shows msg in the normal text
     * color and a bar at 40.
     */
    void showMessageText(String Message, boolean Error, boolean showProgress, boolean prozent, int progress) {
        // An empty Message ignores all other arguments, so this overload cannot show a bar without
        // text.
        if (Message.length() == 0) {
            messageTextView.setVisibility(View.GONE);
            progressDownloading.setVisibility(View.GONE);
        } else {
            messageTextView.setVisibility(View.VISIBLE);

            if (Error)
                messageTextView.setTextColor(Color.RED);
            else
                messageTextView.setTextColor(parent.getResources().getColor(R.color.kw_textcolor));
            messageTextView.setText(Message);

            // When neither flag is set, the bar is hidden even if a previous call showed it, so
            // plain messages clear earlier download progress.
            if (prozent || showProgress) {
                progressDownloading.setVisibility(View.VISIBLE);
                if (prozent) {
                    progressDownloading.setIndeterminate(false);
                    progressDownloading.setProgress(progress);
                } else {
                    progressDownloading.setIndeterminate(true);
                }
            } else {
                progressDownloading.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Controls initalisieren
    //----------------------------------------------------------------------------------------------
    void initControls(boolean showMessage) {

        // The network state is read once and used only for the warnings on an atlas that is not
        // installed.
        boolean networkAvailable = NetworkHelper.isNetworkAvailable(parent);
        // With showMessage false (after a download) the result message of the download stays.
        if (showMessage)
            hideMessageText();

        // Control Download + product Key
        if (!atlas.isInstalled()) {
            // Button zum Aktivieren eines neuen Produktschluessels anzeigen
            activateNewProductKeyButton.setVisibility(View.VISIBLE);
            revierService.setVisibility(View.GONE);
            // The warnings appear only when showMessage is true. A missing network takes
            // precedence; otherwise any connection3GorWIFI result other than 1 gives the
            // dlg_warnungKeinWlan warning. Later blocks in this method may overwrite this text in
            // the same message view.
            if (showMessage && !networkAvailable)
                showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
            else if (showMessage && NetworkHelper.connection3GorWIFI(parent) != 1 )
                showMessageText(parent.getString(R.string.dlg_warnungKeinWlan), true);
        } else {
            // For an installed atlas, the key activation button is hidden and the service block is
            // shown, styled by the status code from getRevierServiceStatus.
            activateNewProductKeyButton.setVisibility(View.GONE);
            revierService.setVisibility(View.VISIBLE);

            // Each status code picks an image, a text, a date and a border color. Codes -1, 0 and
            // 1 also offer the extend button, while 2, -2 and any other value hide it.
            switch (atlas.getRevierServiceStatus()) {
                // Status -1 shows the expired look with an empty date field.
                case -1:
                    extendServiceButton.setVisibility(View.VISIBLE);
                    revierserviceImg.setImageResource(R.drawable.revierservice_abgelaufen);
                    revierServiceText.setText(R.string.revierservice_abgelaufen);
                    revierServiceDate.setBackgroundResource(R.drawable.shape_textviewborder_orange);
                    revierServiceDate.setText("");
                    break;
                // Status 0 looks the same as -1 but shows the ValidTo date.
                case 0:
                    extendServiceButton.setVisibility(View.VISIBLE);
                    revierserviceImg.setImageResource(R.drawable.revierservice_abgelaufen);
                    revierServiceText.setText(R.string.revierservice_abgelaufen);
                    revierServiceDate.setText(stringhelper.Date2Txt(atlas.ValidTo));
                    revierServiceDate.setBackgroundResource(R.drawable.shape_textviewborder_orange);
                    break;
                // Status 1 keeps the active text, but uses the 30-day image and a yellow border
                // next to the ValidTo date.
                case 1:
                    extendServiceButton.setVisibility(View.VISIBLE);
                    revierserviceImg.setImageResource(R.drawable.revierservice_30tage);
                    revierServiceText.setText(R.string.revierservice_aktiv);
                    revierServiceDate.setText(stringhelper.Date2Txt(atlas.ValidTo));
                    revierServiceDate.setBackgroundResource(R.drawable.shape_textviewborder_yellow);
                    break;
                // Status 2 is the only green case. Charterer keys show the karten_aktiv text, and
                // the date shown is one day before ValidTo.
                case 2:
                    extendServiceButton.setVisibility(View.GONE);
                    revierserviceImg.setImageResource(R.drawable.revierservice_aktiv);
                    if (atlas.IsChartererKey()) {
                        revierServiceText.setText(R.string.karten_aktiv);
                        // Calendar subtracts the day so month and year boundaries roll over
                        // correctly. For example, a ValidTo on the first of a month displays the
                        // last day of the previous month.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(atlas.ValidTo);
                        cal.add(Calendar.DATE, -1);
                        Date endDate = cal.getTime();
                        revierServiceDate.setText(stringhelper.Date2Txt(endDate));
                    } else {
                        revierServiceText.setText(R.string.revierservice_aktiv);
                        revierServiceDate.setText(stringhelper.Date2Txt(atlas.ValidTo));
                    }
                    revierServiceDate.setBackgroundResource(R.drawable.shape_textviewborder_green);
                    break;
                // Status -2 shows no extend button and, when showMessage is true, writes the
                // revierservice_abgelaufen3Monate text. The shop button is made visible only in
                // this case and only when ShopUrl is non-empty.
                case -2:
                    extendServiceButton.setVisibility(View.GONE);
                    if (showMessage) {
                        messageTextView.setVisibility(View.VISIBLE);
                        String message = parent.getString(R.string.revierservice_abgelaufen3Monate);
                        messageTextView.setText(message);
                    }
                    // web shop button anzeigen
                    if (!TextUtils.isEmpty(atlas.ShopUrl)) {
                        shopButton.setVisibility(View.VISIBLE);
                    }
                    revierserviceImg.setImageResource(R.drawable.revierservice_abgelaufen);
                    revierServiceText.setText(R.string.revierservice_abgelaufen);
                    revierServiceDate.setText(stringhelper.Date2Txt(atlas.ValidTo));
                    revierServiceDate.setBackgroundResource(R.drawable.shape_textviewborder_orange);
                    break;
                // Any other status code falls back to the expired look with no date and no extend
                // button.
                default:
                    revierserviceImg.setImageResource(R.drawable.revierservice_abgelaufen);
                    revierServiceText.setText(R.string.revierservice_abgelaufen);
                    extendServiceButton.setVisibility(View.GONE);
                    revierServiceDate.setText("");
                    revierServiceDate.setBackgroundResource(R.drawable.shape_textviewborder_orange);
                    break;
            }

        }

        // Installieren der patches anbieten
        if ( atlas.isPatchAvailableForDownload(false, "") ) {

            // Gesamtgroesse der noch nicht installierten Patches
            int fileSize = 0;
            // Sums FileSize over the cached not-downloaded patches, so the size shown matches the
            // list loaded most recently, not the server state. Three patches of 40000 bytes each
            // give 120000, which getSizeString renders as " (0.1MB)".
            for (AtlasPatchTbl patch : patchesAvailable) {
                fileSize += patch.FileSize;
            }

            installPatchButton.setVisibility(View.VISIBLE);
            // getSizeString returns an empty string for a total of zero or less, so the button
            // then shows only its label.
            String messageFileSize = getSizeString(fileSize);
            installPatchButton.setText(parent.getString(R.string.dlg_installpatches) + messageFileSize);

            // This message replaces any network or status text written earlier in this call,
            // because all of them use the same message view.
            if (showMessage) {
                messageTextView.setVisibility(View.VISIBLE);
                String message = parent.getString(R.string.patches_available);
                messageTextView.setText( message);
            }

        } else {
            installPatchButton.setVisibility(View.GONE);
        }

        // Installieren der Fotos anbieten
        if ( atlas.isRevierInfoFotoAvailableForDownload() ) {

            // berechnen der Filesize für Bilder/Foto aktualisierungen
            totalFotoSize = MyApplication.dbRevierInfo.getSizOfNotDownloadedRevierhinweisFotos(atlas.AtlasId)
                    + MyApplication.dbRevierInfo.getSizOfNotDownloadedReviermeldungFotos(atlas.AtlasId);

            // The label gets the photo total appended in the same KB/MB format as the patch and
            // atlas buttons.
            installFotosButton.setText(parent.getString(R.string.dlg_installallfotos) + getSizeString(totalFotoSize));
            installFotosButton.setVisibility(View.VISIBLE);

            if (showMessage) {
                messageTextView.setVisibility(View.VISIBLE);
                // When patches are also pending, the patch message is kept instead of the photo
                // message, so the patch notice takes priority.
                String message = atlas.isPatchAvailableForDownload(false,"") ? parent.getString(R.string.patches_available) : parent.getString(R.string.fotos_available);
                messageTextView.setText(message);
            }
        } 

        // product key
        keyText.setText(parent.getString(R.string.dlg_prodKey));
        // Hides any progress bar left over from a finished download before the key fields are
        // filled.
        progressDownloading.setVisibility(View.GONE);

        // A key shorter than 19 characters cannot be split into the four fields below. The demo
        // atlas is repaired with the fixed demo key and saved, while any other atlas aborts here
        // with a toast and initFailed set. In that case the key fields and the download button
        // text are left unset.
        if (atlas.ProductKey == null || atlas.ProductKey.length() < 19) {
            // The demo key is written back through updateAtlas so later loads of this atlas find
            // it already set.
            if (atlas.AtlasId == AtlasTbl.DemoAtlasId) {
                atlas.ProductKey = AtlasTbl.DemoAtlasKey;
                MyApplication.dbRevierInfo.updateAtlas(atlas); 
            } else {
                // initFailed is only ever set to true and never reset, so once it is set it stays
                // set for this dialog.
                Toast.makeText(parent, parent.getString(R.string.DownloadAtlasNoValidProductKeyAvailableMessage), Toast.LENGTH_LONG).show();
                initFailed = true;
                return;
            }
        }

        // Characters 0-3, 5-8, 10-13 and 15-18 fill the four fields, and the characters at index
        // 4, 9 and 14 are skipped. The fields are disabled because the key here is display-only; a
        // new key goes through activateNewKey.
        editTextKey1.setText(atlas.ProductKey.subSequence(0, 4));
        editTextKey1.setEnabled(false);
        editTextKey2.setText(atlas.ProductKey.subSequence(5, 9));
        editTextKey2.setEnabled(false);
        editTextKey3.setText(atlas.ProductKey.subSequence(10, 14));
        editTextKey3.setEnabled(false);
        editTextKey4.setText(atlas.ProductKey.subSequence(15, 19));
        editTextKey4.setEnabled(false);

        // The download button text is refreshed last, so after a download or a failed check it
        // reflects the new install state.
        setdownloadButtonText(false);
    }

    //----------------------------------------------------------------------------------------------
    // Prüfe ob download oder deinstian angeboten werden muss
    //----------------------------------------------------------------------------------------------
    void setdownloadButtonText(boolean onclose) {
        int img;
        // The atlas size is formatted even when onclose ignores it. A FileSize of zero or less
        // adds no size suffix to the label.
        String messageFileSizeMemory = getSizeString(atlas.FileSize);
        String message;
        // onclose turns the button into a close button with the installed icon. Otherwise the
        // label and icon follow isInstalled: uninstall with the bin icon, or install with the
        // install icon, both followed by the size.
        if (onclose) { // Close
            message = parent.getString(R.string.close);
            img = R.drawable.submenu_installiert;
        } else {
            if (atlas.isInstalled()) { // deinstallieren
                message = parent.getString(R.string.dlg_atlasDeInstallieren) + messageFileSizeMemory;
                img = R.drawable.submenu_muelleimer;
            } else { // installieren
                message = parent.getString(R.string.dlg_atlasInstallieren) + messageFileSizeMemory;
                img = R.drawable.submenu_installieren;
            }
        }
        downloadButton.setText(message);
        downloadButton.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
        downloadButton.setCompoundDrawablePadding(-72);
    }


    //----------------------------------------------------------------------------------------------
    // Download des Atlas starten
    //---------------------------------------------------------------------------------------------
    void downloadAtlas() {
        // Only one map task is kept in the field. A running one is cancelled before being
        // replaced, so two downloads never report into the same views.
        if (downloadKartenwerftMapTask != null && downloadKartenwerftMapTask.getStatus() == AsyncTask.Status.RUNNING)
            downloadKartenwerftMapTask.cancel(true);

        // The listener must be attached before execute below, so that progress and finish
        // callbacks reach this dialog.
        downloadKartenwerftMapTask = new DownloadKartenwerftMapFtpTaskSQLite(parent);
        downloadKartenwerftMapTask.setDownloadProgress( new OnFinishProgressListener() {
            @Override
            // Download hat fertig
            public void finish(Object retObject) {
                // A non-empty result is taken as the error text and shown in red. Because
                // errorExists is then true, the success texts below are suppressed, but the flags
                // are still evaluated.
                boolean errorExists = false;
                if (retObject != null && retObject.toString().length() > 0) {
                    errorExists = true;
                    String errorMsg = (String) retObject;
                    showMessageText(errorMsg, true);
                }

                AtlasDownloadSuccessfully = false;
                boolean allPatchesInstalled = true;
                // An installed patch of type "Atlas" marks the whole atlas as loaded, updates the
                // parent banner and stores the flag as the button tag. Any patch of type "Patch"
                // still not installed clears allPatchesInstalled. Both type checks ignore case.
                for (AtlasPatchTbl patch : patchesAvailable) {
                    if (patch.isInstalled() && patch.Type.equalsIgnoreCase("Atlas")) {
                        if (!errorExists)
                            showMessageText(parent.getString(R.string.dlg_kartenErfolgreichGeladen), false);
                        AtlasDownloadSuccessfully = true;
                        if (parent != null)
                            parent.updateBanner();
                        downloadButton.setTag(AtlasDownloadSuccessfully);
                    }
                    //  prüfe ob alle Patches installiert sind, sollte es nur alle sein wenn kein download getan wurde
                    //  ist dieser Fall heist dies evtl wurden nur die Patches installiert
                    if (!patch.isInstalled() && patch.Type.equalsIgnoreCase("Patch"))
                        allPatchesInstalled = false;

                }

                // When no atlas record was installed but no "Patch" entry remains open, the run
                // counts as a successful update. An empty patch list also lands here, since
                // allPatchesInstalled stays true.
                if (allPatchesInstalled && !AtlasDownloadSuccessfully) {
                    if (!errorExists)
                        showMessageText(parent.getString(R.string.dlg_kartenUpdateErfolgreichGeladen), false);
                    AtlasDownloadSuccessfully = true;
                }

                // hole die noch nicht installierten Patches neu, da sich deren Status inzwischen geaendert haben kann
                patchesAvailable = MyApplication.dbRevierInfo.getAtlasPatchArrayNotDownloaded(atlas.AtlasId);
                // Passing false keeps the success or error message just shown, since initControls
                // then skips hideMessageText and its own notices.
                initControls(false);
                // This re-enables the button that was disabled when the download was started.
                downloadButton.setClickable(true);
            }

            @Override
            public void progress(int mode, int result, long totalsize) {
                // Mode 0 shows transferred/total bytes and mode 1 shows the unpack percentage,
                // both with a determinate bar at result. Modes 2 to 5 show a fixed text with a
                // spinning bar, and any other mode leaves the display unchanged.
                if (mode == 0) {
                    String message = getDownloadProgressString(result, totalsize);
                    showMessageText("Download: " + message, false, true, true, result);
                } else if (mode == 1) {
                    // result is an int, so the "#.#" pattern never shows a fractional digit: 42 is
                    // rendered as "42%".
                    String progress = new DecimalFormat("#.#").format((result)) + "%";
                    showMessageText(parent.getString(R.string.dlg_dateiEntpacken) + " " + progress, false, true, true, result);
                } else if (mode == 2) { 
                    showMessageText(parent.getString(R.string.dlg_atlasImportieren), false, true, false, 0);
                } else if (mode == 4) { 
                    showMessageText(parent.getString(R.string.dlg_revierMeldungenLaden), false, true, false, 0);
                } else if (mode == 3) {
                    showMessageText(parent.getString(R.string.dlg_revierHinweiseLaden), false, true, false, 0);
                } else if (mode == 5) {
                    showMessageText(parent.getString(R.string.dlg_chartererRevierInfosLaden), false, true, false, 0);
                }
            }
        });

        // The atlas id is passed to the task as a string. The preparing message and the disabled
        // button are set right after the task starts, and the finish callback undoes the button
        // lock.
        downloadKartenwerftMapTask.execute(String.valueOf(atlas.AtlasId));

        showMessageText(parent.getString(R.string.dlg_downloadVorbereiten), false, true, true, 0);
        downloadButton.setClickable(false);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is stored in batteryListener in the same expression, so onStop can
        // unregister the exact instance registered here.
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        parent.registerReceiver(batteryListener = new PowerConnectionReceiver(), powerFilter);
    }

    //----------------------------------------------------------------------------------------------
    // Wenn dieses Diaglog geschlossen wird
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        // Unregistering a receiver that was never registered throws on Android, so this relies on
        // onStart having run first.
        parent.unregisterReceiver(batteryListener);
        // Ergebnis abfeuern
        if (dialogResult != null)
            dialogResult.finish("");

        // On close, the parent activity is returned to sensor orientation and the screen is
        // allowed to turn off again.
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The refresh below runs after super.onStop, using the flags collected while the dialog
        // was open.
        super.onStop();

        // prüfe ob revierservice / download status ge채ndert wurde
        if (AtlasDownloadSuccessfully || AtlasDeleted || FotoDownloadSuccessfully) {
            // After a map or photo success, the atlas is reloaded from the database so the menu
            // entry shows its current service status, not the copy cached in this dialog.
            if (FotoDownloadSuccessfully || AtlasDownloadSuccessfully) {
                if (menuItem != null) {
                    // The reload only happens when a menu item was passed in, so without one the
                    // cached atlas stays as it was.
                    atlas = MyApplication.dbRevierInfo.getAtlasById(atlas.AtlasId);
                    atlas.setMenuTextViewForRevierServiceStatus((TextView) menuItem);
                }
            }
    
            // After an uninstall, the menu entry is reset to the install icon and label, since
            // setMenuTextViewForRevierServiceStatus is not called on that path.
            if (AtlasDeleted && menuItem != null) {
                ((TextView) menuItem).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.submenu_installieren, 0, 0, 0);
                ((TextView) menuItem).setText(R.string.dlg_atlasInstallieren);
            }
    
            // A photo-only success does not rebuild the map. A map download or an uninstall does,
            // and AtlasDeleted tells initializeMapView which of the two happened.
            if (parent != null && (AtlasDownloadSuccessfully || AtlasDeleted))
                parent.initializeMapView(AtlasDeleted);
        }
    }

    /**
     * Holds whichever cancel listener was created last: the constructor's one for the map and
     * photo tasks, or getAtlas's one for the atlas task.
     */
    DialogInterface.OnCancelListener oncancel;
    
    void onClose() {
        try {
            // Hiding the keyboard can fail, for example when no view has focus and getCurrentFocus
            // returns null. The exception is swallowed so that dismiss still runs.
            InputMethodManager imm = (InputMethodManager) parent.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e){}
        dismiss();
    }
    
    //----------------------------------------------------------------------------------------------
    // Einen neuen Produktschluessel aktivieren
    //----------------------------------------------------------------------------------------------
    void activateNewKey() {
        // The key activation dialog is opened with this atlas and menu entry before this dialog
        // dismisses itself.
        DownloadMapDlgHelper.openActivateAtlasDlg(parent, atlas.AtlasId, (TextView) menuItem);
        dismiss();
    }
    
    //----------------------------------------------------------------------------------------------
    // Download anstossen
    //----------------------------------------------------------------------------------------------
    void onDownload() {
        // Both download paths require an atlas registered to the user and a network. Each failure
        // shows a red message and starts no task.
        if (atlas == null || !atlas.IsMyAtlas()) {
            showMessageText(parent.getString(R.string.dlg_karteNichtRegistriert), true);
            return;
        }
        
        if (!NetworkHelper.isNetworkAvailable(parent)) {
            showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
            return;
        }
        
        // The actual download is not started here: getAtlas asks the server first and calls
        // downloadAtlas only for an accepted return code.
        getAtlas();
        return;
    }

    //----------------------------------------------------------------------------------------------
    // wird aufgerufen einen Fotodownload zu starten
    //----------------------------------------------------------------------------------------------
    void downloadFotos() {
        // Uses the same registration and network checks as onDownload.
        if (atlas == null || !atlas.IsMyAtlas()) {
            showMessageText(parent.getString(R.string.dlg_karteNichtRegistriert), true);
            return;
        }

        if (!NetworkHelper.isNetworkAvailable(parent)) {
            showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
            return;
        }

        // A running photo task is cancelled before being replaced, as is done for the map task.
        if (downloadFotosTask != null && downloadFotosTask.getStatus() == AsyncTask.Status.RUNNING)
            downloadFotosTask.cancel(true);

        // totalFotoSize comes from the last initControls pass and is handed to the task up front.
        downloadFotosTask = new DownloadRevierImagesTask(parent, totalFotoSize);
        downloadFotosTask.setDownloadProgress(new OnFinishProgressListener() {

            @Override
            public void finish(Object retObject) {
                try {

                    // The result is parsed as an integer, and 0 means success. A non-numeric
                    // result makes the parse throw, and the catch then shows the generic transfer
                    // error.
                    int ret = Integer.valueOf(String.valueOf(retObject));
                    if (ret != 0) {
                        String errorMsg = (String) retObject;
                        showMessageText(errorMsg, true);
                    } else {
                        // On success, the photo button is hidden and the flag is set so onStop
                        // refreshes the menu entry.
                        showMessageText(parent.getString(R.string.dlg_FotosErfolgreichGeladen), false);
                        installFotosButton.setVisibility(View.GONE);
                        FotoDownloadSuccessfully = true;
                    }
                } catch (Exception e) {
                    showMessageText(parent.getString(R.string.splash_datenUebertragungsFehler), true);
                }
            }

            @Override
            public void progress(int mode, int result, long totalsize) {

                // Only mode 0 (byte progress) is displayed for photos; other modes are ignored.
                if (mode == 0) {
                    String message = getDownloadProgressString(result, totalsize);
                    showMessageText("Download: " + message, false, true, true, result);
                }
            }
        });

        // lade alle Bilder die nicht geladen wurden
        List<String> filenames = MyApplication.dbRevierInfo.getRevierhinweisFotoFilenameListNotDownloaded(atlas.AtlasId);
        // Hint photos are listed by AtlasId, while report photos are listed by CategoryId; both
        // lists are merged into one request.
        List<String> filenamesReviermeldung = MyApplication.dbRevierInfo.getReviermeldungFotoFilenameListNotDownloaded(atlas.CategoryId);
        if(filenamesReviermeldung != null && filenamesReviermeldung.size() > 0)
            filenames.addAll(filenamesReviermeldung);
        // With nothing to fetch, the method returns without executing the task and without showing
        // a message.
        if (filenames == null || filenames.size() < 1) {
           return;
        }

        // Each filename becomes one String parameter of the AsyncTask.
        String[] params2Send = filenames.toArray(new String[filenames.size()]);
        downloadFotosTask.execute(params2Send);
        showMessageText(parent.getString(R.string.dlg_downloadVorbereiten), false, true, true, 0);
    }


    //----------------------------------------------------------------------------------------------
    // Berechnet + liefert den Downloadfortschritt
    //----------------------------------------------------------------------------------------------
    String getDownloadProgressString(int percent, long filesize) {
        // percent is applied to the total to estimate the bytes transferred. Totals below 100000
        // bytes are shown in whole KB, larger ones in MB with one decimal.
        String dataTrans;

        if (filesize < 100000) {
            double maxProgress = filesize / 1024.0d;
            DecimalFormat format = new DecimalFormat("#");
            // The transferred KB are truncated by the int cast before formatting. With percent 50
            // and filesize 80000, maxProgress is 78.125, giving "39KB / 78KB".
            dataTrans = format.format((int) (percent * maxProgress / 100.0)) + "KB / " + format.format(maxProgress) + "KB";
        } else {
            // With percent 25 and filesize 10485760, maxProgress is 10.0, giving "2.5MB / 10MB".
            double maxProgress = filesize / 1024.0d / 1024.0d;
            DecimalFormat format = new DecimalFormat("#.#");
            dataTrans = format.format(percent * maxProgress / 100.0) + "MB / " + format.format(maxProgress) + "MB";
        }
        return dataTrans;
    }

    //----------------------------------------------------------------------------------------------
    // liefert eine Byte size als String 
    //----------------------------------------------------------------------------------------------
    String getSizeString(long size) {
        // Returns the suffix that the callers append to button labels, including its leading space
        // and parentheses.
        String messageFileSizeMemory;
        // Zero or negative sizes yield an empty suffix, so labels show no size at all.
        if (size <= 0) { 
            messageFileSizeMemory = "";
        } else if (size < 100000) {
            // 50000 bytes is 48.83 KB, which the "#" pattern rounds to " (49KB)".
            messageFileSizeMemory = " (" + new DecimalFormat("#").format((double) size / 1024) + "KB)";
        } else {
            // From 100000 bytes the unit switches to MB: 100000 becomes " (0.1MB)", and 2500000
            // becomes " (2.4MB)".
            messageFileSizeMemory = " (" + new DecimalFormat("#.#").format(size / 1024.0 / 1024.0) + "MB)";
        }
        return messageFileSizeMemory;
    }
    
    //----------------------------------------------------------------------------------------------
    // atlas lˆschen
    //----------------------------------------------------------------------------------------------
    void uninstallAtlas() {
        // Nothing is deleted until the user confirms. Choosing no only closes the confirmation and
        // leaves this dialog open.
        AlertDialog.Builder deleteAlert = ActivityUtil.AlertDialogBuilder(parent);

        deleteAlert.setCancelable(true);
        deleteAlert.setTitle(parent.getString(R.string.dlg_atlasDeInstallierenFrage));
        deleteAlert.setInverseBackgroundForced(true);

        deleteAlert.setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface deleteDlg, int which) {
                // This check stops the deletion steps from running on a null atlas.
                if (atlas == null) return; // darf nicht passieren
                // The map file path is built from EXTERNAL_APPPATH plus the name
                // MapFileNameProvider gives for this atlas id.
                String filname = MapFileNameProvider.getMapFileName(atlas.AtlasId);
                File mapFile = new File(MyApplication.EXTERNAL_APPPATH + filname);
                // After the file, the installed patch records and the revier infos of this atlas
                // are removed from the database.
                mapFile.delete();
                MyApplication.dbRevierInfo.deleteAtlasPatchInstalled(atlas.AtlasId);
                // delete revierInfos
                MyApplication.dbRevierInfo.deleteRevierInfosForAtlas(atlas);

                // Hauptkarte wird korrigiert
                AtlasDeleted = true;
                // AtlasDeleted is set before both dismiss calls, because onStop reads it when this
                // dialog closes to reset the menu entry and the map.
                deleteDlg.dismiss();
                dismiss();
            }
        });

        // The negative button leaves all files, records and flags untouched.
        deleteAlert.setNegativeButton(parent.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface deleteDlg, int which) {
                deleteDlg.dismiss();
            }
        });
        AlertDialog helpDeleteAlert = deleteAlert.create();
        helpDeleteAlert.show();

    }

    //----------------------------------------------------------------------------------------------
    // Atlas von Server holen
    //----------------------------------------------------------------------------------------------
    void getAtlas() {

        // The cancel listener is replaced here so it targets the atlas task, and it is also passed
        // into GetAtlasTask.
        oncancel = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadAtlasTask != null && downloadAtlasTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadAtlasTask.cancel(true);
            }
        };

        // As with the other tasks, a running atlas task is cancelled before a new one is created.
        if (downloadAtlasTask != null && downloadAtlasTask.getStatus() == AsyncTask.Status.RUNNING)
            downloadAtlasTask.cancel(true);

        downloadAtlasTask = new GetAtlasTask(parent, oncancel, false);

        downloadAtlasTask.setDownloadReady(new OnFinishListener_ObjectParam() {

            @Override
            public void finish(Object retObject) {
                try {
                    boolean success = false;
                    String errorMsg = "";
                    int ret = -1;
                    // A null result leaves ret at -1 and errorMsg empty, so nothing is shown.
                    // Otherwise the code is translated first, even for codes that count as
                    // success.
                    if (retObject != null) {
                        ret = Integer.valueOf(String.valueOf(retObject));
                        errorMsg = getMessageFromCode(ret);

                        // Codes 0, 10 and 20 are accepted. For 10 and 20, the text built by
                        // getMessageFromCode is not shown, because the success branch only reports
                        // patch errors.
                        if (ret == 0 || ret == 10 || ret == 20)
                            success = true;
                    }

                    if (success) {

                        // The atlas and its pending patches are reloaded, because the server call
                        // may have changed both, for example after a key change.
                        atlas = MyApplication.dbRevierInfo.getAtlasById(atlas.AtlasId);
                        // setze die Patches neu da diese evtl komplett anders sein k˦nnen, wenn z.B. der Produkt Key gewechselt wurde
                        patchesAvailable = MyApplication.dbRevierInfo.getAtlasPatchArrayNotDownloaded(atlas.AtlasId);

                        // Only code 0 checks the patch codes. A patch error is shown in red, but
                        // the download still starts.
                        if (ret == 0) {
                            errorMsg = getPatchErrorMessage();
                            if(errorMsg.length() > 0)
                                showMessageText(errorMsg, true);
                        }

                        // Start Download
                        downloadAtlas();
                    } else if (errorMsg.length() > 0) {
                        // A rejected code shows its translated text. Parse failures fall into the
                        // catch and show the generic transfer error.
                        showMessageText(errorMsg, true);
                    }
                } catch (Exception e) {
                    showMessageText( parent.getString(R.string.splash_datenUebertragungsFehler), true);
                }
            }
        });
        downloadAtlasTask.execute(String.valueOf(atlas.AtlasId));
        showMessageText(parent.getString(R.string.dlg_downloadVorbereiten), false, true, false, 0);
    }

     /**
      * Walks the pending patches in order and returns the first one whose Code maps to a non-empty
      * message, with the prefix added. If every Code is 0, or the list is empty, the result is an
      * empty string.
      */
     String getPatchErrorMessage() {
        String errorMsg = "";
        for (AtlasPatchTbl patch : patchesAvailable) {
            errorMsg = getMessageFromCode(patch.Code);
            if(errorMsg.length() > 0)
                return "Fehler beim download der Atlas-Updates, " + errorMsg;
        }
        return errorMsg;
    }

    //----------------------------------------------------------------------------------------------
    // Get Atlas Return Codes Lesbar machen
    //----------------------------------------------------------------------------------------------
    String getMessageFromCode(int ret) {
        // Code 0 bedeutet kein Fehler
        if (ret == 0)
            return "";

        // Every non-zero code gets the "FehlerCode: n, " prefix. For example, 99 has no resource
        // of its own and becomes "FehlerCode: 99, Es ist ein unbekannter Fehler aufgetreten Nr:
        // 99".
        String message = "";
        if (ret == 10)
            message = parent.getString(R.string.getAtlasCode10);
        else if (ret == 11)
            message = parent.getString(R.string.getAtlasCode11);
        else if (ret == 12)
            message = parent.getString(R.string.getAtlasCode12);
        else if (ret == 13)
            message = parent.getString(R.string.getAtlasCode13);
        else if (ret == 14)
            message = parent.getString(R.string.getAtlasCode14);
        else if (ret == 15)
            message = parent.getString(R.string.getAtlasCode15);
        else if (ret == 16)
            message = parent.getString(R.string.getAtlasCode16);
        else if (ret == 17)
            message = parent.getString(R.string.getAtlasCode17);
        else if (ret == 18)
            message = parent.getString(R.string.getAtlasCode18);
        else if (ret == 19)
            message = parent.getString(R.string.getAtlasCode19);
        else if (ret == 20)
            message = parent.getString(R.string.getAtlasCode20);
        else if (ret == 21)
            message = parent.getString(R.string.getAtlasCode21);
        else if (ret == 22)
            message = parent.getString(R.string.getAtlasCode22);
        else if (ret == 55)
            message = parent.getString(R.string.getAtlasCode55);
        else
            message = "Es ist ein unbekannter Fehler aufgetreten Nr: " + ret;

        message = "FehlerCode: " + ret + ", " + message;
        return message;
    }

    /**
     * The new dialog is stored on the parent activity before it is shown, and this dialog is then
     * dismissed.
     */
    void extendServiceDlg() {
        parent.extendServiceDialog = new ExtendServiceDlg(parent, atlas.AtlasId, menuItem);
        parent.extendServiceDialog.show();
        dismiss();
    }

    /**
     * The listener can be set at any time before the dialog stops, because onStop is the only
     * place that reads it.
     */
    public void setDialogResult(OnFinishListener_StringParam dialogResult) {
        this.dialogResult = dialogResult;
    }

    @Override
    public void onClick(View v) {
        // The download button acts only for an atlas registered to the user. An installed atlas is
        // offered for removal, any other one is downloaded.
        if (v == downloadButton && atlas.IsMyAtlas()) {
          if (atlas.isInstalled()) {
              uninstallAtlas();
          } else {
              // installieren
              onDownload();
          }
        }

        if (v == extendServiceButton) {
            // service verl‰ngern
            extendServiceDlg();
        }
        
        // Patches use the same onDownload path as a full install, so they also go through
        // GetAtlasTask and the map task.
        if (v == installPatchButton) {
            // Patches herunterladen
            onDownload();
        }

        if (v == installFotosButton) {
            // Fotos herunterladen
            downloadFotos();
        }

        if (v == shopButton) {
            // Webshop für diesen Atlas im Browser öffnen
            onWebShop();
        }

        if (v == closeButton) {
            // Dialog schliessen
                onClose();
        }
        
        if (v == activateNewProductKeyButton) {
            // neuen Atlas downloadkey aktivieren
            activateNewKey();
            // onClose follows activateNewKey, which has already dismissed this dialog.
            onClose();
         }
    }

    /**
     * Any exception from opening the browser, such as one caused by a broken ShopUrl, is
     * swallowed, so the dialog stays open without a message.
     */
    void onWebShop() {
        try {
            Utility.startBrowser(atlas.ShopUrl, parent);
        } catch (Exception e) {
            // kaputte WebShop URL
        }
    }
}
