/*
 * Base class for string-argument tasks that report numeric progress without any dialog. A subclass
 * publishes pairs of integers, which reach the listener's progress method together with the public
 * totalSize field. The result goes to finish.
 */
package de.zalrera.kartenwerft.server_api;

import android.content.Context;
import android.os.AsyncTask;

import de.zalrera.kartenwerft.interfaces.OnFinishProgressListener;

public class AsyncTaskWithProgressBar extends AsyncTask<String, Object, Object>{

	OnFinishProgressListener progressListener;
	/**
	 * Public so that subclasses and callers can set the expected total. It is passed unchanged as
	 * the third progress argument.
	 */
	public long totalSize = 0;

	public AsyncTaskWithProgressBar(){
		totalSize=0;
	}

    public AsyncTaskWithProgressBar(Context context) {
    	totalSize=0;
    }

	public void setDownloadProgress(OnFinishProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		try {
			// At least two values are required: index 0 is read as progress and index 1 as max.
			// Both must be Integers, or the cast fails and the update is dropped by the catch.
			if (progressListener != null && values != null && values.length > 1) {
				int max = (Integer)values[1];
				int progress = (Integer)values[0];
				progressListener.progress(progress, max, totalSize);
			}
		} 
		catch (Exception e) {
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (progressListener != null) {
			progressListener.finish(result);
		}
	}

	/**
	 * Cancellation leaves the listener uncalled, so finish never arrives for a cancelled task.
	 */
	@Override
	protected void onCancelled () {
	}
}
