/*
 * Holds the result of a service-key request: a numeric code, the key and a message text. It is
 * built from fields or from a JSON string and can be written back to JSON. The field constructor
 * and parseJson both pass the text through getCodeText, which swaps in localized strings for known
 * codes. getMessage formats code and text for display.
 */
package de.zalrera.kartenwerft.utils;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultMessageAcquireServiceKey {
    public int Code;
    public String ServiceKey="";
    public String CodeText;
    /**
     * This code is absent from getCodeText's switch, so the parser's exception message survives as
     * CodeText.
     */
    public static final int JSON_ERROR_CODE = 601;

    private ResultMessageAcquireServiceKey(){

    }

    public ResultMessageAcquireServiceKey(int Code, String ServiceKey, String Text){
        this.Code = Code;
        this.ServiceKey = ServiceKey;
        this.CodeText = getCodeText(Code,Text);
    }

    public ResultMessageAcquireServiceKey(String jsonString){
        parseJson(jsonString);
    }

    public String getJsonString(){
        JSONObject json = new JSONObject();
        try {
            // Code is written as a JSON string, not a number; a JSONException yields "" rather
            // than partial JSON.
            json.put("Code",String.valueOf(Code));
            json.put("ServiceKey",ServiceKey);
            json.put("CodeText",CodeText);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    void parseJson(String jsonString){
        // Fields are reset before parsing; invalid JSON makes the catch below set code 601 and the
        // parser's message instead.
        Code = 0;
        ServiceKey = "";
        CodeText = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            Code = JSonHelper.getJasonInt(json,"Code");
            ServiceKey = JSonHelper.getJasonString(json, "ServiceKey");
            CodeText = getCodeText(Code, JSonHelper.getJasonString(json,"CodeText"));
        } catch (JSONException e) {
            Code = JSON_ERROR_CODE;
            ServiceKey = "";
            CodeText = e.getLocalizedMessage();
        }
    }

    public String getMessage(){
        String msg = "";
        // Any nonzero code gets the prefix: Code 601 with text "x" becomes "Fehler 601 : x"; Code
        // 0 shows the text alone.
        if (Code != 0)
            msg = "Fehler " + String.valueOf(Code) + " : " + CodeText;
        else
            msg = CodeText;
        return msg;
    }

    /**
     * For codes 111–114, 215–220, 316 and 317, the passed text is replaced by the matching string
     * resource, read through MyApplication's context. Every other code returns the passed text
     * unchanged.
     */
    static String getCodeText(int Code, String CodeText) {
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
            case 316:
                CodeText = MyApplication.getAppContext().getString(R.string.acquireServiceKeyCode316);
                break;
            case 317:
                CodeText = MyApplication.getAppContext().getString(R.string.acquireServiceKeyCode317);
                break;
        }
        return CodeText;
    }


}
