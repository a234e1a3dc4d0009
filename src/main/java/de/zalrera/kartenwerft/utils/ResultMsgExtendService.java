package de.zalrera.kartenwerft.utils;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of extendService, acquireAtlasProductKey and releaseServiceKey, carried in JSON with the
 * keys Code and CodeText. Code 0 means success.
 */
public class ResultMsgExtendService {
    public int Code;
    public String CodeText;
    /**
     * Stored by parseJson when the JSON itself cannot be parsed; the callers also pass it for
     * their own JSON errors.
     */
    public static final int JSON_ERROR_CODE = 601;

    public ResultMsgExtendService(int Code, String Text){
        this.Code = Code;
        this.CodeText = getCodeText(Code,Text);
    }

    /**
     * Never throws on bad input. parseJson turns a parse failure into JSON_ERROR_CODE.
     */
    public ResultMsgExtendService(String jsonString){
        parseJson(jsonString);
    }

    public String getJsonString(){
        JSONObject json = new JSONObject();
        try {
            // Code is written as a string, read back with JSonHelper.getJasonInt like the sibling
            // ResultMessageAcquireServiceKey.
            json.put("Code",String.valueOf(Code));
            json.put("CodeText",CodeText);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    void parseJson(String jsonString){
        Code = 0;
        CodeText = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            Code = JSonHelper.getJasonInt(json,"Code");
            CodeText = getCodeText(Code, JSonHelper.getJasonString(json,"CodeText"));
        } catch (JSONException e) {
            Code = JSON_ERROR_CODE;
            CodeText = e.getLocalizedMessage();
        }
    }

    public String getMessage(){
        String msg = "";
        if (Code != 0)
            msg = "Fehler " + String.valueOf(Code) + " : " + CodeText;
        else
            msg = CodeText;
        return msg;
    }

    /**
     * Known codes get the localized text; unknown codes keep the CodeText passed in.
     */
    String getCodeText(int Code, String CodeText) {
        switch (Code) {
            case 111:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode111);
                break;
            case 112:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode112);
                break;
            case 113:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode113);
                break;
            case 114:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode114);
                break;
            case 215:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode215);
                break;
            case 216:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode216);
                break;
            case 217:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode217);
                break;
            case 218:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode218);
                break;
            case 219:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode219);
                break;
            case 220:
                CodeText = MyApplication.getAppContext().getString(R.string.extendServiceCode220);
                break;
        }
        return CodeText;
    }
}
