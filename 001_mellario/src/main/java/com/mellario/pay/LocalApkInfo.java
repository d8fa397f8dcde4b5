/*
 * Holds the details of a local or installed plugin APK: package name, label, icon, version code
 * and name, and its signatures. toString prints every field and expands the signature array
 * element by element.
 */
package com.mellario.pay;

import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

public class LocalApkInfo {

	public String packageName;
	public String label;
	public Drawable icon;
	public int versionCode;
	public String versionName;
	public Signature[] signatures;

	@Override
	public String toString() {
		return "SkyPayApkInfo [icon=" + icon + ", lable=" + label
				+ ", packageName=" + packageName + ", signatures="
				+ Arrays.toString(signatures) + ", versionCode=" + versionCode
				+ ", versionName=" + versionName + "]";
	}

}
