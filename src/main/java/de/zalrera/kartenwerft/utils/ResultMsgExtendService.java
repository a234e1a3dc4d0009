package de.zalrera.kartenwerft.utils;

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
        // For known codes the passed text is replaced by the localized one.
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
        // Reset first so the fields end up with defined values on every path.
        Code = 0;
        CodeText = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            Code = JSonHelper.getJasonInt(json,"Code");
            CodeText = getCodeText(Code, JSonHelper.getJasonString(json,"CodeText"));
        } catch (JSONException e) {
            // The exception message becomes the text, so getMessage shows "Fehler 601 :
            // <message>".
            Code = JSON_ERROR_CODE;
            CodeText = e.getLocalizedMessage();
        }
    }

    public String getMessage(){
        String msg = "";
        // Example: Code 601 gives "Fehler 601 : " + CodeText. Code 0 gives only the text, which
        // may be empty.
        if (Code != 0)
            msg = "Fehler " + String.valueOf(Code) + " : " + CodeText;
        else
            msg = CodeText;
        return msg;
    }

    /**
     * Known codes get the localized text of ResultMessageAcquireServiceKey, but for its own codes
     * 316 and 317; unknown codes keep the CodeText passed in.
     */
    String getCodeText(int Code, String CodeText) {
        if (Code == 316 || Code == 317)
            return CodeText;
        return ResultMessageAcquireServiceKey.getCodeText(Code, CodeText);
    }
}
