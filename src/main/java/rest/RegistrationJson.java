/*
 * Converts between the JSON bodies exchanged with the registration and messaging server and app
 * objects. The extract methods parse responses into a device id, a timestamp, RequestEntry
 * category lists and PushMessage objects, and the pack and build methods assemble request bodies
 * for registration, settings updates and category changes. The parsers that take a raw string let
 * JSONException reach the caller, while the builders catch it, log it when a logger is given, and
 * return whatever object they hold at that point. mapLocaleLangToServerString is shared by
 * buildRequest and extractSubject to turn a Locale string into the server's language code.
 */
package rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.prefs.PrefStore;
import app.request.RequestEntry;
import globals.AppGlobals;
import hk.gov.solvalia.ogcms.rm.mnot.ConfigConstants;
import hk.gov.solvalia.ogcms.rm.mnot.Constants;
import http.Logger;
import push.PushMessage;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to extract data from JSON object
 *
 */
public class RegistrationJson {
	/** extract Device-id from the JSON object **/
	public static String extractDeviceId (Logger logger, JSONObject jsonResp) {
		// A missing key makes getString throw; the exception is caught so the caller gets an empty
		// string instead.
		try {
			return jsonResp.getString(Constants.JSON_DEVICE_ID);
		} catch (JSONException e) {
			// The logger may be null; the empty string is returned either way.
			if (logger != null) 
				logger.log(Log.ERROR, RegistrationJson.class, "ExtractDeviceId", e);
			return "";
		}
	}
	
	/** Extract timestamp**/
	public static String extractServerTimestamp(Logger logger, JSONObject resp) {
		// Stays null when the key is absent, holds JSON null, or cannot be read as a string.
		String timeStamp = null;
		
		// isNull is true both for a missing key and for an explicit JSON null, so neither reaches
		// getString.
		if (!resp.isNull(Constants.JSON_TIMESTAMP)) {
			try {
				timeStamp = resp.getString(Constants.JSON_TIMESTAMP);
			} catch (JSONException e) {
				if (logger != null)  logger.debug(RegistrationJson.class, "extractServerTimestamp:" + e.getLocalizedMessage());
			}
		}
		
		return timeStamp;
	}
	
	/**
	 * Extract the category list
	 **/
	@SuppressWarnings("unchecked")
	static List<RequestEntry> extractCategories(String msgJsonStr) throws JSONException {
	    // A malformed string or a missing category array both surface as JSONException to the
	    // caller.
	    JSONObject jsonResp = new JSONObject(msgJsonStr);
        JSONArray catArray = jsonResp.getJSONArray(Constants.JSON_CAT);
        
        int count = catArray.length();
        List<RequestEntry> catList = new ArrayList<RequestEntry>();
        
        for (int i = 0; i < count; i++) {
            RequestEntry cat = new RequestEntry();
            JSONObject subCatObj = catArray.getJSONObject(i);
            // Id, name and type are required; a missing one throws and discards the whole list,
            // not just this entry.
            cat.key = subCatObj.getString(Constants.JSON_ID);
            cat.name = subCatObj.getString(Constants.JSON_NAME);
            cat.type = subCatObj.getString(Constants.JSON_TYPE);
            // optional
            if (!subCatObj.isNull(Constants.JSON_DESC))
                cat.description = subCatObj.getString(Constants.JSON_DESC);
            // Each optional field is read only when present and non-null, otherwise the
            // RequestEntry keeps its own initial value.
            if (!subCatObj.isNull(Constants.JSON_CAT_PARENT))
                cat.parent = subCatObj.getString(Constants.JSON_CAT_PARENT);
            if (!subCatObj.isNull(Constants.JSON_VALUE))
                cat.previousValue = cat.value = subCatObj.getString(Constants.JSON_VALUE);
            if (!subCatObj.isNull(Constants.JSON_SEQ))
                cat.seqNum = subCatObj.getString(Constants.JSON_SEQ);
            
            catList.add(cat);
        }
        return catList;
	}

	/**
	 * Only id and subject are required here; the other fields use optString, which gives an empty
	 * string when the key is absent. A null lang leaves language unassigned.
	 */
	static PushMessage extractSingleMsg(JSONObject o, String lang) throws JSONException {
        PushMessage msg = new PushMessage ();
        
        msg.messageId = o.getString(Constants.JSON_ID);
        msg.subject = o.getString(Constants.JSON_SUBJECT).trim();
        msg.upperType = o.optString(Constants.JSON_TYPE);
        msg.text = o.optString(Constants.JSON_MESSAGE).trim(); // remove line break etc
        msg.timestamp = o.optString(Constants.JSON_TIMESTAMP);
        msg.key = o.optString(Constants.JSON_KEY);
        msg.source = o.optString(Constants.JSON_SOURCE);
        if (lang != null)
            msg.language = lang;
        return msg;
    }
	
	/**
	 * Every body field is required, and any missing one throws; the message id and language come
	 * from the caller, not from the JSON.
	 */
	static PushMessage extractMsgDetail (String msgJsonStr, String id, String lang) throws JSONException {
        PushMessage msg = new PushMessage();
        msg.messageId = id;
        msg.language = lang;
        
        JSONObject resp = new JSONObject(msgJsonStr);
        msg.language = lang;
        msg.subject = resp.getString(Constants.JSON_SUBJECT);
        msg.text = resp.getString(Constants.JSON_MESSAGE);
        msg.upperType = resp.getString(Constants.JSON_TYPE);
        msg.timestamp = resp.getString(Constants.JSON_TIMESTAMP);
        
        return msg;
	}
	
	/**
	 * Returns an array of length 1 or 2: slot 0 is an ArrayList of PushMessage in server order,
	 * slot 1 the latest message id only when the response carries a non-null one. For two messages
	 * plus a latest id the result is {[m0, m1], id}; without it, {[m0, m1]}, so callers must check
	 * the length.
	 */
	static Object[] extractMessages(String msgJsonStr, String lang) throws JSONException {
        JSONObject jsonResp = new JSONObject(msgJsonStr);
        ArrayList<PushMessage> msgs = new ArrayList<PushMessage>();
        
        JSONArray msgsArray = jsonResp.getJSONArray(
                        Constants.JSON_MSGS);
        int count = msgsArray.length();
        Object[] retVal = null; 
        for (int i = 0; i < count; i++) {
            // One malformed message throws and aborts the whole batch.
            msgs.add(extractSingleMsg(msgsArray.getJSONObject(i), lang));
        }
        if (!jsonResp.isNull(Constants.JSON_LATEST)) {
            String latestMsgId = jsonResp.getString(Constants.JSON_LATEST);
            retVal = new Object[2];
            retVal[0] = msgs;
            retVal[1] = latestMsgId;
        } else {
            retVal = new Object[1];
            retVal[0] = msgs;
        }
        return retVal;
	}
	
	
	/**
	 * Packup the reg info to a JSONObject
	 * 
	 * @param c
	 * @param token
	 * @return null if error occurs, otherwise JSONObject with reg info packed up
	 */
    public static JSONObject buildRequest (Context c, String token) {

        // Stays null unless all required settings are present and the body is built.
        JSONObject reg = null;
        SharedPreferences settings = PrefStore.getConfigPreferences(c);
        String lang = PrefStore.getStringSafe(settings, Constants.KEY_CFG_LANG);
        String publicKey = PrefStore.getStringSafe(settings, Constants.KEY_PUBLIC);
        // The private key is loaded only for the presence check below and is not put into the
        // body.
        PrivateKey priKey = (PrivateKey)PrefStore.getKey(settings, Constants.KEY_PRIVATE);
        
        String googleToken = PrefStore.getStringSafe(settings, Constants.KEY_ACC_TOKEN);
       
        try {
            // Throwing JSONException here routes missing data into the same catch as a build
            // failure, so it is logged and the method returns null; the message records only
            // lengths, not the key or token.
            if (lang == null || publicKey == null ||  priKey == null || googleToken == null) {
                throw new JSONException("PackRegistration: Data is missing, lang = " + lang + 
                        " key len = " + ((publicKey != null)? publicKey.length() : 0) +
                        " token len = " + ((googleToken != null)? googleToken.length() : 0));
            }
            reg = new JSONObject();
            reg.put(Constants.JSON_APP_ID, ConfigConstants.APP_REF_ID).
            put(Constants.JSON_MODEL, Build.MODEL).
            put(Constants.JSON_OS, Build.VERSION.SDK_INT + ":" + token).
            put(Constants.JSON_TOKEN, googleToken).
            put(Constants.JSON_PUBLIC_KEY, publicKey).
            put(Constants.JSON_LOCALE, mapLocaleLangToServerString(lang));
        } catch (JSONException e) {
            // AppGlobals.logger is used without a null check, unlike the other builders.
            AppGlobals.logger.log(Log.ERROR, RegistrationJson.class,
                    "JSON Exception in PackRegistration", e);
            
        }
        return reg;
      
    }
    
    /**
     * Builds the same body shape as buildRequest from caller-supplied values, with installId in
     * the OS field and appRefId as the application id.
     */
    public static JSONObject packRegistration (Logger logger, String appRefId, 
            String lang, String publicKey, String googleToken, String installId) {

        JSONObject reg = null;
        
        try {
            // appRefId and installId are not checked; only lang, publicKey and googleToken must be
            // non-null.
            if (lang == null || publicKey == null ||  googleToken == null ) {
                String log = "PackRegistration: Data is missing, lang = " + lang;
                if (publicKey == null)
                    log += " key null " ;
                else
                    log += " key len = " + publicKey.length();
                if (googleToken == null)
                    log += " googleToken null " ;
                else
                    log += " googleToken len = " + googleToken.length();
                throw new JSONException(log);
            }
            reg = new JSONObject();
            reg.put(Constants.JSON_APP_ID, appRefId).
            put(Constants.JSON_MODEL, Build.MODEL).
            put(Constants.JSON_OS, Build.VERSION.SDK_INT + ":" + installId).
            put(Constants.JSON_TOKEN, googleToken).
            put(Constants.JSON_PUBLIC_KEY, publicKey).
            put(Constants.JSON_LOCALE, lang);
        } catch (JSONException e) {
            if (logger != null)
                logger.log(Log.ERROR, RegistrationJson.class,
                        "JSON Exception in PackRegistration", e);
            
        }
        return reg;
      
    }
    
    
    /**
     * App id and OS field are always sent; every other field is added only when non-null, so
     * passing just a locale gives a body of app id, OS field and locale.
     */
    public static JSONObject packUpdateData (Logger logger, String appRefId, String googleToken, String locale, String muteNoti, String dailyMute, String badgeNoti, String type, String installId) {
        JSONObject tokenUpdate = null;
        try {
            tokenUpdate = new JSONObject();
            tokenUpdate.put(Constants.JSON_APP_ID, appRefId).
                put(Constants.JSON_OS, Build.VERSION.SDK_INT + ":" + installId);
            
            if (googleToken != null) 
                tokenUpdate.put(Constants.JSON_TOKEN, googleToken);
            if (locale != null ) 
                tokenUpdate.put(Constants.JSON_LOCALE, locale);
            if (muteNoti != null)
                tokenUpdate.put(Constants.JSON_MUTE_NOTI, muteNoti);
            if (dailyMute != null)
                tokenUpdate.put(Constants.JSON_MUTE_NOTI_DAILY, dailyMute);
            if (badgeNoti != null)
                tokenUpdate.put(Constants.JSON_BADGE, badgeNoti);
            if (type != null)
                tokenUpdate.put(Constants.JSON_TYPE, type);

        } catch (JSONException j) {
            if (logger != null)
                logger.log(Log.ERROR, RegistrationJson.class, "JSON Exception in packUpdateData", j);
        }
        // An exception after construction returns the partly filled object, not null.
        return tokenUpdate;
    }
    
    /**
     * Compares against the Java Locale strings "zh_CN" and "zh_TW"; anything else, including null
     * or a plain "zh", falls back to the English code. For example "zh_TW" maps to LANG_TC.
     */
    public static String mapLocaleLangToServerString (String lang) {
        String mappedLang = Constants.LANG_EN;

        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang))
            mappedLang  = Constants.LANG_SC;
        else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang))
            mappedLang = Constants.LANG_TC;
              
        return mappedLang;
    }
    
    /**
     * Expects a "subject" object keyed by server language codes and picks the entry for the mapped
     * lang. Returns null for empty input, unparsable JSON or a missing "subject" object; a missing
     * language entry gives an empty string, which skips the trim and is returned as is.
     */
    public static String extractSubject (String intentExtraJsonStr, String lang) {
        String title = null;
        
        if (!TextUtils.isEmpty(intentExtraJsonStr)) {
            try {
                JSONObject json = new JSONObject(intentExtraJsonStr);
                JSONObject subjJsonObj = json.getJSONObject("subject");
                title = subjJsonObj.optString(RegistrationJson.mapLocaleLangToServerString(lang));
            } catch (JSONException e) {
                title = null;
            }
        }
        if (!TextUtils.isEmpty(title))
            title = title.trim();
        return title;

    }
    
    /**
     * Sends only each entry's key and value. A null list returns null; an empty list gives a body
     * with an empty category array.
     */
    public static JSONObject packUpdateCategories (Logger logger, List<RequestEntry> catList) {
        JSONObject body = null;
        if (catList != null) {
            try {
                body = new JSONObject();
                JSONArray catArray = new JSONArray();
                for (RequestEntry c : catList) {
                    JSONObject catJsonRec = new JSONObject();
                    // org.json's put drops the key when the value is null, so an entry without a
                    // value is sent with its id only.
                    catJsonRec.put(Constants.JSON_ID, c.key).put(Constants.JSON_VALUE, c.value);
                    catArray.put(catJsonRec);
                }
                body.put(Constants.JSON_CAT, catArray);
            } catch (JSONException e) {
                if (logger != null)
                    logger.log(Log.ERROR, RegistrationJson.class, "JSON Exception in packUpdateCategories", e);
            }
        }
        return body;
    }
    
    

	
}
