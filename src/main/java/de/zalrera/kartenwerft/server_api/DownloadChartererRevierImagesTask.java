/*
 * Downloads a list of image URLs one after another. It looks up each URL's local record and writes
 * the image bytes to that record's file name, publishing percentage progress as it goes. The
 * finish listener receives 0 after the loop completes, or -1 when there were no URLs or an
 * exception escaped.
 */
package de.zalrera.kartenwerft.server_api;

import android.text.TextUtils;
import android.content.Context;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.utils.NetworkHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;


public class DownloadChartererRevierImagesTask extends AsyncTaskWithProgressBar {

	public DownloadChartererRevierImagesTask(Context context, long totalSize) {
		super(context);
		this.totalSize = totalSize;
	}

	@Override
	protected Integer doInBackground(String... urls) {
		try {
			if (urls == null || urls.length == 0) {return -1;}
		
			// Overwrites the size given to the constructor with the URL count. That count is then
			// the divisor for the percentage.
			totalSize = urls.length;

			int count = 0;
			for (String url : urls) {
				// Counted before the emptiness check, so empty entries still advance the
				// percentage.
				count++;
				if (!TextUtils.isEmpty(url)) {
					downloadImage(url);
					if (totalSize > 1) {
						// Multiplying before dividing keeps precision in integer math. With 3
						// URLs, after the second one p = 200/3 = 66. A single URL publishes no
						// progress.
						int p = (int)(count*100/totalSize);
						// The base class hands these values to the listener as progress 0 and max
						// p.
						publishProgress(0, p);
					}
				}
			}
			return 0;
		} 
		catch (Exception e) {
		}
		finally {
		}
		return -1;
	}

	/**
	 * Returns 0 in every path. An empty download or a URL without a matching record simply writes
	 * nothing, and a write error is only printed.
	 */
	long downloadImage(String url) {
		byte[] imageBytes = NetworkHelper.downloadImageAsByteArray(url);
		if (imageBytes == null || imageBytes.length == 0) {return 0;}
		
		ChartererRevierHinweisTbl rec = MyApplication.dbRevierInfo.getChartererRevierHinweis(url);
		if (rec == null) { return 0;}
		
		try {
			// The file is named by the record found for this URL, so each image replaces whatever
			// file that record points to.
			FileOutputStream fileOutput = new FileOutputStream(rec.ImageFileName);
			
			fileOutput.write(imageBytes);
			fileOutput.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
}
