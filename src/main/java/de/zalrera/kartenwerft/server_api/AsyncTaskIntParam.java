/*
 * Base class for background tasks that take integer arguments. It can show a cancelable loading
 * dialog and reports the result to one finish listener on the UI thread. Subclasses override
 * doInBackground. Register the listener with setDownloadReady before execute so that onPostExecute
 * can see it. Cancelling the dialog cancels the task; a cancelled task only dismisses the dialog
 * and never calls the listener.
 */
package de.zalrera.kartenwerft.server_api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.interfaces.OnFinishListener_ObjectParam;

public class AsyncTaskIntParam extends AsyncTask<Integer, Object, Object> {
	
	/**
	 * Null whenever no progress was requested, so every dismiss is guarded by a null check.
	 */
	protected final ProgressDialog progressDialog;
	OnFinishListener_ObjectParam downloadready;

	public AsyncTaskIntParam(){
		this.progressDialog = null;
	}
	
    public AsyncTaskIntParam(Context context, DialogInterface.OnCancelListener onCancelListener, Boolean showProgress) {

    	if (showProgress) {
    		// The context must be an Activity or this cast throws ClassCastException.
    		String progressMessage = ((Activity) context).getString(R.string.msg_loading) + " ...";
    		progressDialog = new ProgressDialog(context, R.style.MyProgressDialog);

    		// The transparent window background lets the custom dialog style show without the
    		// default frame.
    		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    		
    		progressDialog.setMessage(progressMessage);
    		progressDialog.setCancelable(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				// Asks the task to stop, interrupting the worker thread if it is running.
    				// onCancelled then runs instead of onPostExecute.
    				AsyncTaskIntParam.this.cancel(true);
    			}
    		});
    		
    		progressDialog.show();
    	}
    	else { 
    		progressDialog = null;
    	}
    }
    
	public void setDownloadReady(OnFinishListener_ObjectParam downloadready) {
		this.downloadready = downloadready;
	}
	
	@Override
	protected Object doInBackground(Integer... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if (downloadready != null) {
			// The listener is notified before the dialog is dismissed.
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
