package de.zalrera.kartenwerft.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.zalrera.kartenwerft.R;

/**
 * Mit diesem MyProgressDialog wird ein ProgressBar
 * im eigenen Dialogstil angezeigt.
 * 
 * Der Nachteil ist jedoch, dass der Meldungstext
 * nicht angezeigt wird
 * 
 */
public class MyProgressDialog extends Dialog
{

    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message)
    {
        // The defaults are not indeterminate, not cancelable and have no cancel listener.
        return show(context, title, message, false);
    } // show


    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate)
    {
        return show(context, title, message, indeterminate, false, null);
    } // show


    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
    {
        return show(context, title, message, indeterminate, cancelable, null);
    } // show


    /**
     * Zum Ändern der Standardeigenschaft der Standard-Method
     * 
     * @param context       - Parent-Context
     * @param title         - Hier den Namen des Vorgangs angeben
     * @param message       - Wird nicht angezeigt
     * @param indeterminate - Wird nicht ausgewertet
     * @param cancelable    - Legt fest, ob der Dialog abgebrochen werden kann
     * @param cancelListener- Ereignis, das beim Abbrechen des Vorgangs ausgeführt wird
     * 
     * @return MyProgessDialog
     */
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        // The message and indeterminate arguments are accepted for signature compatibility but
        // never used; only the title and a spinning ProgressBar are shown.
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setTitle(title);

        dialog.setCancelable(cancelable);
        // The listener only fires on cancel, which needs cancelable to be true.
        dialog.setOnCancelListener(cancelListener);

        ProgressBar progressBar = new ProgressBar(context);

        // addContentView adds the ProgressBar without any layout resource, so the bar is the
        // dialog's only content.
        dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog is already shown when returned; the caller only has to dismiss it.
        dialog.show();

        return dialog;
    } // show

    
    public MyProgressDialog(Context context)
    {
        super(context, R.style.MyProgressDialog);
    } // Constructor
    
    
} // class MyProgressDialog
