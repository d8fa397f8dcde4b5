/*
 * Reads the SkyPayInfo.xml asset once, decrypts each info node's name and value attributes with
 * DES, keeps the values whose names it recognizes in static fields, and answers lookups from them.
 * parseAppInfo must run first: until then the fields and arrays are null and every getter returns
 * null. Pay-point entries are "point#payload" strings held in three parallel arrays, each filled
 * in document order. getUniPayCode and getCmPayPoint pair entries by position, so the n-th
 * paypoint entry matches the n-th paycodeuni or cm_paypoint entry.
 */
package com.mellario.pay.maxture.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.mellario.pay.Base64Codec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Xml数据读取类：从assets中的SkyPayInfo.xml读取DES加密的info节点（name/value属性）
 * 
 */
public class PayXmlInfo {

    private static final String tag = "[PayXmlInfo]";

    /**
     * DES解密密钥
     */
    private static final String DES_KEY = "09101347";
    /**
     * xml读取用常量设定
     */
    private static final String XML_NAME = "SkyPayInfo.xml";
    private static final String TAG_UTF_8 = "UTF-8";
    private static final String TAG_INFO = "info";
    private static final String TAG_VALUE = "value";
    private static final String TAG_NAME = "name";

    /**
     * xml中的key定义，注意要和xml中的定义完全一致
     */
    private static final String TAG_APPID = "appid";
    /**
     * These are compared with the decrypted name attribute, so the XML holds these words in
     * encrypted form.
     */
    private static final String TAG_APPNAME = "appname";
    private static final String TAG_PAYPOINT = "paypoint";
    private static final String TAG_CM_PAYPOINT = "cm_paypoint";
    
    private static final String TAG_APPIDUNI = "appiduni";
    private static final String TAG_CPCODEUNI = "cpcodeuni";
    private static final String TAG_CPIDUNI = "cpiduni";
    private static final String TAG_USERIDUNI = "useriduni";
    private static final String TAG_CHANNELIDUNI = "channeliduni";
    
    private static final String TAG_PAYCODEUNI = "paycodeuni";

    /**
     * 各种数据对象定义
     */
    private static String strAppId = null;
    private static String strAppName = null;
    /**
     * Entries look like point#propName, and slot i lines up with strPayCodeUni[i] and
     * strCmPayPoint[i] only when the XML lists matching entries in the same order.
     */
    private static String[] strPayPoint;
    private static String[] strCmPayPoint;

    private static String strAppIdUni = null;
    private static String strCpCodeUni = null;
    private static String strCpIdUni = null;
    private static String strUserIdUni = null;
    private static String strChannelIdUni = null;
    
    private static String[] strPayCodeUni = null;
    
    /**
     * Set before any parsing is attempted, so it stays true even when that parse fails.
     */
    public static boolean inited = false;
    
    /**
     * Returns true only when the document is read to its end; it returns false if it has already
     * run, if the asset cannot be opened, or if the parser fails. It is synchronized so that two
     * callers cannot parse at once or share the cipher while it is in use.
     */
    public static synchronized boolean parseAppInfo(Context ctx){
    	if(inited){
    		return false;
    	}
    	// Because this is set before any I/O, a failed first attempt is never retried by later
    	// calls.
    	inited = true;
    	
    	String strMessage = null;
    	String strNode = null;
    	String strAttr = null;
    	
        // Each array gets its own counter below, so the three lists fill independently.
        strPayPoint = new String[64];
        strPayCodeUni = new String[64];
        strCmPayPoint = new String[64];
        
        // 静态配置文件读取
        int eventType = -1;
        int pointCount = 0;
        
        int uniPayCodeCount = 0;
        int cmPayPointCount = 0;

        AssetManager am = ctx.getResources().getAssets();
        InputStream in = null;
        XmlPullParser parser = null;
        try {
            String file_path = XML_NAME;
            // Looks under zmfiles/ first and falls back to the asset root; if both fail, the outer
            // catch returns false.
            try {
            	in = am.open("zmfiles/" + file_path);
			} catch (FileNotFoundException e) {
				Log.w(tag,"there is no " + "zmfiles/" + file_path);
				in = am.open(file_path);
			}
            parser = Xml.newPullParser();
            parser.setInput(in, TAG_UTF_8);
        } catch (Exception e1) {
        	return false;
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                strNode = parser.getName();
                if (TAG_INFO.equals(strNode)) {
                    // The name attribute carries the encrypted key, and an info node without one
                    // is skipped.
                    strAttr = parser.getAttributeValue(null, TAG_NAME);
                    if (strAttr != null) {
                        try {
                            // The value is read and decrypted only after the decrypted name
                            // matches a known key; unknown names are ignored.
                            strMessage = decryptDES(strAttr, DES_KEY);
                            if(TAG_APPID.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strAppId = decryptDES(strAttr, DES_KEY);
                            } else if(TAG_APPNAME.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strAppName = decryptDES(strAttr, DES_KEY);
                            } else if(TAG_PAYPOINT.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                // Repeated paypoint nodes append, so the k-th one lands in slot
                                // k-1.
                                strPayPoint[pointCount] = decryptDES(strAttr, DES_KEY);
                                pointCount++;
                            } else if(TAG_APPIDUNI.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strAppIdUni = decryptDES(strAttr, DES_KEY);
                            } else if(TAG_CPCODEUNI.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strCpCodeUni = decryptDES(strAttr, DES_KEY);
                            } else if(TAG_CPIDUNI.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strCpIdUni = decryptDES(strAttr, DES_KEY);
                            } else if(TAG_USERIDUNI.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strUserIdUni = decryptDES(strAttr, DES_KEY);
                            } else if(TAG_CHANNELIDUNI.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strChannelIdUni = decryptDES(strAttr, DES_KEY);
                            }else if(TAG_PAYCODEUNI.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strPayCodeUni[uniPayCodeCount] = decryptDES(strAttr, DES_KEY);
                                uniPayCodeCount++;
                            }else if(TAG_CM_PAYPOINT.equals(strMessage)){
                                strAttr = parser.getAttributeValue(null, TAG_VALUE);
                                strCmPayPoint[cmPayPointCount] = decryptDES(strAttr, DES_KEY);
                                cmPayPointCount++;
                            }
                        } catch (Exception e) {
                            // A node that fails to decrypt is logged and skipped, and its counter
                            // does not advance, so the next entry for the same key takes that
                            // slot.
                            Log.w(tag, "-=-=-=-=-解密失败", e);
                        }
                    }
                } 
                break;
            default :
            	
            	break;
            }
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                // A malformed document returns false, but fields decrypted before the error keep
                // their values.
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The same fixed IV is used for every decryption, together with CBC and PKCS5 padding.
     */
    private static byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private static IvParameterSpec ivSpec = new IvParameterSpec(iv);
    /**
     * Created lazily on the first decryption and then reused; only the synchronized parseAppInfo
     * calls decryptDES.
     */
    private static Cipher cipher = null;
    
    /**
     * Base64-decodes the input, builds a DES key from the key string's bytes, reinitializes the
     * shared cipher and returns the plaintext. Bad Base64, a bad key or bad padding throws to the
     * caller. Both getBytes and new String use the platform default charset.
     */
    private static String decryptDES(String decryptString, String decryptKey)
            throws Exception {
        byte[] encryptedBytes = Base64Codec.decode(decryptString);
        SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), "DES");
        if(cipher == null){
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        }
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        byte decryptedData[] = cipher.doFinal(encryptedBytes);
        return new String(decryptedData);
    }
    
    public static String getSkyAppId(){
    	return strAppId;
    }
    
    public static String getUniAppName(){
    	return strAppName;
    }
    
    public static String getUniAppId(){
    	return strAppIdUni;
    }
    
    public static String getUniCpId(){
    	return strCpIdUni;
    }
    
    public static String getUniChannelId(){
    	return strChannelIdUni;
    }
    

	/**
	 * Finds the first paypoint entry that begins with "point#" and returns the paycodeuni entry at
	 * the same index with that prefix removed. For example, strPayPoint[2]="5#gold" and
	 * strPayCodeUni[2]="5#0012" give "0012" for point "5". If the paired entry lacks the prefix,
	 * it returns null.
	 */
	public static String getUniPayCode(String skyPayPoint) {
		if(strPayPoint == null || strPayCodeUni == null){
			return null;
		}
		int index = -1;
		String payPointPrefix = null;
		for(int i=0; i<strPayPoint.length; i++){
			// The trailing '#' keeps point "5" from matching an entry such as "51#gold".
			payPointPrefix = skyPayPoint + "#";
			if(strPayPoint[i] != null && strPayPoint[i].startsWith(payPointPrefix)){
				index = i;
				break;
			}
		}
		// Guards against a match beyond the end of the paired array.
		if(index < 0 || strPayCodeUni.length <= index){
			return null;
		}
		if(strPayCodeUni[index] != null && strPayCodeUni[index].startsWith(payPointPrefix)){
			// replace removes every occurrence of the prefix, not only the leading one.
			String uniPayCode = strPayCodeUni[index].replace(payPointPrefix, "");
			return uniPayCode;
		}
		return null;
	}
	
	/**
	 * Returns the text after "point#" in the first matching paypoint entry, for example "gold"
	 * from "5#gold", or null if no entry matches.
	 */
	public static String getUniPropName(String skyPayPoint) {
		if(strPayPoint == null){
			return null;
		}
		String payPointPrefix = null;
		for(int i=0; i<strPayPoint.length; i++){
			payPointPrefix = skyPayPoint + "#";
			if(strPayPoint[i] != null && strPayPoint[i].startsWith(payPointPrefix)){
				String propName = strPayPoint[i].replace(skyPayPoint + "#", "");
				return propName;
			}
		}
		return null;
	}

	/**
	 * Uses the same index pairing as getUniPayCode, but against the cm_paypoint list, and pads the
	 * result with zeros on the left.
	 */
	public static String getCmPayPoint(String skyPayPoint) {
		if(strPayPoint == null || strCmPayPoint == null){
			return null;
		}
		int index = -1;
		String payPointPrefix = null;
		for(int i=0; i<strPayPoint.length; i++){
			payPointPrefix = skyPayPoint + "#";
			if(strPayPoint[i] != null && strPayPoint[i].startsWith(payPointPrefix)){
				index = i;
				break;
			}
		}
		if(index < 0 || strCmPayPoint.length <= index){
			return null;
		}
		if(strCmPayPoint[index] != null && strCmPayPoint[index].startsWith(payPointPrefix)){
			String cmpaypoint = strCmPayPoint[index].replace(payPointPrefix, "");
			// 左侧补0至至少3位
			while(cmpaypoint.length() < 3){
				cmpaypoint = "0" + cmpaypoint;
			}
			return cmpaypoint;
		}
		return null;
	}
}
