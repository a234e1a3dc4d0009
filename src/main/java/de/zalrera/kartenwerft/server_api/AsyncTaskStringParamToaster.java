/*
 * Base class for string-argument tasks that can push text messages to the UI while they run. A
 * subclass calls publishProgress with one string, and onProgressUpdate forwards it to the
 * listener's toast method. The final string result goes to the same listener's finish method, and
 * the optional loading dialog is dismissed afterwards. Cancelling the dialog cancels the task,
 * which only dismisses the dialog.
 */
package de.zalrera.kartenwerft.server_api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam_Toaster;

public class AsyncTaskStringParamToaster extends AsyncTask<String, String, String> {
	
	protected final ProgressDialog progressDialog;
	OnFinishListener_ObjectParam_Toaster progressListener;

	public AsyncTaskStringParamToaster(){
		this.progressDialog = null;
	}
	
    public AsyncTaskStringParamToaster(Context context, DialogInterface.OnCancelListener onCancelListener, Boolean showProgress) {

    	if (showProgress) {
    		String progressMessage = ((Activity) context).getString(R.string.msg_loading) + " ...";
    		progressDialog = ProgressDialog.show(context, "", progressMessage, true, true, onCancelListener);
    		progressDialog.setCancelable(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				AsyncTaskStringParamToaster.this.cancel(true);
    			}
    		});
    	}
    	else { 
    		progressDialog = null;
    	}
    }
    
	public void setDownloadReady(OnFinishListener_ObjectParam_Toaster progressListener) {
		this.progressListener = progressListener;
	}
	
	@Override
	protected String doInBackground(String... strings) {
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... strings) {
		try {
			// Only an update carrying exactly one string is shown. Zero or several strings are
			// ignored silently.
			if (progressListener != null && strings != null && strings.length == 1) {
				// Exceptions thrown by the listener are swallowed, so a bad toast cannot stop
				// later updates or the task.
				progressListener.toast(strings[0]);
			}
		} 
		catch (Exception e) {
		}
	}
	@Override
	protected void onPostExecute(String result) {
		if (progressListener != null) {
			progressListener.finish(result);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCancelled () {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
