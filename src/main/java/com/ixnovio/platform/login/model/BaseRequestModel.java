package com.ixnovio.platform.login.model;

import android.net.Uri;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.helper.KLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class BaseRequestModel {
	
	public static final String KICK9_SDK_VERSION = "0.9.4.4.2";
	
	private static final String TAG = "BaseRequestModel";
	
	private String appid;		// 基本 id
	private String osVer;		// os version
	private String ver; 		// app version
	private String imsi;		// imsi -> 填，空字串為 null
	private String imei;		// imei -> 填，空字串為 null 
	private String androidId;	// android id -> 填，空字串為 null
	private String mac;			// mac address -> 填，空字串為 null
	private String deviceid;	// device id -> 填，空字串為 null
	private String devicename;	// device name -> 填
	private String chcode;		// channel code -> 填
	private String sig;			// 密驗碼 -> 自動計算
	private String nonce;		// nonce
	
	private final String os = "1";// 1表示 Android
	private String sdkVer = KICK9_SDK_VERSION;
	
	/**
	 * 回傳 appid
	 * @return appid
	 */
	public String getAppid() {
		return appid;
	}

	/**
	 * 設定 appid
	 * @param appid
	 */
	public void setAppid(String appid) {
		this.appid = appid;
	}

	/**
	 * 回傳 os version
	 * @return os version
	 */
	public String getOsVer() {
		return TextUtils.isEmpty(osVer) ? "null" : osVer;
	}

	/**
	 * 設定 os version
	 * @param osVer
	 */
	public void setOsVer(String osVer) {
		this.osVer = osVer;
	}

	/**
	 * 回傳 app version
	 * @return app version
	 */
	public String getVer() {
		return TextUtils.isEmpty(ver) ? "null" : ver;
	}

	/**
	 * 設定 app version
	 * @param ver
	 */
	public void setVer(String ver) {
		this.ver = ver;
	}

	/**
	 * 回傳 imsi
	 * @return imsi
	 */
	public String getImsi() {
		return TextUtils.isEmpty(imsi) ? "null" : imsi;
	}

	/**
	 * 設定 imsi
	 * @param imsi
	 */
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	/**
	 * 回傳 imei
	 * @return imei
	 */
	public String getImei() {
		return TextUtils.isEmpty(imei) ? "null" : imei;
	}

	/**
	 * 設定 imei
	 * @param imei
	 */
	public void setImei(String imei) {
		this.imei = imei;
	}


	/**
	 * 回傳 androidId
	 * @return androidId
	 */
	public String getAndroidId() {
		return TextUtils.isEmpty(androidId) ? "null" : androidId;
	}

	/**
	 * 設定 androidId
	 * @param androidId
	 */
	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}


	/**
	 * 回傳 mac
	 * @return mac
	 */
	public String getMac() {
		return TextUtils.isEmpty(mac) ? "null" : mac;
	}

	/**
	 * 設定 mac
	 * @param mac
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * 回傳 device id
	 * @return device id
	 */
	public String getDeviceid() {
		return TextUtils.isEmpty(deviceid) ? "null" : deviceid;
	}

	/**
	 * 設定 device id
	 * @param deviceid
	 */
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	/**
	 * 回傳 device name
	 * @return device name
	 */
	public String getDevicename() {
		return TextUtils.isEmpty(devicename) ? "null" : devicename;
	}

	/**
	 * 設定 device name
	 * @param devicename
	 */
	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}

	/**
	 * 回傳 channel code
	 * @return channel code
	 */
	public String getChcode() {
		return chcode;
	}

	/**
	 * 設定 channel code
	 * @param chcode
	 */
	public void setChcode(String chcode) {
		this.chcode = chcode;
	}

	/**
	 * 回傳 簽名碼
	 * @return 簽名碼
	 */
	public String getSig() {
		return sig;
	}

	/**
	 * 設定 簽名碼
	 * @param sig
	 */
	public void setSig(String sig) {
		this.sig = sig;
	}

	/**
	 * 回傳裝置系統索引
	 * @return 裝置系統索引
	 */
	public String getOs() {
		return os;
	}

	/**
	 * 回傳 KICK9 SDK 版本
	 * @return KICK9 SDK 版本
	 */
	public String getSdkVer() {
		return sdkVer;
	}
	
	/**
	 * 回傳 6 碼隨機碼 + 時間 timestamp ms + "_" + SHA-1 編碼的組合
	 * @return 6 碼隨機碼 + 時間 timestamp ms + "_" + SHA-1 編碼的組合
	 */
	public String getNounce()  {
		if (nonce != null) {
			return nonce;
		} else {
			String random = getRandom();
			String secret = "YOUR_NONCE_SECRET";
			Long timestamp = System.currentTimeMillis();
			String sha1Hex = sha1Hex(random + secret + timestamp);
			nonce = random + timestamp + "_" + sha1Hex;
			KLog.d(TAG, "random:" + random + "====timestamp:" + timestamp + "====sha1Hex:" + sha1Hex + "====nouce" + nonce);
			return nonce;
		}
	}
	
	/**
	 *	 取得 6 個英數字組合
	 * @return 6 個英數字組合
	 */
	private String getRandom() {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	    int RandomNum = 6;
	    StringBuffer randomStringBuffer = new StringBuffer(RandomNum);
	    SecureRandom rnd = new SecureRandom();
        for(int i=0;i<RandomNum;i++){
		    int number = rnd.nextInt(chars.length());
        	randomStringBuffer.append(chars.charAt(number));
        }
        
        return new String(randomStringBuffer);
	}
	
	/**
	 * 以字串實做 sha-1 hash string
	 * @param source
	 * @return
	 */
	public String sha1Hex(String source) {
		
		String sha1hex = null;
		
		try
		{
			// 產生 SHA-1 key
			MessageDigest digestSHA1 = MessageDigest.getInstance( "SHA-1" );
			digestSHA1.reset();
			digestSHA1.update(source.getBytes());
			byte[] result = digestSHA1.digest();
			
			// BigInteger 若是正 Big Endian 排列 (由右而左 0x000f => 15, 0xff00 => 65280)
			// BigInteger 若是負，合計起來會等於 2^(8n)，即全 1 再加 1
			//             x < 0, result = -2^(8n)+x => -0x10000 + 0xaa => -65366

			
			sha1hex = String.format("%040x", new BigInteger(1, result));
			KLog.v(TAG, "sha-1 format  :" + sha1hex);
			KLog.v(TAG, "sha-1 conv hex:" + getHashHexString(result));
		}
		catch ( NoSuchAlgorithmException exc )
		{
			exc.printStackTrace();
		}
		
		return sha1hex;
		
	}

	/**
	 * 將 SHA-1 的 byte[] 計算成 construct hext-decimal string
	 */
	private String getHashHexString( byte[] input )
	{
		StringBuffer sbCheckSum = new StringBuffer();
		int byteLen = input.length;
		for(int idx=0; idx < byteLen; idx++){
			sbCheckSum.append(Integer.toHexString((input[idx]>>4)&0x0f));
			sbCheckSum.append(Integer.toHexString(input[idx]&0x0f));
		}
		return sbCheckSum.toString();
	}

	/**
	 * 組合成 URL 用
	 * @return URL 用字串
	 */
	public String pack() {
		
		StringBuilder sb = new StringBuilder();
		
		// /path0/value0/path1/value1/path2/value2
		//  ============= base =============== Base Request Model
		sb.append("/appid/").append(this.getAppid())
		  .append("/os/").append(this.getOs())
		  .append("/ver/").append(this.getVer())
		  .append("/osver/").append(this.getOsVer())
		  //  =========== deviceInfo ============= DeviceInfo Model
		  .append("/imsi/").append(getImsi())
		  .append("/imei/").append(getImei())
		  .append("/mac/").append(getMac())
		  .append("/deviceid/").append(getDeviceid())
		  .append("/devicename/").append(Uri.encode(getDevicename(), "UTF-8"))
		  .append("/chcode/").append(this.getChcode())
		  .append("/sig/").append(this.getSig())
		  .append("/aid/").append(getAndroidId())
		  .append("/sdkver/").append(this.getSdkVer())
		  .append("/nonce/").append(this.getNounce())
		  
		  ;
		// the next request signs and sends a new nonce
		nonce = null;
		
		return sb.toString();
	}
	
	public void setBasicParams(){
		setImei(KNPlatform.getInstance().getDeviceId());
		setImsi(KNPlatform.getInstance().getIMSI());
		setAndroidId(KNPlatform.getInstance().getAndroidId());
		setMac(KNPlatform.getInstance().getMacAddress());
		setOsVer(KNPlatform.getInstance().getOsver());
		setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
		setAppid(KNPlatform.getInstance().getAppId());
		setChcode(KNPlatform.getInstance().getChcode());
		setDeviceid(KNPlatform.getInstance().getDeviceId());
		setDevicename(KNPlatform.getInstance().getDeviceName());
	}
}
