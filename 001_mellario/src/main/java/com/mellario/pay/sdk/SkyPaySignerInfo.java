/*
 * Holds a merchant's order fields and turns them into a signed order string. getOrderString
 * URL-encodes the notify address and signs eleven named fields through MerchantSigner, using
 * merchantPasswd as the key. It then prepends that signature to a query string built from the same
 * pairs. Reserved fields are encoded, when asked, at set time, so both the signature and the query
 * string see the stored form.
 */
package com.mellario.pay.sdk;

import com.mellario.pay.MerchantSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SkyPaySignerInfo {

	private String merchantId; 

	private String appId;

	private String notifyAddress;

	private String appName;

	private String appVersion;

	private String payType;

	private String price;

	private String orderId;

	private String reserved1;

	private String reserved2;

	private String reserved3;

	/**
	 * Used by getOrderString only as the signing key, never as one of the pairs in the order
	 * string.
	 */
	private String merchantPasswd;

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getNotifyAddress() {
		return notifyAddress;
	}

	public void setNotifyAddress(String notifyAddress) {
		this.notifyAddress = notifyAddress;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getReserved1() {
		return reserved1;
	}

	// 对reserved1,reserved2,reserved3进行url编码
	private String encodeValue(String value, boolean isEncodeValue) {
		if (isEncodeValue) {
			try {
				return URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Encoding happens once, here. Passing already-encoded text with true encodes it twice, so
	 * '%20' becomes '%2520'.
	 */
	public void setReserved1(String reserved1, boolean isEncodeValue) {
		this.reserved1 = encodeValue(reserved1, isEncodeValue);
	}

	public String getReserved2() {
		return reserved2;
	}

	public void setReserved2(String reserved2, boolean isEncodeValue) {
		this.reserved2 = encodeValue(reserved2, isEncodeValue);
	}

	public String getReserved3() {
		return reserved3;
	}

	public void setReserved3(String reserved3, boolean isEncodeValue) {
		this.reserved3 = encodeValue(reserved3, isEncodeValue);
	}

	public String getMerchantPasswd() {
		return merchantPasswd;
	}

	public void setMerchantPasswd(String merchantPasswd) {
		this.merchantPasswd = merchantPasswd;
	}

	public String getOrderString() {
		// 对商户回调地址进行url编码,签名和拼接orderString都使用编码后的地址
		String encodedNotifyAddress = null;
		// A null address stays null and reaches both the signer and the query builder as null.
		if (notifyAddress != null) {
			try {
				encodedNotifyAddress = URLEncoder.encode(notifyAddress, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The signed pairs and the query-string pairs list the same names, in the same order, with
		// the same values, so the signature covers exactly what is sent.
		String merchantSign = MerchantSigner.signParams(this.merchantPasswd,
				new Object[] {
				"merchantId", merchantId, "appId", appId, "notifyAddress",
				encodedNotifyAddress, "appName", appName, "appVersion", appVersion,
				"payType", payType, "price", price, "orderId", orderId,
				"reserved1", reserved1, "reserved2", reserved2, "reserved3",
				reserved3 });
		// The result has the form merchantSign=<signature>&<query string of the eleven pairs>.
		return new StringBuilder().append("merchantSign=").append(merchantSign)
				.append("&").append(
						MerchantSigner.buildQueryString(new Object[] { "merchantId",
								merchantId, "appId", appId, "notifyAddress",
								encodedNotifyAddress, "appName", appName,
								"appVersion", appVersion, "payType", payType,
								"price", price, "orderId", orderId,
								"reserved1", reserved1, "reserved2", reserved2,
								"reserved3", reserved3 })).toString();
	}

	@Override
	public String toString() {
		return "SkyPaySignerInfo [appId=" + appId + ", appName=" + appName
				+ ", appVersion=" + appVersion + ", merchantId=" + merchantId
				+ ", merchantPasswd=" + merchantPasswd + ", notifyAddress="
				+ notifyAddress + ", orderId=" + orderId + ", payType="
				+ payType + ", price=" + price + ", reserved1=" + reserved1
				+ ", reserved2=" + reserved2 + ", reserved3=" + reserved3 + "]";
	}

}
