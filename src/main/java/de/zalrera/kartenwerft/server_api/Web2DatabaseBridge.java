/*
 * Fetches data from remote HTTP endpoints that answer in JSON, parses it with org.json, and writes
 * the results into the local encrypted database held by MyApplication.dbRevierInfo, or into
 * profile settings and files. Every request URL is built by string concatenation, and most add
 * device and platform parameters through getBaseUrlwithDeviceId or getBaseUrl. The sync methods
 * read a stored version, send it, and store the highest version they received, so the next call
 * can ask only for newer rows. getAtlasMeta fills the atlas, patch, section, map and outline
 * tables in one transaction through getRevierAbschnitte, getMaps and getPolyPoints.
 * getRevierHinweis and getRevierMeldung then map cached image files onto their rows through
 * synchronizeImagesForAtlas, and getRevierHinweis can go on to the charterer import and its image
 * and icon downloads. Results come back as strings: an error text, a server code, or the raw
 * response, depending on the method.
 */
package de.zalrera.kartenwerft.server_api;

import android.text.TextUtils;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.XConfiguration;
import de.zalrera.kartenwerft.database.charterer.ChartererInfoTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererPosPointsTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRevierHinweisTbl;
import de.zalrera.kartenwerft.database.charterer.ChartererRouteTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppSocialNetworksTbl;
import de.zalrera.kartenwerft.database.revierinfo.AppTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasPatchTbl;
import de.zalrera.kartenwerft.database.revierinfo.AtlasTbl;
import de.zalrera.kartenwerft.database.revierinfo.BaseDataTableKartenwerft;
import de.zalrera.kartenwerft.database.revierinfo.FairTbl;
import de.zalrera.kartenwerft.database.revierinfo.MapTbl;
import de.zalrera.kartenwerft.database.revierinfo.PolyPointTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierAbschnittTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTyp;
import de.zalrera.kartenwerft.database.revierinfo.RevierMeldungTbl;
import de.zalrera.kartenwerft.database.revierinfo.UserTbl;
import de.zalrera.kartenwerft.database.revierinfo_img.ImageTbl;
import de.zalrera.kartenwerft.utils.Constants;
import de.zalrera.kartenwerft.utils.FileHelper;
import de.zalrera.kartenwerft.utils.JSonHelper;
import de.zalrera.kartenwerft.utils.NetworkHelper;
import de.zalrera.kartenwerft.utils.ResultMessageAcquireServiceKey;
import de.zalrera.kartenwerft.utils.ResultMsgExtendService;
import de.zalrera.kartenwerft.utils.stringhelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static except getBannerTouchString, and the class keeps no state besides the URL
 * fields. Those fields are public static and not final, so any caller can reassign them, and every
 * later request then uses the new base.
 */
public class Web2DatabaseBridge {

	/**
	 * This base already carries a query part, so every request built on it appends its further
	 * parameters with an ampersand.
	 */
	public static String KARTENWERFT_URL_API2 ="https://api.mapyard.example/index.php?id=149";
	public static String KARTENWERFT_REVIERHINWEIS_IMAGES_URL = "https://www.mapyard.example/uploads/tx_kwrevierhinweise/";
	public static String KARTENWERFT_REVIERMELDUNG_IMAGES_URL = "https://www.mapyard.example/uploads/pics/";

	/**
	 * The base ends with the atlas id parameter name, so getChartererInfo appends the bare atlas
	 * id directly to it.
	 */
	public static String CHARTERER_URL = "https://www.mapyard.example/api/mapyard/charterer/revierhinweise?atlasid=";

	/**
	 * Shared base for the app, fair, push registration, notification and banner requests.
	 */
	public static String DIALOG_URL = "https://www.fairnet.example/messe-framework/";

	/**
	 * Sends the locally stored row version of this app so the server can decide what to return.
	 * Only the first object in the App array is stored, through insertAppData, along with an
	 * optional social network list. Returns an empty string after a store, after an empty
	 * response, or when the App array is missing, and an error text only when JSON parsing fails.
	 */
	public static String getApp(int appId) {
		String ErrorMsg = "";

		try {

			// App Version auf dem Client
			long version = MyApplication.dbRevierInfo
					.getRowVersion("SELECT V FROM App WHERE IdApp = " + appId);

			String query = "";
			if (version > 0)
				query = "&version=" + Long.toString(version);

			String url = DIALOG_URL + "app.php?idApp=" + appId + "&UID="
					+ Constants.UID_STRING + "&AGENT="
					+ Constants.AGENTSTRING_URLENCODED + query;

			String szResponse = NetworkHelper.networkQuery(url);

			// Created before parsing, but it is only written to the database when the response
			// holds an App object.
			AppTbl app = new AppTbl(appId);

			if (szResponse != "") {
				// APP ID, App Daten, nicht mehrere, aber trotzdem JSON-Liste
				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("App")) {
					JSONArray jsonArray = APIResponse.getJSONArray("App");

					if (jsonArray != null && jsonArray.length() > 0) {
						JSONObject obj = jsonArray.getJSONObject(0);
						if (obj != null) {
							app.IdApp = JSonHelper.getJasonInt(obj, "IdApp");
							app.Address = JSonHelper
									.getJasonString(obj, "Address");
							app.Description_de = JSonHelper.getJasonString(obj,
									"Description_de");
							app.Description_en = JSonHelper.getJasonString(obj,
									"Description_en");
							app.Description_pl = JSonHelper.getJasonString(obj,
									"Description_pl");
							app.Description_da = JSonHelper.getJasonString(obj,
									"Description_da");
							// For this field and the next one the JSON key differs from the field
							// suffix: key sv fills Description_se and key nb fills Description_no.
							app.Description_se = JSonHelper.getJasonString(obj,
									"Description_sv");
							app.Description_no = JSonHelper.getJasonString(obj,
									"Description_nb");
							app.Name = JSonHelper.getJasonString(obj, "Name");
							app.Version = JSonHelper.getJasonLong(obj, "V");
							app.Deleted = JSonHelper.getJasonInt(obj, "Deleted");
							app.Url = JSonHelper.getJasonString(obj, "Url");
							app.UrlImprint = JSonHelper.getJasonString(obj,
									"UrlImprint");
							app.Imprint = JSonHelper.getJasonString(obj,
									"Imprint");

							// The value is first read as text only to test that it is present and
							// non-empty. getDouble runs only after that check, because it throws
							// JSONException when the value is missing or not a number. Without a
							// value, the field stays 0.0.
							String androidVersion = JSonHelper.getJasonString(
									obj, "VersionAndroid");
							app.VersionAndroid = 0.0;
							if (androidVersion.length() > 0) {
								app.VersionAndroid = obj
										.getDouble("VersionAndroid");
							}

							app.EMail = JSonHelper.getJasonString(obj, "EMail");
							app.Fax = JSonHelper.getJasonString(obj, "Fax");
							app.Fon = JSonHelper.getJasonString(obj, "Fon");

							// Longitude and latitude follow the same text-then-number pattern, so
							// a missing coordinate stays 0.0 instead of failing the whole parse.
							app.Longitude = 0.0;

							String longitude = JSonHelper.getJasonString(obj,
									"Longitude");
							if (longitude.length() > 0) {
								app.Longitude = obj.getDouble("Longitude");
							}

							String latitude = JSonHelper.getJasonString(obj,
									"Latitude");
							app.Latitude = 0.0;
							if (latitude.length() > 0) {
								app.Latitude = obj.getDouble("Latitude");
							}
							app.Deleted = JSonHelper.getJasonInt(obj, "Deleted");

							// Videos is read from the top-level response rather than from the app
							// object.
							if (APIResponse.has("Videos")) {
								jsonArray = APIResponse.getJSONArray("Videos");
								int len = jsonArray.length();
								if (jsonArray != null && len > 0) {

									// The loop covers index 0 only, so only the first video sets
									// VideoTitle and VideoUrl.
									for (int i = 0; i < 1; i++) {

										JSONObject video = jsonArray.getJSONObject(i);

										if (video != null) {
											app.VideoTitle = JSonHelper
													.getJasonString(video, "Title");
											app.VideoUrl = JSonHelper
													.getJasonString(video, "Url");
										}
									}
								}

							}

							// Stays null unless SocialNetworks holds non-empty text. insertAppData
							// then receives null.
							List<AppSocialNetworksTbl> socialNetworksList = null;

							if (obj.has("SocialNetworks")) {
								// SocialNetworks arrives as a string that holds JSON, so it is
								// parsed a second time. The result is assigned to APIResponse,
								// which from then on no longer refers to the outer response.
								String szSocialNetworks = JSonHelper.getJasonString(
										obj, "SocialNetworks");

								if (szSocialNetworks.length() > 0) {

									APIResponse = new JSONObject(szSocialNetworks);

									socialNetworksList = new ArrayList<AppSocialNetworksTbl>();

									// Only the Facebook array is read, and only its first entry
									// becomes a row. That is also why SocialName is set to a fixed
									// value below.
									if (APIResponse.has("Facebook")) {
										jsonArray = APIResponse
												.getJSONArray("Facebook");

										if (jsonArray != null
												&& jsonArray.length() > 0) {
											AppSocialNetworksTbl FacebookSocialNetworksTbl = new AppSocialNetworksTbl(
													app.IdApp);
											JSONObject objFacebook = jsonArray.getJSONObject(0);
											FacebookSocialNetworksTbl.AppId = JSonHelper
													.getJasonString(objFacebook, "AppId");
											FacebookSocialNetworksTbl.SocialName = "Facebook";
											FacebookSocialNetworksTbl.Name = JSonHelper
													.getJasonString(objFacebook, "Name");
											FacebookSocialNetworksTbl.Link = JSonHelper
													.getJasonString(objFacebook, "Link");
											FacebookSocialNetworksTbl.Picture = JSonHelper
													.getJasonString(objFacebook, "Picture");
											FacebookSocialNetworksTbl.WebSite = JSonHelper
													.getJasonString(objFacebook, "Website");
											FacebookSocialNetworksTbl.IPhoneAppUrl = JSonHelper
													.getJasonString(objFacebook, "iPhoneApp");
											FacebookSocialNetworksTbl.AndroidAppUrl = JSonHelper
													.getJasonString(objFacebook,
															"AndroidApp");

											socialNetworksList
													.add(FacebookSocialNetworksTbl);
										}
									}

								}
							}

							app.Constitution = JSonHelper.getJasonString(obj,
									"Constitution");
							app.Policy = JSonHelper.getJasonString(obj,
									"Policy");
							app.Principle = JSonHelper.getJasonString(obj,
									"Principle");
							app.Members = JSonHelper.getJasonString(obj,
									"Members");

							// Writes the app row and its social network rows in one call. It is
							// reached only when the first App array element is an object.
							MyApplication.dbRevierInfo.insertAppData(app,
									socialNetworksList);
						}
					}
				}
			}

		} catch (JSONException e) {

			e.printStackTrace();

			// The fixed prefix is kept even when the exception has no message.
			ErrorMsg = "Error fetching app data from the web - server! ";
			if (e.getMessage() != null) {
				ErrorMsg += e.getMessage();
			}
		}

		return ErrorMsg;
	}

	/**
	 * Synchronises the fair list. It sends the stored Fairs version, saves the meta token, then
	 * stores or deletes each fair by its Id. The stored version moves forward only when the Fairs
	 * array is non-empty. Any exception, including a database error, is turned into a returned
	 * error text, and an empty string means success or no response.
	 */
	public static String getFairList(int appId) {
		String ErrorMsg = "";

		SQLiteDatabase db = null;
		// Version key Fairs with sub id 0. A value above 0 is sent so the server can limit the
		// reply.
		long version = MyApplication.dbRevierInfo.getVersion("Fairs", 0, 0L);
		String szResponse;
		String szQuery = "";

		if (version > 0)
			szQuery = "&version=" + Long.toString(version);

		// Abfrage der Messe
		szResponse = NetworkHelper.networkQuery(DIALOG_URL + "fairs.php?idApp="
				+ appId + "&UID=" + Constants.UID_STRING + "&AGENT="
				+ Constants.AGENTSTRING_URLENCODED + szQuery);

		if (szResponse != "") {
			try {

				// Abfrage der JSON Formatierten Daten

				JSONObject APIResponse = new JSONObject(szResponse);
				// The writable handle is requested only after the response parsed as JSON.
				db = MyApplication.dbRevierInfo.mDb.getDatabase(true);

				if (APIResponse.has("Meta")) {

					JSONArray jsonArrayMeta = APIResponse.getJSONArray("Meta");
					if (jsonArrayMeta != null && jsonArrayMeta.length() > 0) {
						// Datenstand-Token speichern
						JSONObject jsonObjectMeta = jsonArrayMeta
								.getJSONObject(0);
						if (jsonObjectMeta != null) {
							String Token = JSonHelper.getJasonString(
									jsonObjectMeta, "Token");

							// The meta token is stored before any fair rows are touched, so it is
							// saved even when the fair processing that follows fails.
							XConfiguration.writeMetaData(Token);
						}
					}
				}

				if (APIResponse.has("Fairs")) {
					JSONArray jsonArray = APIResponse.getJSONArray("Fairs");
					if (jsonArray != null && jsonArray.length() > 0) {
						int len = jsonArray.length();

						// FairTbl.db_delete receives the whole received array before any fair is
						// inserted.
						FairTbl.db_delete(db, jsonArray, "Fairs", false);

						for (int i = 0; i < len; i++) {

							JSONObject obj = jsonArray.getJSONObject(i);

							if (obj != null) {
								// The version is raised for every entry, deleted ones included.
								// For example, a stored 5 and entries with V 7 and 9 leave 9 to be
								// saved.
								version = Math.max(version,
										JSonHelper.getJasonLong(obj, "V"));
								ContentValues values = FairTbl
										.getContentValues(obj, null, false);

								int idFair = JSonHelper.getJasonInt(obj, "Id");

								// A null result from FairTbl.getContentValues marks the fair for
								// deletion by its Id instead of an insert.
								if (values == null) {
									MyApplication.dbRevierInfo.deleteFair(db,
											idFair);
								} else {
									if (FairTbl.db_insert(db, values, "Fairs") >= 0) {
										version = Math.max(
												version,
												JSonHelper.getJasonLong(obj,
														"V"));
									}
								}
							}
						}

						// Stored under the same key and sub id that were read at the start.
						MyApplication.dbRevierInfo.setVersion("Fairs", 0,
								version);
					}
				}

			} catch (Exception e) {

				e.printStackTrace();
				ErrorMsg = "Error fetching fair data from the web - server! ";
				if (e.getMessage() != null) {
					ErrorMsg += e.getMessage();
				}
			}
		}

		return ErrorMsg;
	}

	/**
	 * Registers or logs in the user under the given mail address and returns the server's code.
	 * The user row is loaded, or created when none exists, and updated from the first data
	 * element. It is saved even after a parse failure, but not when the response is empty; in that
	 * case the code already on the loaded or new object is returned.
	 */
	public static Integer regUser(String sGoogleMail) {

		// register/login user
		String szResponse = NetworkHelper.networkQuery(KARTENWERFT_URL_API2
				+ "&q=regUser" + getBaseUrlwithDeviceId(false) + "&googlemail="
				+ android.net.Uri.encode(sGoogleMail));

		UserTbl user = MyApplication.dbRevierInfo.getUser();
		if (user == null) {
			user = new UserTbl(sGoogleMail, true);
		}

		if (szResponse != "") {

			try {

				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("response"))
				{

					JSONObject objResponse = APIResponse.getJSONObject("response");

					// The code is taken from the response object itself, not from its data
					// element.
					user.regUserCode = JSonHelper.getJasonInt(objResponse, "Code");

					if (objResponse.has("data")) {
						JSONArray jsonArrayData = objResponse.getJSONArray("data");
						if (jsonArrayData.length() > 0) {
							JSONObject objData = jsonArrayData.getJSONObject(0);
							if (objData != null) {
								user.appShopUrl = JSonHelper.getJasonString(objData, "ShopUrl");
								user.appIsRegistered = JSonHelper.getJasonInt(objData, "AppIsRegistered");
								user.numRegDevices = JSonHelper.getJasonInt(objData, "NumRegDevices");
							}
						}
					}
				}

			} catch (JSONException e) {
				// Code 100 marks a response that could not be parsed, and the finally block still
				// stores it.
				user.regUserCode = 100;
				e.printStackTrace();
			} finally {
				if (user != null) {
					// Only codes 10 and 13 copy the given mail onto the user. Other codes keep
					// googleMail as it was loaded or constructed.
					if((user.regUserCode == 10) || (user.regUserCode == 13)) {
						user.googleMail = sGoogleMail;
					}
					MyApplication.dbRevierInfo.insertUser(user);
				}
			}
		}
		return user.regUserCode;
	}


	/**
	 * Uploads the given text as the profile payload, with navpro=1, for the mail account stored in
	 * the profile. Without such an account no request is made and an empty string is returned.
	 * Otherwise the server code is returned, or "0" when the response is empty or has no response
	 * object.
	 */
	public static String Upload_Navpro(String navpro) {

		String sGoogleMail = MyApplication.getProfileString("google_user_account", "");
		if(TextUtils.isEmpty(sGoogleMail))return "";

		int Code = 0;

		String szResponse = NetworkHelper.networkQuery(KARTENWERFT_URL_API2
				+ "&q=setprofile" + getBaseUrlwithDeviceId(false) + "&googlemail=" + android.net.Uri.encode(sGoogleMail) + "&payload=" + android.net.Uri.encode(navpro) + "&navpro=1");

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("response")) {
					JSONObject objResponse = APIResponse
							.getJSONObject("response");

					Code = JSonHelper.getJasonInt(objResponse, "Code");

					if (objResponse.has("data")) {
						JSONArray jsonArrayData = objResponse
								.getJSONArray("data");
						if (jsonArrayData.length() > 0) {
							jsonArrayData.getJSONObject(0);
						}
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		return String.valueOf(Code);
	}



	/**
	 * State 1 sends the set request, and every other value sends the unset request, so 0 and 2
	 * both unset. Returns the server code as text, or "0" when nothing usable came back.
	 */
	public static String updateRevierMeldungKorrektur(int iState, int revier_meldung_id) {

		String szMethod = (iState == 1) ? "setRevierMeldungKorrektur" : "unsetRevierMeldungKorrektur";
		int Code = 0;

		String szResponse = NetworkHelper.networkQuery(KARTENWERFT_URL_API2
				+ "&q=" + szMethod + "&revier_meldung_id=" + revier_meldung_id + getBaseUrlwithDeviceId(true));

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("response")) {
					JSONObject objResponse = APIResponse.getJSONObject("response");

					Code = JSonHelper.getJasonInt(objResponse, "Code");

					if (objResponse.has("data")) {
						JSONArray jsonArrayData = objResponse.getJSONArray("data");
						if (jsonArrayData.length() > 0) {
							jsonArrayData.getJSONObject(0);
						}
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		return String.valueOf(Code);
	}


	/**
	 * Sends the profile fields of a freshly built UserTbl, not of the stored user row. Which
	 * values that object holds is decided by the UserTbl constructor. Returns an empty string
	 * without a stored account, and otherwise the server code as text.
	 */
	public static String setUserProfile() {

		String sGoogleMail = MyApplication.getProfileString("google_user_account", "");
		if(TextUtils.isEmpty(sGoogleMail))return "";

		UserTbl user = new UserTbl(sGoogleMail, true);

		int Code = 0;

		String szResponse = NetworkHelper.networkQuery(KARTENWERFT_URL_API2
				+ "&q=setprofile" + getBaseUrlwithDeviceId(false) + "&googlemail=" + android.net.Uri.encode(sGoogleMail)
				+ "&vorname=" + android.net.Uri.encode(user.Vorname)
				+ "&nachname=" + android.net.Uri.encode(user.Nachname)
				+ "&schiffsname=" + android.net.Uri.encode(user.Schiffsname)
				+ "&schiffstyp=" + android.net.Uri.encode(user.Schiffstyp)
				+ "&heimathafen=" + android.net.Uri.encode(user.Heimathafen)
				+ "&telefon=" + android.net.Uri.encode(user.Tel)
				+ "&mobil=" + android.net.Uri.encode(user.Mobil)
				+ "&strasse=" + android.net.Uri.encode(user.Strasse)
				+ "&plz=" + android.net.Uri.encode(user.Plz)
				+ "&ort=" + android.net.Uri.encode(user.Ort)
				+ "&land=" + android.net.Uri.encode(user.Land)
				);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("response"))
				{

					JSONObject objResponse = APIResponse
							.getJSONObject("response");

					Code = JSonHelper.getJasonInt(objResponse, "Code");

					if (objResponse.has("data")) {
						JSONArray jsonArrayData = objResponse
								.getJSONArray("data");
						if (jsonArrayData.length() > 0) {
							jsonArrayData.getJSONObject(0);
						}
					}
				}

			} catch (JSONException e) {

				user.regUserCode = 100;
				e.printStackTrace();
			}

		}

		return String.valueOf(Code);
	}


	/**
	 * Asks the server for a single patch file of an atlas and records the returned code, file name
	 * and size on the patch. The row is written through updateAtlasPatch whenever a response
	 * arrived, even one that failed to parse.
	 */
	public static String getAtlas_DownloadPatch(String sKeyUrlEnc, AtlasPatchTbl patch)
	{
		if(patch == null)return "";
		int Code = 0;

		String url = KARTENWERFT_URL_API2
				+ "&q=getAtlas" + getBaseUrlwithDeviceId(true)
				+ "&download=1";

		url += "&atlasid=" + patch.AtlasId;
		url += "&patchuid=" + patch.Uid;

		// The key is appended without encoding here, so the caller must pass it already URL-safe.
		if(sKeyUrlEnc.length() > 0){
			url += "&productkey=" + sKeyUrlEnc;
		}

		String szResponse = NetworkHelper.networkQuery(url);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("response"))
				{

					JSONObject objResponse = APIResponse
							.getJSONObject("response");

					Code = JSonHelper.getJasonInt(objResponse, "Code");

					patch.Code = Code;
					patch.FileName = JSonHelper.getJasonString(objResponse, "FileName");
					patch.FileSize = JSonHelper.getJasonInt(objResponse, "FileSize");

				}

			} catch (JSONException e) {

				e.printStackTrace();
			}finally{
				MyApplication.dbRevierInfo.updateAtlasPatch(patch);
			}
		}

		// The result uses the patch's own Code. When no response arrived, the value already on the
		// patch decides what is returned.
		if(patch.Code == 0)return "";
		return String.valueOf(patch.Code);
	}

	/**
	 * Requests the download data of an atlas with download=1 and the stored product key. File name
	 * and size are copied onto the atlas for every parsed response, but the row is saved only for
	 * codes 10 and 20. Returns the code as text, or an empty string for code 0 or no response.
	 */
	public static String getAtlas_Download(AtlasTbl atlas)
	{

		if(atlas == null)return "";

		boolean insertUpdate = true;
		int Code = 0;

		String url = KARTENWERFT_URL_API2
				+ "&q=getAtlas" + getBaseUrlwithDeviceId(true)
				+ "&download=1";

		url += "&atlasid=" + atlas.AtlasId;

		if(atlas.ProductKey.length() > 0){
			url += "&productkey=" + atlas.ProductKey;
		}

		String szResponse = NetworkHelper.networkQuery(url);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("response"))
				{

					JSONObject objResponse = APIResponse
							.getJSONObject("response");

					Code = JSonHelper.getJasonInt(objResponse, "Code");

					atlas.FileName = JSonHelper.getJasonString(objResponse, "FileName");
					atlas.FileSize = JSonHelper.getJasonInt(objResponse, "FileSize");

					// Codes 11 to 19 and 21 clear ProductKey on the passed object only, because
					// insertUpdate is false and updateAtlas is not called. Any other code also
					// skips the save.
					switch (Code) {
					case 20:
					case 10:
						break;
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 21:
						atlas.ProductKey = "";
						insertUpdate = false;
						break;
					default:
						insertUpdate = false;
						break;
					}
				}
				else
				{
					insertUpdate = false;
				}

			} catch (JSONException e) {

				insertUpdate = false;
				e.printStackTrace();
			}

			if(insertUpdate)
			{
				MyApplication.dbRevierInfo.updateAtlas(atlas);
			}
		}

		if(Code == 0)return "";
		return String.valueOf(Code);
	}

	/**
	 * Activates an atlas with the given key (download=0) and rebuilds its patch rows from the
	 * Files list. Codes 10 and 20 store the key on the atlas, save it, and then reload all atlas
	 * metadata incrementally. Returns the code as text, or an empty string for code 0 or no
	 * response.
	 */
	public static String getAtlas_Activate(String sKeyUrlEnc, AtlasTbl atlas)
	{

		if(atlas == null)return "";

		boolean insertUpdate = false;
		int Code = 0;
		SQLiteDatabase db = null;

		String url = KARTENWERFT_URL_API2
				+ "&q=getAtlas" + getBaseUrlwithDeviceId(true)
				+ "&download=0";

		url += "&atlasid=" + atlas.AtlasId;

		if(sKeyUrlEnc.length() > 0){
			url += "&productkey=" + sKeyUrlEnc;
		}

		String szResponse = NetworkHelper.networkQuery(url);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);

				if (APIResponse.has("response"))
				{

					JSONObject objResponse = APIResponse
							.getJSONObject("response");

					Code = JSonHelper.getJasonInt(objResponse, "Code");

					atlas.FileName = JSonHelper.getJasonString(objResponse, "FileName");
					atlas.FileSize = JSonHelper.getJasonInt(objResponse, "FileSize");

					db = MyApplication.dbRevierInfo.mDb.getDatabase(true);

					// Patches are deleted and re-inserted before the code is checked, so this
					// happens for any code whose response carries a Files list.
					if (objResponse.has("Files"))
					{

						MyApplication.dbRevierInfo.deleteAtlasPatch(db,atlas.AtlasId);

						JSONArray files = objResponse.getJSONArray("Files");

						for (int i=0; i < files.length(); i++)
						{
							JSONObject d = files.getJSONObject(i);
							if(d.has("Type")){
								AtlasPatchTbl AtlasOrPatch = new AtlasPatchTbl(atlas.AtlasId,d);
								// An entry of type Atlas updates the file fields of the atlas in
								// memory, and an entry of type Patch becomes a patch row. Other
								// types are ignored.
								if(AtlasOrPatch.Type.equalsIgnoreCase("Atlas")){
									atlas = addAtlasFileFromJson(atlas, AtlasOrPatch);
								}
								if(AtlasOrPatch.Type.equalsIgnoreCase("Patch")){
									MyApplication.dbRevierInfo.insertAtlasPatch(db,AtlasOrPatch);
								}
							}
						}
					}

					// insertUpdate can only become true here, so a parse error earlier in the try
					// leaves the atlas unsaved and skips the metadata reload.
					switch (Code) {
					case 10:
					case 20:
						atlas.ProductKey = sKeyUrlEnc;
						insertUpdate = true;
						break;
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 21:
					case 22:
						// Codes 11 to 19, 21 and 22 clear the key on the passed object. The list
						// includes 22, which getAtlas_Download does not treat this way.
						atlas.ProductKey = "";
						insertUpdate = false;
						break;
					default:
						insertUpdate = false;
						break;
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}finally{

				if(insertUpdate)
				{
					if(db != null)
					{
						// The handle opened above is closed before updateAtlas and the metadata
						// reload run.
						db.close();
					}
					MyApplication.dbRevierInfo.updateAtlas(atlas);
					// Atlas-Metadaten neu vom Server holen
					getAtlasMeta(true);
				}
			}
		}

		if(Code == 0)return "";
		return String.valueOf(Code);
	}

	/**
	 * Copies validity range, file uid, name, size and creation time from an entry of type Atlas
	 * onto the atlas. It changes the passed object and returns that same object. Entries of any
	 * other type leave it untouched.
	 */
	static AtlasTbl addAtlasFileFromJson(AtlasTbl atlas, AtlasPatchTbl AtlasOrPatch){

		if(AtlasOrPatch.Type.equalsIgnoreCase("Atlas")){
			atlas.ValidFrom = AtlasOrPatch.ValidFrom;
			atlas.ValidTo = AtlasOrPatch.ValidTo;
			atlas.FileUid = AtlasOrPatch.Uid;
			atlas.FileName = AtlasOrPatch.FileName;
			atlas.FileSize = AtlasOrPatch.FileSize;
			atlas.FileCreation = AtlasOrPatch.Creation;
		}
		return atlas;
	}

	/**
	 * Asks the server to extend the service period of a stored atlas, sending the service key and
	 * the atlas's product key when each is non-empty. Unlike the getAtlas requests, code 0 means
	 * success here. On success the new end date is saved. Returns the wrapped response as JSON
	 * text, an error result with code 601 on a parse failure, or an empty string when the atlas is
	 * unknown or nothing came back.
	 */
	public static String ExtendRevierService(String sServiceKey, int AtlasId) {

		boolean updateAtlas = false;
		AtlasTbl atlas = MyApplication.dbRevierInfo.getAtlasById(AtlasId);
		if(atlas == null)return "";
		ResultMsgExtendService result = null;

		String url = KARTENWERFT_URL_API2 + "&q=extendService" + getBaseUrlwithDeviceId(true);

		url += "&atlasid=" + AtlasId;

		if(sServiceKey.length() > 0){
			url += "&servicekey=" + sServiceKey;
		}
		if(!TextUtils.isEmpty(atlas.ProductKey)){
			url += "&productkey=" + atlas.ProductKey;
		}

		String szResponse = NetworkHelper.networkQuery(url);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);
				if(APIResponse.has("response")){

					JSONObject objResponse = APIResponse.getJSONObject("response");

					int code = JSonHelper.getJasonInt(objResponse, "Code");
					JSonHelper.getJasonString(objResponse, "CodeText");

					if(code == 0){
						long expires = JSonHelper.getJasonLong(objResponse, "NewValidTo");

						// NewValidTo is read as seconds and multiplied by 1000 to get milliseconds
						// for Timestamp2Date. For example, 1700000000 becomes 1700000000000.
						atlas.ValidTo = stringhelper.Timestamp2Date(expires * 1000);
						updateAtlas = true;
					}

					result = new ResultMsgExtendService(objResponse.toString());

				}
			} catch (JSONException e) {
				String ErrorMsg = "Fehler bei der Verl\u00e4ngerung des ServiceKey! ";
				if (e.getMessage() != null) {
					ErrorMsg += e.getMessage();
				}

				result = new ResultMsgExtendService(601,ErrorMsg);

				e.printStackTrace();

			}finally{
				// The atlas is saved in finally, but only when code 0 set updateAtlas.
				if(updateAtlas)MyApplication.dbRevierInfo.updateAtlas(atlas);
			}
		}


		if(result == null)return "";
		return result.getJsonString();
	}

	/**
	 * Requests a service key for a stored atlas and sends its product key when one is set. The
	 * whole response object is handed to ResultMessageAcquireServiceKey as text, and nothing is
	 * written locally. A parse failure gives code 601 with an empty key and the error text.
	 */
	public static String acquireServiceKey(int AtlasId) {

		AtlasTbl atlas = MyApplication.dbRevierInfo.getAtlasById(AtlasId);
		if(atlas == null)return "";
		ResultMessageAcquireServiceKey result = null;

		String url = KARTENWERFT_URL_API2 + "&q=acquireServiceKey" + getBaseUrlwithDeviceId(true);

		url += "&atlasid=" + AtlasId;

		if(!TextUtils.isEmpty(atlas.ProductKey)){
			url += "&productkey=" + atlas.ProductKey;
		}

		String szResponse = NetworkHelper.networkQuery(url);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);
				if(APIResponse.has("response")){

					JSONObject objResponse = APIResponse.getJSONObject("response");

					int code = JSonHelper.getJasonInt(objResponse, "Code");
					JSonHelper.getJasonString(objResponse, "CodeText");

					if(code == 0){
						JSonHelper.getJasonString(objResponse, "ServiceKey");
					}

					result = new ResultMessageAcquireServiceKey(objResponse.toString());

				}
			} catch (JSONException e) {
				String ErrorMsg = "Fehler bei der Anforderung des ServiceKey! ";
				if (e.getMessage() != null) {
					ErrorMsg += e.getMessage();
				}

				result = new ResultMessageAcquireServiceKey(601,"",ErrorMsg);

				e.printStackTrace();
			}
		}

		if(result == null)return "";
		return result.getJsonString();
	}

	/**
	 * Requests a product key for the given atlas id without looking the atlas up locally. On code
	 * 0 the key is kept in the profile under tmpProductKey followed by the id; for atlas 42 that
	 * key is tmpProductKey42.
	 */
	public static String acquireAtlasProductKey (int AtlasId) {

		ResultMsgExtendService result = null;

		String url = KARTENWERFT_URL_API2 + "&q=acquireAtlasProductKey" + getBaseUrlwithDeviceId(true);

		url += "&atlasid=" + AtlasId;

		String szResponse = NetworkHelper.networkQuery(url);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);
				if(APIResponse.has("response")){

					JSONObject objResponse = APIResponse.getJSONObject("response");

					int code = JSonHelper.getJasonInt(objResponse, "Code");
					JSonHelper.getJasonString(objResponse, "CodeText");

					if(code == 0){
						String ProductKey = JSonHelper.getJasonString(objResponse, "ProductKey");
						MyApplication.writeProfileString("tmpProductKey" + AtlasId,ProductKey);
					}

					result = new ResultMsgExtendService(objResponse.toString());

				}
			} catch (JSONException e) {
				String ErrorMsg = "Fehler bei der Anforderung des ProductKey! ";
				if (e.getMessage() != null) {
					ErrorMsg += e.getMessage();
				}

				result = new ResultMsgExtendService(601,ErrorMsg);

				e.printStackTrace();
			}
		}

		if(result == null)return "";
		return result.getJsonString();
	}

	/**
	 * Releases a service key for an atlas. The key parameter is always appended, even when empty.
	 * On code 0 the profile entry tmpServiceKey followed by the atlas id is cleared to an empty
	 * string.
	 */
	public static String releaseServiceKey (String sServiceKey, int AtlasId) {

		ResultMsgExtendService result = null;

		String url = KARTENWERFT_URL_API2 + "&q=releaseServiceKey" + getBaseUrlwithDeviceId(true);

		url += "&atlasid=" + AtlasId;

		url +=  "&servicekey=" + sServiceKey;

		String szResponse = NetworkHelper.networkQuery(url);

		if (szResponse != "") {
			try {
				JSONObject APIResponse = new JSONObject(szResponse);
				if(APIResponse.has("response")){

					JSONObject objResponse = APIResponse.getJSONObject("response");

					int code = JSonHelper.getJasonInt(objResponse, "Code");
					JSonHelper.getJasonString(objResponse, "CodeText");

					if(code == 0){
						MyApplication.writeProfileString("tmpServiceKey" + AtlasId,"");
					}

					result = new ResultMsgExtendService(objResponse.toString());

				}
			} catch (JSONException e) {
				String ErrorMsg = "Fehler bei der Freigabe des ServiceKey! ";
				if (e.getMessage() != null) {
					ErrorMsg += e.getMessage();
				}

				result = new ResultMsgExtendService(601,ErrorMsg);

				e.printStackTrace();
			}
		}

		if(result == null)return "";
		return result.getJsonString();
	}


	/**
	 * Returns a parameter string that starts with an ampersand, so it can be appended to a URL
	 * that already has a query. The mail, device id and navpro parameters are added only when the
	 * flag is set and the user is registered. The platform, model, OS release and app version are
	 * always added.
	 */
	static String getBaseUrl(boolean bWithGoogleAppEngineMail)
	{
		UserTbl user = MyApplication.dbRevierInfo.getUser();

		String url1 = "";

		if(bWithGoogleAppEngineMail && MyApplication.UserIsRegistered()) {
			url1 += "&googlemail=" + android.net.Uri.encode(user.googleMail) + "&device_id=" + Constants.UID_STRING;
			int iNavpro = MyApplication.getProfileInt("navpro",-1);
			// A navpro value of -1, the default when none is stored, leaves the parameter off. A
			// stored 1 adds navpro=1.
			if(iNavpro >= 0) url1 += "&navpro=" + iNavpro;
		}

		url1 += 	"&plattform_id=android"
				+ "&model_id=" + Constants.AGENTSTRING_URLENCODED
				+ "&device=" + Build.VERSION.RELEASE
				+ "&appversion=" + Constants.APPVERSION;

		return url1;
	}

	/**
	 * Same as getBaseUrl, except that device_id is always sent and not only together with the mail
	 * address.
	 */
	static String getBaseUrlwithDeviceId(boolean bWithGoogleAppEngineMail)
	{
		UserTbl user = MyApplication.dbRevierInfo.getUser();

		String url1 = "";

		if(bWithGoogleAppEngineMail && MyApplication.UserIsRegistered()) {
			url1 += "&googlemail=" + android.net.Uri.encode(user.googleMail);
			int iNavpro = MyApplication.getProfileInt("navpro",-1);
			if(iNavpro >= 0) url1 += "&navpro=" + iNavpro;
		}

		url1 += "&device_id=" + Constants.UID_STRING
				+ "&plattform_id=android"
				+ "&model_id=" + Constants.AGENTSTRING_URLENCODED
				+ "&device=" + Build.VERSION.RELEASE
				+ "&appversion=" + Constants.APPVERSION;

		return url1;
	}

   /**
    * Synchronises all atlas metadata in one transaction. It removes atlases and patches that are
    * no longer delivered, then inserts each atlas with its file and patch rows, its outline
    * points, and its sections with their maps. It also stores the user profile sent with the
    * response and saves the highest version seen. Returns the server code as text: "0" when no
    * response arrived, an empty string for code 23, or an error text when anything throws.
    */
   public static String getAtlasMeta(boolean bIncremental)
   {
        List<ContentValues> atlasArray = new ArrayList<ContentValues>();

    	SQLiteDatabase db = null;
    	int Code = 0;

		long version = MyApplication.dbRevierInfo.getVersion("Atlas", 0, 0);

		String url1 = KARTENWERFT_URL_API2 + getBaseUrl(true) + "&q=getAtlasMeta";

		// A full reload sends version 0 when something is stored. An incremental call sends no
		// version parameter at all.
		if (bIncremental == false && version > 0)
		{
				url1 += "&version=" + 0;
		}

		if(XConfiguration.UserRightShowApiUmschalterEnabelEmailChange){
			url1 += "&includeTestMaps=1";
		}

		String szResponse = NetworkHelper.networkQuery(url1);

		String error = "";

		long currentMaxVersion = version;


		if (szResponse != "") {
			try {
				JSONObject o = new JSONObject(szResponse);

				db = MyApplication.dbRevierInfo.mDb.getDatabase(true);
				if (o.has("response"))
				{
					JSONObject objResponse = o.getJSONObject("response");

					Code = JSonHelper.getJasonInt(objResponse, "Code");

					// Codes 200, 14 and 12 set the profile flag allgemein_deletedatabase and
					// return at once. No rows are written and the version stays unchanged.
					if(Code == 200 || Code == 14 || Code == 12){
						MyApplication.writeProfileBoolean("allgemein_deletedatabase",true);
						return String.valueOf(Code);
					}

					if (objResponse.has("mapinfo")) {
						JSONArray jsonArray = objResponse.getJSONArray("mapinfo");

						if (jsonArray != null) {
							int len = jsonArray.length();

							// All deletions and inserts below share this transaction. An exception
							// in any helper reaches the catch block, which ends the transaction
							// without marking it successful.
							db.beginTransaction();

							// nicht mehr gelieferte Atlanten und Patches entfernen
							BaseDataTableKartenwerft.db_delete(db, jsonArray,"Atlas", "atlasid", false);

							BaseDataTableKartenwerft.db_delete(db, jsonArray,"AtlasPatch", "atlasId", false);

							for (int i = 0; i < len; i++)
							{

								// The file list is collected per atlas, so it is cleared before
								// each entry to keep one atlas's files out of the next one.
								atlasArray.clear();

								JSONObject obj = jsonArray.getJSONObject(i);

								if (obj != null)
								{
									currentMaxVersion = Math.max(currentMaxVersion,JSonHelper.getJasonLong(obj, "version"));
									ContentValues values = AtlasTbl.getContentValues(obj);
									int AtlasId = JSonHelper.getJasonInt(obj, "atlasid");
									int CategoryId = JSonHelper.getJasonInt(obj, "category_id");

									// Entries where either the atlas id or the category id is 0
									// are skipped entirely.
									if(AtlasId != 0 && CategoryId != 0)
									{
										if (values == null)
										{
											// Karte soll geloescht werden
											MyApplication.dbRevierInfo.deleteAtlas(db,AtlasId);
										}else{

											if(obj.has("Files"))
											{
												JSONArray files = obj.getJSONArray("Files");

												for (int j=0; j < files.length(); j++)
												{
													JSONObject d = files.getJSONObject(j);
													if(d.has("Type")){
														String sType = JSonHelper.getJasonString(d, "Type");
														// Every file entry with a Type whose values build
														// becomes a patch table row, whatever its type. An
														// entry of type Atlas also copies its file data into
														// the atlas row values.
														ContentValues AtlasOrPatchValues = AtlasPatchTbl.getContentValues(AtlasId, d);

														if(AtlasOrPatchValues != null) {

															if(sType.equalsIgnoreCase("Atlas")){
																AtlasPatchTbl AtlasOrPatch = new AtlasPatchTbl(AtlasId,d);
																values = AtlasTbl.updateContentValuesForAtlasFile(values, AtlasOrPatch);
															}
															atlasArray.add(AtlasOrPatchValues);
														}
													}
												}
											}

											// Child data is replaced only after the atlas row was
											// inserted. Outline points use parent type 0, and the
											// sections are keyed by the category id.
											if (BaseDataTableKartenwerft.db_insert(db, values, "Atlas") >= 0)
											{
												currentMaxVersion = Math.max(currentMaxVersion,JSonHelper.getJasonLong(obj, "version"));

												getPolyPoints(db, obj, AtlasId, 0);
												getRevierAbschnitte(db,obj,CategoryId);

												// The old patches of this atlas are removed first,
												// so the collected list fully replaces them.
												MyApplication.dbRevierInfo.deleteAtlasPatch(db,AtlasId);

												for(ContentValues values2 : atlasArray) {
													BaseDataTableKartenwerft.db_insert(db, values2,"AtlasPatch");
												}
											}
										}
									}
								}
							}

							db.setTransactionSuccessful();
							db.endTransaction();
						}
					}

					if(objResponse.has("User")){

						JSONArray jsonArray = objResponse.getJSONArray("User");

						if (jsonArray != null)
						{
							if(jsonArray.length() > 0)
							{
								JSONObject obj = jsonArray.getJSONObject(0);
								// The user entry's version also counts toward the stored Atlas
								// version.
								currentMaxVersion = Math.max(currentMaxVersion,JSonHelper.getJasonLong(obj, "version"));
								UserTbl user = UserTbl.getUserProfileFromJson(obj);

								MyApplication.dbRevierInfo.writeUser2Profile(user);
							}
						}
					}


					MyApplication.dbRevierInfo.setVersion("Atlas", 0, currentMaxVersion);
				}
			} catch (Exception e) {

				// Ending the transaction without marking it successful discards every row written
				// since beginTransaction.
				if (db != null && db.inTransaction())
				{
					db.endTransaction();
				}

				e.printStackTrace();

				error = "Error getAtlasMeta! ";
				if (e.getMessage() != null) error += e.getMessage();
				return error;
			}
		}

		if(Code == 23) return "";
		return String.valueOf(Code);
	}

    /**
     * Replaces all sections stored under the category id. Each section is inserted with that id,
     * and its own category_id is passed on as the section id for its maps. A section whose values
     * come back null is skipped together with its maps. A missing revierabschnitte key leaves the
     * stored sections as they are.
     */
    static private void getRevierAbschnitte(SQLiteDatabase db, JSONObject jObject, int CategoryId) throws JSONException
    {

    	int AbschnittId = 0;

    	if (jObject.has("revierabschnitte"))
    	{
    		JSONArray jsonArray = jObject.getJSONArray("revierabschnitte");

    		if (jsonArray != null)
    		{
    			int len = jsonArray.length();

    			// Revierabschnitte komplett loeschen und neu anlegen
    			db.delete("RevierAbschnitt", "idAtlas=? ", new String[] { String.valueOf(CategoryId) });

    			for (int i = 0; i < len; i++)
    	    	{
    	    		JSONObject obj = jsonArray.getJSONObject(i);

    	    		if (obj != null)
    	    		{
    	    			ContentValues values = RevierAbschnittTbl.getContentValues(obj,CategoryId);
    	    			AbschnittId = JSonHelper.getJasonInt(obj, "category_id");

    	    			if (values != null)
    	    			{
    	    				if (BaseDataTableKartenwerft.db_insert(db, values, "RevierAbschnitt") >= 0)
    	    				{
    	    					getMaps(db, obj, CategoryId, AbschnittId);
    	    				}
    	    			}
    	    		}
    	    	}
    		}
    	}
    }

    /**
     * Replaces the maps of one section and then the outline points of each inserted map, which use
     * parent type 1 and the map's own category_id. The AtlasId parameter receives the category id
     * passed by getRevierAbschnitte. Without a maps key the stored maps stay.
     */
    private static void getMaps(SQLiteDatabase db, JSONObject jObject, int AtlasId, int AbschnittId) throws JSONException
    {
    	int MapId = 0;
    	if (jObject.has("maps"))
    	{
    		JSONArray jsonArray = jObject.getJSONArray("maps");

    		if (jsonArray != null)
    		{
    			// Maps komplett loeschen und neu anlegen
    	    	db.delete("Map", "idRevierAbschnitt=? ", new String[] { String.valueOf(AbschnittId) });
    	    	int len = jsonArray.length();

    	    		for (int i = 0; i < len; i++)
    	    		{
    	    			JSONObject obj = jsonArray.getJSONObject(i);

    	    			if (obj != null)
    	    			{

    	    				ContentValues values = MapTbl.getContentValues(obj,AtlasId,AbschnittId);
    	    				MapId = JSonHelper.getJasonInt(obj, "category_id");

    	    				if (values != null)
    	    				{
    	    					if(BaseDataTableKartenwerft.db_insert(db, values, "Map") >= 0)
    	    					{
    	    						getPolyPoints(db, obj, MapId, 1);
    	    					}
    	    				}

    	    			}
    	    		}

    		}
    	}
    }

    /**
     * Replaces the outline points of one parent. A parent is identified by its id together with a
     * type: 0 for an atlas, 1 for a map, or the hint type id when getRevierHinweis calls it. When
     * the polypoints key is absent, nothing is deleted.
     */
    private static void getPolyPoints(SQLiteDatabase db, JSONObject jObject, int atlasOrMapId, int AtlasOrMapType) throws JSONException
    {

    	if (jObject.has("polypoints"))
    	{
    		JSONArray jsonArray = jObject.getJSONArray("polypoints");

    		if (jsonArray != null)
    		{
    			// PolyPunkte komplett loeschen und neu anlegen
    			db.delete("PolyPoints", "idParent=? and type= ?", new String[] { String.valueOf(atlasOrMapId), String.valueOf(AtlasOrMapType) });
    			int len = jsonArray.length();

    				for (int i = 0; i < len; i++)
    				{
    					JSONObject obj = jsonArray.getJSONObject(i);

    					if (obj != null)
    					{

    						ContentValues values = PolyPointTbl.getContentValues(obj, atlasOrMapId, AtlasOrMapType);

   							// The insert result is not checked, so a point that fails to insert
   							// does not stop the remaining points.
   							BaseDataTableKartenwerft.db_insert(db, values, "PolyPoints");

    					}
    				}

    		}
    	}
    }

	/**
	 * Returns the title of the first message for the category, or an empty string when the id is 0
	 * or below, nothing was returned, or parsing failed. The category goes out as uid here, while
	 * getRevierMeldung sends it as category_id.
	 */
	public static String getVerlagsMeldung(int MapCategoryId)
	{
		String szTitle = "";

		if(MapCategoryId > 0)
		{
			String szCategoryId = "&uid=" + MapCategoryId;

			String szResponse = NetworkHelper.networkQuery(KARTENWERFT_URL_API2
					+ getBaseUrl(true) + "&q=getRevierMeldung" + szCategoryId);

			if (szResponse != "") {
				try {
					JSONObject APIResponse = new JSONObject(szResponse);

					if (APIResponse.has("response")) {
						JSONObject objResponse = APIResponse.getJSONObject("response");

						if (objResponse.has("messages")) {
							JSONArray jsonArray = objResponse.getJSONArray("messages");

							if (jsonArray != null && jsonArray.length() > 0) {
								JSONObject obj = jsonArray.getJSONObject(0);
								if(obj != null)
								{
									szTitle = JSonHelper.getJasonString(obj, "title");
								}

							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return szTitle;
	}

	/**
	 * Synchronises the messages of one map category inside a transaction. After commit it maps
	 * cached images onto the rows and stores the version under the category id. Returns an empty
	 * string on success or when nothing was returned, otherwise an error text.
	 */
	public static String getRevierMeldung(int MapCategoryId)
	{
		SQLiteDatabase db = MyApplication.dbRevierInfo.mDb.getDatabase(true);

		String error = "";

		if(MapCategoryId > 0)
		{
			String szCategoryId = "&category_id=" + MapCategoryId;

			String szResponse = NetworkHelper.networkQuery(KARTENWERFT_URL_API2
					+ getBaseUrl(true) + "&q=getRevierMeldung" + szCategoryId);

			if (szResponse != "") {
				try {
					JSONObject APIResponse = new JSONObject(szResponse);

					if (APIResponse.has("response")) {
						JSONObject objResponse = APIResponse.getJSONObject("response");

						if (objResponse.has("messages")) {
							JSONArray jsonArray = objResponse.getJSONArray("messages");

							if (jsonArray != null && jsonArray.length() > 0) {

								int len = jsonArray.length();

								db.beginTransaction();

								// The whole received list goes to db_delete, keyed by the uid
								// column, before the rows are written.
								BaseDataTableKartenwerft.db_delete(db, jsonArray,"RevierMeldungen", "uid", false);

								// Starts at 0 rather than at the stored version, so the saved
								// version is the highest one in this response. Versions 3 and 8
								// save 8.
								long version = 0;

								for (int i = 0; i < len; i++) {

									JSONObject obj = jsonArray.getJSONObject(i);

									if (obj != null) {

										version = Math.max(version,
												JSonHelper.getJasonLong(obj, "version"));

										ContentValues values = RevierMeldungTbl.getContentValues(obj, MapCategoryId);
										int dbId = JSonHelper.getJasonInt(obj, "uid");

										// A null result from RevierMeldungTbl.getContentValues
										// means the message is removed by its uid.
										if (values == null) {
											MyApplication.dbRevierInfo.deleteRevierMeldung(db, dbId);
										} else {
											if (BaseDataTableKartenwerft.db_insert(db, values, "RevierMeldungen") >= 0) {
												version = Math.max(version,
														JSonHelper.getJasonLong(obj, "version"));
											}
										}
									}
								}

								db.setTransactionSuccessful();
								// The transaction must be ended before synchronizeImagesForAtlas,
								// which starts its own transaction on the same handle.
								db.endTransaction();

								AtlasTbl atlas = MyApplication.dbRevierInfo.getAtlasByCatId(MapCategoryId);
								if(atlas != null){
									Web2DatabaseBridge.synchronizeImagesForAtlas(db, atlas.AtlasId);
								}

								MyApplication.dbRevierInfo.setVersion("RevierMeldungen", MapCategoryId, version);
							}
						}
					}
				} catch (Exception e) {

					if (db != null && db.inTransaction()) {
						db.endTransaction();
					}

					e.printStackTrace();

					error = "Error fetching data from the web - server! ";
					if (e.getMessage() != null) {
						error += e.getMessage();
					}
				}
			}
		}
		return error;
	}


    /**
     * Synchronises the hints of one atlas and their outline points in a transaction, maps cached
     * images onto them, and stores the version under the atlas id. When the atlas carries
     * charterer information and its product key yields a charterer id above 0, the charterer data,
     * images and icons are loaded next. Returns an empty string or an error text.
     */
    public static String getRevierHinweis(AtlasTbl atlas)
    {
    	long version = MyApplication.dbRevierInfo.getVersion("Revierhinweise", atlas.AtlasId, 0);

		String url = "";

		if (version > 0)
		{
			url += "&version=" + version;
		}
		// The version part built above is moved to the end of the query. For atlas 7 and version
		// 12 the result is &q=getRevierHinweis&atlasid=7&version=12.
		url =  	  "&q=getRevierHinweis"
				  +"&atlasid=" + atlas.AtlasId
				  + url;

    	String szResponse;

		url = KARTENWERFT_URL_API2 + getBaseUrl(true) + url;

		// Test maps are requested only when the configuration flag is set and the atlas id is
		// exactly 10.
		if(XConfiguration.UserRightShowApiUmschalterEnabelEmailChange && atlas.AtlasId == 10){
			url += "&includeTestMaps=1";
		}

        szResponse = NetworkHelper.networkQuery(url);

	     SQLiteDatabase db = null;
	     String error = "";

	     if (szResponse != "")
	     {
	    	 int Code = 0;

	    	 try
	    	 {
        		 JSONObject APIResponse = new JSONObject(szResponse);


        		 if (APIResponse.has("response"))
        		 {

        			 JSONObject objResponse = APIResponse.getJSONObject("response");

        			 if(objResponse.has("Code"))
        			 {
        				 // The code is kept only to enrich the error text in the catch block.
        				 Code = JSonHelper.getJasonInt(objResponse, "Code");
        			 }

        			 db = MyApplication.dbRevierInfo.mDb.getDatabase(true);
        			 if (objResponse.has("Revierhinweise"))
        			 {
        				 JSONArray jsonArray = objResponse.getJSONArray("Revierhinweise");

        				 if (jsonArray != null && jsonArray.length() > 0)
        				 {

        					 int len = jsonArray.length();

        					 db.beginTransaction();

        					 MyApplication.dbRevierInfo.deleteRevierHinweise(db, jsonArray);

        					 for (int i = 0; i < len; i++)
        					 {
        						 JSONObject obj = jsonArray.getJSONObject(i);

        						 if (obj != null)
        						 {

        							 // Starts from the stored version, unlike getRevierMeldung, so
        							 // the saved value never falls below what was stored.
        							 version = Math.max(version, JSonHelper.getJasonLong(obj, "version"));

        							 String objId = JSonHelper.getJasonString(obj, "objid");
        							 int dbId = JSonHelper.getJasonInt(obj, "uid");
        							 int typeId = JSonHelper.getJasonInt(obj, "typ_id");

        							 // Revierhinweis id und typid ist ein eindeutiger Schlüssel
        							 ContentValues values = RevierHinweisTbl.getContentValues(obj, atlas.AtlasId);

        							 if(values == null)
        							 {
        								 // Deletion is by object id and type id together, not by
        								 // the uid.
        								 MyApplication.dbRevierInfo.deleteRevierHinweise(db, objId, typeId);
        							 }else{
        								 if(BaseDataTableKartenwerft.db_insert(db, values, "Revierhinweise") >= 0)
        								 {
        									 // The outline points use the hint uid as parent and
        									 // its type id as the point type.
        									 getPolyPoints(db, obj, dbId, typeId);
        									 version = Math.max(version, JSonHelper.getJasonLong(obj, "version"));

        								 }
        							 }
        						 }
        					 }

        					 db.setTransactionSuccessful();
        					 db.endTransaction();

        					 Web2DatabaseBridge.synchronizeImagesForAtlas(db, atlas.AtlasId);

        					 MyApplication.dbRevierInfo.setVersion("Revierhinweise", atlas.AtlasId, version);
        				 }
        			 }

        		 }

        		 // Runs after any parsed response, whether or not it contained hints.
        		 if(atlas.HasChartererRevierInfos()){
        			 int ChartererId = ChartererInfoTbl.getChartererId(atlas.ProductKey);
        			 if(ChartererId > 0){
        				 Web2DatabaseBridge.getChartererInfo(ChartererId, atlas.AtlasId);
        				 Web2DatabaseBridge.downloadRevierhinweisImages(atlas.AtlasId);
        				 Web2DatabaseBridge.downloadRevierhinweisIcons(atlas.AtlasId);
        			 }
        		 }
	    	 }
	    	 catch (Exception e)
	    	 {
	        	if(db != null && db.inTransaction())
	        	{
	        		db.endTransaction();
	        	}

	        	e.printStackTrace();
	        	error = "Fehler bei getRevierHinweis! ";
	        	// The numeric code is added to the text only when it is above 0 and not 10. The
	        	// exception message is always appended when present.
	        	if(Code > 0 && Code != 10)
	        	{
	        		error = "Fehler bei getRevierHinweis!  FehlerCode: " + Code + " ";
	        	}
	        	if(e.getMessage() != null)
	        	{
	        		error += e.getLocalizedMessage();
	        	}
	    	 }
	     }

		return error;
	}

/**
 * Imports the charterer routes and point hints of an atlas. The atlas id alone goes into the
 * request, and the charterer id is only written into the stored rows. If the hash matches the
 * stored one case-insensitively, nothing changes and an empty string is returned. Otherwise the
 * old charterer data of the atlas is deleted, and new data is written in a transaction when a
 * types list is present. Returns an empty string on success or no response, and the exception
 * message on failure.
 */
public static String getChartererInfo(int ChartererId, int AtlasId)
{
	String url = CHARTERER_URL + AtlasId;

	String szResponse = "";
	String error = "";

	ChartererInfoTbl chartererInfoTblFromDatabase = MyApplication.dbRevierInfo.getChartererInfoForAtlasId(AtlasId);

	szResponse = NetworkHelper.networkQuery(url);

	if(szResponse == "")return szResponse;

	SQLiteDatabase db = MyApplication.dbRevierInfo.mDb.getDatabase(true);

	try
	{
		JSONObject APIResponse = new JSONObject(szResponse);

		if (APIResponse.has("hash")) // neuen Hash, oder erst MAL!
		{
			String hash = APIResponse.getString("hash");

			if (chartererInfoTblFromDatabase != null && hash.equalsIgnoreCase(chartererInfoTblFromDatabase.Hash))
			{
				return "";
			}

			// The old data is removed whenever the hash differs or no row is stored yet, even if
			// the response carries no types list.
			MyApplication.dbRevierInfo.deleteChartererRevierInfo(db, AtlasId);

			if(APIResponse.has("types"))
			{
				ContentValues values = ChartererInfoTbl.getContentValues(APIResponse, ChartererId, AtlasId);

				db.beginTransaction();

				BaseDataTableKartenwerft.db_insert(db, values, "CharterInfoTbl");


				JSONArray jsonArray = APIResponse.getJSONArray("types");
				if (jsonArray != null && jsonArray.length() > 0)
				{
					// Both counters run across all types, so numbering is per atlas rather than
					// per type. Type A with two routes and type B with one route gives route
					// numbers 1, 2 and 3.
					int RouteCounter = 0;
					int HinweisCounter = 0;
					for (int j = 0; j < jsonArray.length(); j++)
					{
						JSONObject r = jsonArray.getJSONObject(j);

						if (r != null)
						{

							if(r.has("name") && r.has("revierhinweise"))
							{
								String TypeName = r.getString("name");
								JSONArray jsonArrayRevierHinweise = r.getJSONArray("revierhinweise");
								if (jsonArrayRevierHinweise != null)
								{
									for (int p = 0; p < jsonArrayRevierHinweise.length(); p++)
									{
										r = jsonArrayRevierHinweise.getJSONObject(p);
										// getJSONArray throws when coordinates is missing, which
										// sends the import to the catch block.
										JSONArray jsonArrayCoordinates = r.getJSONArray("coordinates");

										if (jsonArrayCoordinates != null)
										{
											int coordsLength = jsonArrayCoordinates.length();

											// More than one coordinate makes a route, with one
											// position row per coordinate indexed 0 upward.
											// Exactly one makes a point hint. An empty coordinate
											// list is skipped and advances neither counter.
											if(coordsLength > 1) // RevierRoute!
											{
												RouteCounter++;

												// addRoutes
												ContentValues _contentValuesRoute = ChartererRouteTbl.getContentValues(r, TypeName, RouteCounter, ChartererId, AtlasId);
												if(BaseDataTableKartenwerft.db_insert(db, _contentValuesRoute, "ChartererRouteTbl") >= 0)
												{
													for (int i = 0; i < coordsLength; i++)
													{
														r = jsonArrayCoordinates.getJSONObject(i);

														if (r != null)
														{
															// A position row is written only when its route row
															// was inserted.
															ContentValues contentValuesPosPoints = ChartererPosPointsTbl.getContentValues(r, AtlasId, RouteCounter, i);
															BaseDataTableKartenwerft.db_insert(db, contentValuesPosPoints, "ChartererPosPointTbl");
														}
													}
												}
											}

											else if(coordsLength == 1) // Hinweis, Punkt !!!
											{
												HinweisCounter++;

												ContentValues values2 = ChartererRevierHinweisTbl.getContentValues(r, TypeName, HinweisCounter, ChartererId, AtlasId);
												BaseDataTableKartenwerft.db_insert(db, values2, "ChartererRevierHinweisTbl");
											}
										}
									}
								}
							}
						}
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
	} catch (Exception ex)
	{
		error = ex.getLocalizedMessage();
		if (db.inTransaction())
		{
			db.endTransaction();
		}
	}

	return error;
}

/**
 * Downloads the image of each charterer hint of the atlas whose local file does not exist yet.
 * Files already present are never fetched again. An empty or failed download clears the file name
 * on the row and saves it, so that hint is not tried again. The two FileHelper calls run before
 * any file is written.
 */
public static void downloadRevierhinweisImages(int AtlasId)
{
	FileHelper.KARTENWERFT_CHARTERER_DIR(AtlasId);
	FileHelper.KARTENWERFT_CHARTERER_IMAGES_DIR(AtlasId);

	ChartererRevierHinweisTbl[] ChartarArray = MyApplication.dbRevierInfo.getChartererRevierHinweisArray(AtlasId);

	for(ChartererRevierHinweisTbl p : ChartarArray)
	{
		if(TextUtils.isEmpty(p.ImageFileName))continue;

		File fImage = new File(p.ImageFileName);

		if(!fImage.exists())
		{
			byte[] bitmap = NetworkHelper.downloadImageAsByteArray(p.ImageDownloadPath);

			try
			{
				if (bitmap == null || bitmap.length == 0)
				{
					p.ImageFileName = "";
					MyApplication.dbRevierInfo.updateChartererRevierHinweis(p);
					continue;
				}

				FileOutputStream fos2 = new FileOutputStream(p.ImageFileName);

				fos2.write(bitmap);
				fos2.close();

			}catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

/**
 * Downloads, scales and stores as PNG the icon of each charterer hint whose local file does not
 * exist yet. Hints without an icon file name or download path are skipped. An empty download
 * clears the file name on the row like the image download does. Bytes that cannot be decoded are
 * skipped without changing the row, so they are tried again on the next call.
 */
public static void downloadRevierhinweisIcons(int AtlasId)
{
	FileHelper.KARTENWERFT_CHARTERER_DIR(AtlasId);
	FileHelper.KARTENWERFT_CHARTERER_IMAGES_DIR(AtlasId);

	ChartererRevierHinweisTbl[] ChartarArray = MyApplication.dbRevierInfo.getChartererRevierHinweisArray(AtlasId);

	for(ChartererRevierHinweisTbl p : ChartarArray)
	{

		if(TextUtils.isEmpty(p.IconFileName) || "".equalsIgnoreCase(p.IconDownloadPath)) continue;

		File fImage = new File(p.IconFileName);

		if(!fImage.exists())
		{
			byte[] bitmap = NetworkHelper.downloadImageAsByteArray(p.IconDownloadPath);

			try
			{
				if (bitmap == null || bitmap.length == 0)
				{
					p.IconFileName = "";
					MyApplication.dbRevierInfo.updateChartererRevierHinweis(p);
					continue;
				}

				// Icon auf Markergroesse skalieren und als PNG speichern
				int IconSize = (int) MyApplication.getAppContext().getResources().getDimension(R.dimen.ItemOverlayChartererMarkerSize);
				Bitmap bmp2 = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
				if (bmp2 == null) continue;

				Bitmap b1f = Bitmap.createScaledBitmap(bmp2, IconSize, IconSize, false);
				FileOutputStream fos2 = new FileOutputStream(p.IconFileName);
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				b1f.compress(Bitmap.CompressFormat.PNG, 100, fos2);
				fos2.flush();
				fos2.close();

			}catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

    //syncronisiert die einmal in den Bildercache heruntergeladenen Bilder mit den Revierhinweisen und Reviermeldungen
  	public static void synchronizeImagesForAtlas(SQLiteDatabase db, int AtlasId)
	{
		// With no hints or messages carrying a photo, the cached images of the atlas are deleted
		// from the image database and nothing else runs.
		int count = MyApplication.dbRevierInfo.getAnzRevierInfosWithFoto(AtlasId);

		if(count == 0){
			MyApplication.dbRevierInfoImage.deleteRevierImages(AtlasId);
			return;
		}

		try
		{
			// Each cached image writes its file name onto the hint or message row that its type
			// selects. Types that match neither are skipped. On an exception the transaction ends
			// without being marked successful, so no partial updates remain. The caller must not
			// hold an open transaction on this handle.
			List<ImageTbl> imageList = MyApplication.dbRevierInfoImage.getImageTblList(AtlasId);
			db.beginTransaction();

			for(ImageTbl Img : imageList)
			{

				if(RevierHinweisTyp.isRevierHinweis(Img.Type))
				{
					MyApplication.dbRevierInfo.updateRevierHinweisImageFileName(db, Img.Id, Img.Type, Img.FileName);
				}
				else if(RevierHinweisTyp.isRevierMeldung(Img.Type))
				{
					MyApplication.dbRevierInfo.updateRevierMeldungImageFileName(db, Img.Id, Img.FileName);
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}catch (Exception e)
		{
			if(db != null)
			{
				db.endTransaction();
			}

			e.printStackTrace();
		}
	}

	/**
	 * Registers the device token for push messages and returns the raw response, or an empty
	 * string when the query throws. The version parameter in this request is the fixed value 1.8,
	 * not Constants.APPVERSION.
	 */
	public static String C2DM_RegisterDevice_apns(String deviceToken)
	{
		String szResponse = "";

		String deviceName = "";
		try {
			// Each build value is URL-encoded as UTF-8. Every Java platform must support UTF-8, so
			// the empty catch blocks leave the value empty only in theory.
			deviceName = URLEncoder.encode(Build.DEVICE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		String deviceModel = "";
		try {
			deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		String deviceVersion = "";
		try {
			deviceVersion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		String url = DIALOG_URL + "apns.php?task=register&appid=" + Constants.AppId
				+ "&appversion=1.8&deviceuid=" + Constants.UID_STRING
				+ "&devicetoken=" + deviceToken
				+ "&devicename=" + deviceName
				+ "&devicemodel=" + deviceModel
				+ "&deviceversion=" + deviceVersion
				+ "&platform=1&pushbadge=disabled&pushalert=enabled&pushsound=disabled";

		try {
			szResponse = NetworkHelper.networkQuery(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return szResponse;
	}

	/**
	 * Sends the device token with op=register and returns the raw response.
	 */
	public static String C2DM_Upload_DeviceToken_dpns(String deviceToken)
	{
		return NetworkHelper.networkQuery(DIALOG_URL + "index.php?idApp=" + Constants.AppId
				+ "&UID=" + Constants.UID_STRING
				+ "&AGENT=" + Constants.AGENTSTRING_URLENCODED
				+ "&q=dpns&op=register&devicetoken=" + deviceToken);
	}

	/**
	 * Sends the message, URL-encoded as UTF-8, as a notification for the given fair with op=notify
	 * and returns the raw response. If encoding fails, no request is made and an empty string is
	 * returned.
	 */
	public static String C2DM_SendNotification(String message, int idFair)
	{
		String szResponse = "";

		try {
			String szMessage = URLEncoder.encode(message, "UTF-8");
			szResponse = NetworkHelper.networkQuery(DIALOG_URL + "index.php?idApp=" + Constants.AppId
					+ "&idFair=" + idFair
					+ "&UID=" + Constants.UID_STRING
					+ "&AGENT=" + Constants.AGENTSTRING_URLENCODED
					+ "&q=dpns&op=notify&message=" + szMessage);
		} catch (UnsupportedEncodingException e) {
		}

		return szResponse;
	}

	/**
	 * Only builds the URL and makes no request. A null or empty banner gives an empty string. The
	 * banner text itself is not part of the URL, which carries only the advertiser and fair ids.
	 */
	public String getBannerTouchString(String szBanner, int idAdvertiser, int idFair)
	{
		if (szBanner != null && szBanner.length() > 0) {
			return DIALOG_URL + "index.php?idApp=" + Constants.AppId
					+ "&UID=" + Constants.UID_STRING
					+ "&AGENT=" + Constants.AGENTSTRING_URLENCODED
					+ "&idFair=" + idFair
					+ "&q=banner&idadvertiser=" + idAdvertiser;
		}
		return "";
	}

}
