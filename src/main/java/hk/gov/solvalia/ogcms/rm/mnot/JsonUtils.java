package hk.gov.solvalia.ogcms.rm.mnot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import hk.gov.solvalia.httputils.Logger;
import hk.gov.solvalia.ogcms.rm.mnot.model.Category;
import hk.gov.solvalia.ogcms.rm.mnot.model.Message;
import hk.gov.solvalia.ogcms.rm.mnot.sharedpreference.AppConfigData;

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
public class JsonUtils {
	/** extract Device-id from the JSON object **/
	public static String extractDeviceId (Logger logger, JSONObject jsonResp) {
		try {
			return jsonResp.getString(Constants.JSON_DEVICE_ID);
		} catch (JSONException e) {
			if (logger != null) 
				logger.log(6, JsonUtils.class, "ExtractDeviceId", e);
			return "";
		}
	}
	
	/** Extract timestamp**/
	public static String extractServerTimestamp(Logger logger, JSONObject resp) {
		String timeStamp = null;
		
		if (!resp.isNull(Constants.JSON_TIMESTAMP)) {
			try {
				timeStamp = resp.getString(Constants.JSON_TIMESTAMP);
			} catch (JSONException e) {
				if (logger != null)  logger.debug(JsonUtils.class, "extractServerTimestamp:" + e.getLocalizedMessage());
			}
		}
		
		return timeStamp;
	}
	
	/**
	 * Extract the category list
	 **/
	@SuppressWarnings("unchecked")
	static List<Category> extractCategories(String msgJsonStr) throws JSONException {
	    JSONObject jsonResp = new JSONObject(msgJsonStr);
        JSONArray catArray = jsonResp.getJSONArray(Constants.JSON_CAT);
        
        int count = catArray.length();
        List<Category> catList = new ArrayList<Category>();
        
        for (int i = 0; i < count; i++) {
            Category cat = new Category();
            JSONObject subCatObj = catArray.getJSONObject(i);
            cat.id = subCatObj.getString(Constants.JSON_ID);
            cat.name = subCatObj.getString(Constants.JSON_NAME);
            cat.type = subCatObj.getString(Constants.JSON_TYPE);
            // optional
            if (!subCatObj.isNull(Constants.JSON_DESC))
                cat.description = subCatObj.getString(Constants.JSON_DESC);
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

	static Message extractSingleMsg(JSONObject o, String lang) throws JSONException {
        Message msg = new Message ();
        
        msg.id = o.getString(Constants.JSON_ID);
        msg.subject = o.getString(Constants.JSON_SUBJECT).trim();
        msg.type = o.optString(Constants.JSON_TYPE);
        msg.message = o.optString(Constants.JSON_MESSAGE).trim(); // remove line break etc
        msg.timestamp = o.optString(Constants.JSON_TIMESTAMP);
        msg.key = o.optString(Constants.JSON_KEY);
        msg.source = o.optString(Constants.JSON_SOURCE);
        if (lang != null)
            msg.lang = lang;
        return msg;
    }
	
	static Message extractMsgDetail (String msgJsonStr, String id, String lang) throws JSONException {
        Message msg = new Message();
        msg.id = id;
        msg.lang = lang;
        
        JSONObject resp = new JSONObject(msgJsonStr);
        msg.lang = lang;
        msg.subject = resp.getString(Constants.JSON_SUBJECT);
        msg.message = resp.getString(Constants.JSON_MESSAGE);
        msg.type = resp.getString(Constants.JSON_TYPE);
        msg.timestamp = resp.getString(Constants.JSON_TIMESTAMP);
        
        return msg;
	}
	
	static Object[] extractMessages(String msgJsonStr, String lang) throws JSONException {
        JSONObject jsonResp = new JSONObject(msgJsonStr);
        ArrayList<Message> msgs = new ArrayList<Message>();
        
        JSONArray msgsArray = jsonResp.getJSONArray(
                        Constants.JSON_MSGS);
        int count = msgsArray.length();
        Object[] retVal = null; 
        for (int i = 0; i < count; i++) {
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
    public static JSONObject packRegistration (Context c, String token) {

        JSONObject reg = null;
        SharedPreferences settings = AppConfigData.getSetting(c);
        String lang = AppConfigData.getConfigData(settings, Constants.KEY_CFG_LANG);
        String publicKey = AppConfigData.getConfigData(settings, Constants.KEY_PUBLIC);
        PrivateKey priKey = (PrivateKey)AppConfigData.getKey(settings, Constants.KEY_PRIVATE);
        
        String googleToken = AppConfigData.getConfigData(settings, Constants.KEY_ACC_TOKEN);
       
        try {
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
            ObjectConstants.logger.log(6, JsonUtils.class,
                    "JSON Exception in PackRegistration", e);
            
        }
        return reg;
      
    }
    
    static JSONObject packRegistration (Logger logger, String appRefId, 
            String lang, String publicKey, String googleToken, String installId) {

        JSONObject reg = null;
        
        try {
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
                logger.log(6, JsonUtils.class,
                        "JSON Exception in PackRegistration", e);
            
        }
        return reg;
      
    }
    
    
    static JSONObject packUpdateData (Logger logger, String appRefId, String googleToken, String locale, String muteNoti, String dailyMute, String badgeNoti, String type, String installId) {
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
                logger.log(6, JsonUtils.class, "JSON Exception in packUpdateData", j);
        }
        return tokenUpdate;
    }
    
    public static String mapLocaleLangToServerString (String lang) {
        String mappedLang = Constants.LANG_EN;

        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang))
            mappedLang  = Constants.LANG_SC;
        else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang))
            mappedLang = Constants.LANG_TC;
              
        return mappedLang;
    }
    
    public static String extractSubjectFromIntentExtraString (String intentExtraJsonStr, String lang) {
        String title = null;
        
        if (!TextUtils.isEmpty(intentExtraJsonStr)) {
            try {
                JSONObject json = new JSONObject(intentExtraJsonStr);
                JSONObject subjJsonObj = json.getJSONObject("subject");
                title = subjJsonObj.optString(JsonUtils.mapLocaleLangToServerString(lang));
            } catch (JSONException e) {
                title = null;
            }
        }
        if (!TextUtils.isEmpty(title))
            title = title.trim();
        return title;

    }
    
    static JSONObject packUpdateCategories (Logger logger, List<Category> catList) {
        JSONObject body = null;
        if (catList != null) {
            try {
                body = new JSONObject();
                JSONArray catArray = new JSONArray();
                for (Category c : catList) {
                    JSONObject catJsonRec = new JSONObject();
                    catJsonRec.put(Constants.JSON_ID, c.id).put(Constants.JSON_VALUE, c.value);
                    catArray.put(catJsonRec);
                }
                body.put(Constants.JSON_CAT, catArray);
            } catch (JSONException e) {
                if (logger != null)
                    logger.log(6, JsonUtils.class, "JSON Exception in packUpdateCategories", e);
            }
        }
        return body;
    }
    
    

	
}
