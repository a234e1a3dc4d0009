/*
 * Shows a dialog for activating an atlas with a key typed into four fields that are joined with
 * hyphens. The constructor loads the atlas by id, sets up the window and layout, and wires the
 * buttons and a shared TextWatcher that moves focus to the next field. Activate checks the network
 * and the key length, then runs an ActivateAtlasTask with the key and atlas id. Its callback turns
 * the returned code into a message. On success it reloads the atlas, updates the menu item passed
 * in and closes. onStart and onStop register and unregister a battery receiver; after a successful
 * activation, onStop also asks the main activity to rebuild its map view.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.interfaces.IMainActivity;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_StringParam;
import de.zalrera.kartenwerft.server_api.ActivateAtlasTask;
import de.zalrera.kartenwerft.utils.NetworkHelper;
import de.zalrera.kartenwerft.utils.PowerConnectionReceiver;
import de.zalrera.kartenwerft.utils.Utility;

public class ActivateAtlasDlg extends Dialog implements android.view.View.OnClickListener {
    AtlasTbl atlas;
    Button activateButton;
    Button shopButton;
    TextView tvWebShop;
    TextView keyText;
    EditText editTextKey1;
    EditText editTextKey2;
    EditText editTextKey3;
    EditText editTextKey4;
    TextView messageTextView = null;
    ProgressBar progressDownloading;
    ImageButton closeButton;
    Activity parent;
    /**
     * Set only in the task callback on success; onStop reads it to decide whether the map view is
     * reinitialized.
     */
    boolean AtlasActivateSuccessfully;
    PowerConnectionReceiver batteryListener;
    /**
     * Passed to each new ActivateAtlasTask so cancelling it also cancels the running task.
     */
    DialogInterface.OnCancelListener oncancel;
    /**
     * Optional; if set, it is called with an empty string on every onStop, whatever the outcome.
     */
    OnFinishListener_StringParam dialogResult;
    /**
     * May be null; when set it must be a TextView, because the success callback casts it to change
     * its icon and text.
     */
    View menuItem;
    /**
     * Holds the most recent task; activiereAtlas cancels a still-running one before starting
     * another.
     */
    ActivateAtlasTask getAtlasTask;

    public ActivateAtlasDlg(Context context, int atlasId, View menuItem) {
        super(context);
        this.menuItem = menuItem;
        // custom dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clears the dim flag so the screen behind the dialog is not darkened.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        //load atlas data
        atlas = MyApplication.dbRevierInfo.getAtlasById((int) atlasId);

        // Asks for the soft keyboard to be visible while the dialog has focus, since the dialog's
        // main input is typing the key.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );
        // Keeps the screen on while the dialog is up; onStop clears this flag again.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.dlg_activateatlas);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getWindow().setBackgroundDrawableResource(R.drawable.shape_dialogbg);
        // Outside taps do not close the dialog, so it closes only through the close button, a
        // successful activation or cancel.
        setCanceledOnTouchOutside(false);

        TextView textView = (TextView) findViewById(R.id.atlasname);
        if (textView != null)
            textView.setText(atlas.Name);

        progressDownloading = (ProgressBar) findViewById(R.id.progressbar_dwonload);
        messageTextView = (TextView) findViewById(R.id.tvmessage);
        messageTextView.setMaxLines(10);

        // The cast throws ClassCastException unless the context is an Activity; onStop also casts
        // it to IMainActivity.
        parent = (Activity) context;

        AtlasActivateSuccessfully = false;

        activateButton = (Button) findViewById(R.id.activate);
        activateButton.setOnClickListener(this);

        shopButton = (Button) findViewById(R.id.shopbutton);;
        shopButton.setOnClickListener(this);

        tvWebShop = (TextView) findViewById(R.id.tvshoptext);

        closeButton = (ImageButton) findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        editTextKey1 = (EditText) findViewById(R.id.key1);
        // One watcher serves all four fields; it tells them apart by which one has focus, not by
        // the Editable it receives.
        editTextKey1.addTextChangedListener(onTextChanged);
        editTextKey2 = (EditText) findViewById(R.id.key2);
        editTextKey2.addTextChangedListener(onTextChanged);
        editTextKey3 = (EditText) findViewById(R.id.key3);
        editTextKey3.addTextChangedListener(onTextChanged);
        editTextKey4 = (EditText) findViewById(R.id.key4);
        editTextKey4.addTextChangedListener(onTextChanged);

        keyText = (TextView) findViewById(R.id.keytext);

        initControls();
    }

    private TextWatcher onTextChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Focus moves only when the edited text is exactly 4 characters long. The checks run
            // from field 3 back to field 1, so the focus moved by one check is not seen by a later
            // check in the same call, and focus advances just one field. The fourth field has no
            // next field.
            if (s.length() == 4) {
                if (editTextKey3.hasFocus()) {
                    editTextKey4.requestFocus(0, null);
                }
                if (editTextKey2.hasFocus()) {
                    editTextKey3.requestFocus(0, null);
                }
                if (editTextKey1.hasFocus()) {
                    editTextKey2.requestFocus(0, null);
                }
            }
        }
    };

    void hideMessageText() {
        // An empty message hides both the text and the progress bar.
        showMessageText("", false, false, false, 0);
    }

    void showMessageText(String message, boolean fehlerText) {
        showMessageText(message, fehlerText, false, false, 0);
    }

    /**
     * message must not be null because its length is read first. With showProgress alone the bar
     * spins indeterminately; with isDeterminate it shows the given progress value.
     */
    void showMessageText(String message, boolean fehlerText, boolean showProgress, boolean isDeterminate, int progress) {
        if (message.length() == 0) {
            messageTextView.setVisibility(View.GONE);
            progressDownloading.setVisibility(View.GONE);
        } else {
            messageTextView.setVisibility(View.VISIBLE);
            if (fehlerText) {
                // Opaque red in ARGB marks error text; other messages use the theme text color.
                messageTextView.setTextColor(0xFFFF0000);
            } else {
                messageTextView.setTextColor(parent.getResources().getColor(R.color.kw_textcolor));
            }

            messageTextView.setText(message);

            if (isDeterminate || showProgress) {
                progressDownloading.setVisibility(View.VISIBLE);
                if (isDeterminate) {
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

    void initControls() {
        // Without a network a red warning is shown but Activate stays enabled; onActivate checks
        // the network again.
        if (!NetworkHelper.isNetworkAvailable(parent)) {
            showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
        } else {
            hideMessageText();
        }

        activateButton.setText(parent.getString(R.string.dlg_btnAtlasAktivieren));
        activateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_key, 0, 0, 0);

        keyText.setText(parent.getString(R.string.dlg_bitteKeyEingeben));

        shopButton.setVisibility(View.VISIBLE);
        tvWebShop.setVisibility(View.VISIBLE);
    }

    void setdownloadButtonText() {
        // Bytes become whole megabytes by truncation: 52,428,800 bytes give 50, shown as "
        // (50MB)"; anything under 1 MB gives 0, and the size is left out.
        int fileSize = (int) (atlas.FileSize / 1024f / 1024f);

        //-- Atlas ist installiert
        String text;
        if (atlas.isInstalled()) {
            activateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_installieren, 0, 0, 0);
            text = parent.getString(R.string.dlg_atlasInstalliert);
        }
        else {
            text = parent.getString(R.string.dlg_atlasInstallieren);
            activateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_installieren, 0, 0, 0);
        }
        if (fileSize > 0)
            activateButton.setText(text + " (" + fileSize + "MB)");
        else
            activateButton.setText(text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The receiver is kept in a field so onStop unregisters the same instance; each onStart
        // registers a new one.
        parent.registerReceiver(batteryListener = new PowerConnectionReceiver(), powerFilter);
    }

    @Override
    protected void onStop() {
        // Relies on onStart having registered batteryListener; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        parent.unregisterReceiver(batteryListener);
        if (dialogResult != null)
            dialogResult.finish("");

        // Returns the activity to sensor-driven orientation when the dialog stops.
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStop();

        // Runs after super.onStop. The cast throws if parent does not implement IMainActivity, so
        // the null check only covers a null parent.
        if (AtlasActivateSuccessfully) {
            IMainActivity parentActivity = (IMainActivity) parent;
            if (parentActivity != null)
                parentActivity.initializeMapView(false);
        }
    }

    void onClose() {
        // tastatur verbergen
        try {
            InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view in the dialog has focus; the resulting
            // exception is swallowed so the dialog is still dismissed.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
        }

        dismiss();
    }

    void onActivate() {
        if (!NetworkHelper.isNetworkAvailable(parent)) {
            showMessageText(parent.getString(R.string.dlg_warnungKeinNetz), true);
            return;
        }

        // key-code erzeugen
        String keyCode = editTextKey1.getText() + "-" + editTextKey2.getText() + "-" + editTextKey3.getText() + "-" + editTextKey4.getText();
        // The three hyphens count, so four 4-character fields give 19; for example fields
        // totalling 15 characters give 18 and are rejected. Longer keys are not rejected here.
        if (keyCode.length() < 19) {
            showMessageText(parent.getString(R.string.dlg_key16ZeichenEingeben), true);
            return;
        }

        activiereAtlas(keyCode);
    }

    void onWebShop() {

        try {
            // Any failure to open the shop URL is ignored and the dialog stays as it is.
            Utility.startBrowser(atlas.ShopUrl, parent);
        } catch (Exception err) {
        }
    }

    void activiereAtlas(String keyCode) {
        //---------- Event wenn Task gecanselt wird ----------------
        oncancel = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog stops the task only while it is still running; a finished
                // task is left alone.
                if (getAtlasTask != null && getAtlasTask.getStatus() == AsyncTask.Status.RUNNING)
                    getAtlasTask.cancel(true);

            }
        };
        //----------------------------------------------------------

        if (getAtlasTask != null && getAtlasTask.getStatus() == AsyncTask.Status.RUNNING)
            getAtlasTask.cancel(true);

        // A new task object is made each time, since an AsyncTask instance can run only once.
        getAtlasTask = new ActivateAtlasTask(parent, oncancel, false);

        getAtlasTask.setDownloadReady(new OnFinishListener_ObjectParam() {
            @Override
            public void finish(Object param) {
                // The callback runs in the dialog; any exception in it, for example from the
                // number parsing, shows the data-transfer error instead.
                try {
                    String message = "";
                    boolean success = false;

                    if (param != null) {
                        // The result is read through its string form, so a non-numeric result
                        // throws NumberFormatException, which ends in the catch below. A null
                        // result leaves the message empty and success false, so nothing is shown.
                        Integer errorCode = Integer.valueOf(String.valueOf(param));

                        // Only codes 10 and 20 count as success; every other known code shows its
                        // own string resource and keeps the dialog open.
                        if (errorCode == 10) {
                            message = parent.getString(R.string.getAtlasCode10);
                            success = true;
                        } else if (errorCode == 11) {
                            message = parent.getString(R.string.getAtlasCode11);
                        } else if (errorCode == 12) {
                            message = parent.getString(R.string.getAtlasCode12);
                        } else if (errorCode == 13) {
                            message = parent.getString(R.string.getAtlasCode13);
                        } else if (errorCode == 14) {
                            message = parent.getString(R.string.getAtlasCode14);
                        } else if (errorCode == 15) {
                            message = parent.getString(R.string.getAtlasCode15);
                        } else if (errorCode == 16) {
                            message = parent.getString(R.string.getAtlasCode16);
                        } else if (errorCode == 17) {
                            message = parent.getString(R.string.getAtlasCode17);
                        } else if (errorCode == 18) {
                            message = parent.getString(R.string.getAtlasCode18);
                        } else if (errorCode == 19) {
                            message = parent.getString(R.string.getAtlasCode19);
                        } else if (errorCode == 20) {
                            message = parent.getString(R.string.getAtlasCode20);
                            success = true;
                        } else if (errorCode == 21) {
                            message = parent.getString(R.string.getAtlasCode21);
                        } else if (errorCode == 22) {
                            message = parent.getString(R.string.getAtlasCode22);
                        } else {
                            // Codes without a string resource are shown with their number
                            // appended, for example "... Nr: 99".
                            message = "Es ist ein unbekannter Fehler aufgetreten Nr: " + errorCode;
                        }
                    }

                    if (success) {
                        AtlasActivateSuccessfully = true;

                        // Reloads the row so the atlas field reflects the database after
                        // activation.
                        atlas = MyApplication.dbRevierInfo.getAtlasById(atlas.AtlasId);

                        Toast toast = Toast.makeText(parent, parent.getString(R.string.dlg_erfolgreichAktiviert), Toast.LENGTH_LONG);
                        toast.show();

                        if (menuItem != null) {
                            ((TextView) menuItem).setCompoundDrawablesWithIntrinsicBounds(R.drawable.submenu_installieren, 0, 0, 0);
                            ((TextView) menuItem).setText(R.string.dlg_atlasInstallieren);
                        }

                        // Closing triggers onStop, which sees AtlasActivateSuccessfully and
                        // reinitializes the map view.
                        onClose();
                    } else {
                        if (message.length() > 0)
                            showMessageText(message, true);
                    }
                } catch (Exception err) {
                    showMessageText(parent.getString(R.string.splash_datenUebertragungsFehler), true);
                }
            }
        });

        // Both arguments go to the task as strings: the hyphenated key first, then the atlas id.
        getAtlasTask.execute(new String[]{keyCode, String.valueOf(atlas.AtlasId)});

        // The indeterminate spinner is shown after execute and stays until the callback shows a
        // message or closes the dialog.
        showMessageText(parent.getString(R.string.dlg_aktiviereAtlas), false, true, false, 0);
    }

    public void setDialogResult(OnFinishListener_StringParam listener) {
        dialogResult = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == activateButton) {
            //-- tag gesetzt: dialog schließen
            if (v.getTag() != null)
                onClose();
            else
                onActivate();
        }

        // These checks are separate ifs, but a view matches at most one of them.
        if (v == shopButton) {
            onWebShop();
        }

        if (v == closeButton) {
            onClose();
        }
    }
}
