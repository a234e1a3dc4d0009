/*
 * Base class for background tasks that take string arguments. It works like the integer variant:
 * an optional cancelable loading dialog, a listener registered through setDownloadReady, and a
 * result delivered in onPostExecute. When cancelled it only dismisses the dialog.
 */
package de.zalrera.kartenwerft.server_api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;

public class AsyncTaskStringParam extends AsyncTask<String, String, Object>{
	
	protected final ProgressDialog progressDialog;
	OnFinishListener_ObjectParam downloadready;

	public AsyncTaskStringParam(){
		this.progressDialog = null;
	}
	
    public AsyncTaskStringParam(Context context, DialogInterface.OnCancelListener onCancelListener, Boolean showProgress) {

    	if (showProgress) {
    		String progressMessage = ((Activity) context).getString(R.string.msg_loading) + " ...";
    		// ProgressDialog.show creates and displays the dialog in one call: indeterminate,
    		// cancelable, with no title.
    		progressDialog = ProgressDialog.show(context, "", progressMessage, true, true, onCancelListener);
    		progressDialog.setCancelable(true);
    		// This listener is installed after the one given to show, and it turns a dialog cancel
    		// into task cancellation.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				AsyncTaskStringParam.this.cancel(true);
    			}
    		});
    	}
    	else { 
    		progressDialog = null;
    	}
    }
    
	public void setDownloadReady(OnFinishListener_ObjectParam downloadready) {
		this.downloadready = downloadready;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// The listener sees the result whatever it is, including null from the default
		// doInBackground.
		if (downloadready != null) {
			downloadready.finish(result);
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
