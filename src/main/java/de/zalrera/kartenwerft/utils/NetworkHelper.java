/*
 * Fetches data over the network and inspects connectivity. Image downloads read a URL's content
 * stream into bytes through convertInputStreamToByteArray, optionally decoding them to a Bitmap.
 * Text queries go through networkQuery, which picks an HTTPS or plain connection by prefix, or
 * through the Apache HttpClient-based Query. The fetch methods catch I/O errors, print the stack
 * trace and return null or "", so callers see failure only in the result. The rest launches a
 * YouTube intent and classifies the active network.
 */
package de.zalrera.kartenwerft.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NetworkHelper {

    /**
     * Downloads the image at urlstring
     *
     * @param urlstring
     * @return Bitmap
     */
    public static Bitmap downloadImage(String urlstring) {

        InputStream inputStream = null;
        Bitmap downImage = null;
        URL url;
        // A malformed URL becomes a null URL, which skips the download so the method returns null.
        try {
            url = new URL(urlstring);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = null;
        }
        if (url != null) {
            try {
                // The stream is closed in the finally block because convertInputStreamToByteArray
                // leaves it open.
                inputStream = (InputStream) url.getContent();
                byte[] imgArray = convertInputStreamToByteArray(inputStream);
                // decodeByteArray returns null for bytes it cannot decode, including an empty
                // array, so null means a failed download or an undecodable image.
                downImage = BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        return downImage;

    }

    /**
     * Downloads the image at urlstring
     *
     * @param urlstring
     * @return byte[]
     */
    public static byte[] downloadImageAsByteArray(String urlstring) {

        InputStream inputStream = null;
        byte[] imgArray = null;
        URL url;
        try {
            url = new URL(urlstring);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = null;
        }
        if (url != null) {
            try {
                // Same path as downloadImage but returns the raw bytes undecoded: null on a
                // malformed URL or I/O error, an empty array for an empty body.
                inputStream = (InputStream) url.getContent();
                imgArray = convertInputStreamToByteArray(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        return imgArray;

    }


    /**
     * Copies the stream one byte at a time until read returns -1; the BufferedInputStream keeps
     * these single-byte reads cheap. An empty stream yields a zero-length array, and the input is
     * not closed here.
     */
    public static byte[] convertInputStreamToByteArray(InputStream input) throws IOException {
        BufferedInputStream buffer = new BufferedInputStream(input);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int current = buffer.read();
        while (current != -1) {
            baos.write((byte) current);
            current = buffer.read();
        }

        return baos.toByteArray();
    }


    public static String networkQuery(String urlstring) {
        if (urlstring == null) return "";
        if (urlstring.startsWith("https"))
            return httpsQuery(urlstring);
        else
            return httpQuery(urlstring);
    }

    static String httpsQuery(String urlstring) {

        String result = "";
        HttpsURLConnection urlConnection = null;

        try {
            // http.keepAlive is a JVM-wide system property, so this disables connection reuse for
            // every later URL connection in the process.
            System.setProperty("http.keepAlive", "false");
            URL urlForConnection = new URL(urlstring);
            urlConnection = (HttpsURLConnection) urlForConnection.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");

            urlConnection.connect();
            int HttpResultCode = urlConnection.getResponseCode();
            String HttpResponseString = urlConnection.getResponseMessage();

            // getInputStream throws an IOException for error status codes, so an error response
            // leaves result as "".
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 4096);
            StringBuffer sb = new StringBuffer();
            String output = "";
            // readLine drops line terminators, so a body "a\nb" comes back as "ab".
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
            br.close();
            result = sb.toString();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;

    }

    /**
     * Same steps and error behavior as httpsQuery, over a plain HttpURLConnection.
     */
    static String httpQuery(String urlstring) {

        String result = "";
        HttpURLConnection urlConnection = null;

        try {
            System.setProperty("http.keepAlive", "false");
            URL urlForConnection = new URL(urlstring);
            urlConnection = (HttpURLConnection) urlForConnection.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");

            urlConnection.connect();
            int HttpResultCode = urlConnection.getResponseCode();
            String HttpResponseString = urlConnection.getResponseMessage();

            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 4096);
            StringBuffer sb = new StringBuffer();
            String output = "";
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
            br.close();
            result = sb.toString();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;

    }

    /**
     * Builds an HTTP/1.1 Apache client with UTF-8 content charset and expect-continue disabled. It
     * returns the response body whatever the status code, decoded with the response charset or
     * UTF-8 when none is given. Only I/O and protocol exceptions are caught, so a runtime
     * exception from an invalid URL reaches the caller.
     */
    static String httpQuer1(String urlstring) {
        String result = "";
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
            httpParameters.setBooleanParameter("http.protocol.expect-continue", false);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(urlstring);
            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null)
                result = EntityUtils.toString(httpEntity, "UTF-8");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Same request as httpQuer1, but the final catch also turns runtime failures into "", such as
     * a null or malformed URL rejected by HttpGet.
     */
    public static String Query(String urlstring) {
        String result = "";
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
            httpParameters.setBooleanParameter("http.protocol.expect-continue", false);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(urlstring);
            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null)
                result = EntityUtils.toString(httpEntity, "UTF-8");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;

    }

    public static boolean showYoutubeVideo(String youtubeURL, Activity context) {
        try {
            // The id is what follows the last "/" and then the last "=": "x/watch?v=abc123"
            // becomes "watch?v=abc123", then "abc123".
            if (youtubeURL.contains("/"))
                youtubeURL = youtubeURL.substring(youtubeURL.lastIndexOf("/") + 1);
            if (youtubeURL.contains("="))
                youtubeURL = youtubeURL.substring(youtubeURL.lastIndexOf("=") + 1);
            Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeURL));
            lIntent.putExtra("VIDEO_ID", youtubeURL);
            // Any failure returns false, including a null URL or no app handling the vnd.youtube
            // scheme.
            context.startActivity(lIntent);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as available; no active network or any
            // exception gives false.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) return true;
        } catch (Exception ex) {
            // just return false
        }
        return false;
    }

    // 0:3G, 1:WiFi, -1 else
    public static int connection3GorWIFI(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnected()) {
                    return -1;
                }
                int nwtype = activeNetwork.getType();
                int nnwsubtype = activeNetwork.getSubtype();

                // Wi-Fi is tested before roaming, so Wi-Fi while roaming still returns 1.
                if (nwtype == ConnectivityManager.TYPE_WIFI) {
                    return 1;
                } else {
                    if (telephonyManager.isNetworkRoaming()) {
                        return -1;
                    } else {
                        // A non-roaming mobile network gives 0 for every subtype except 2; other
                        // network types give -1.
                        if ((nwtype == ConnectivityManager.TYPE_MOBILE) && (nnwsubtype != 2)) {
                            // "3G"
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                }
            } else {
                return -1;
            }
        } catch (Exception ex) {
        }
        return -1;
    }

}
