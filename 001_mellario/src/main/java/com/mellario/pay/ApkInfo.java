/*
 * Plain data holder describing a downloadable plugin APK. It records where to fetch the APK, its
 * expected byte size and MD5 for verification, its version code, package name and signatures, and
 * offers a toString for logging.
 */
package com.mellario.pay;

public class ApkInfo {
    private String packageName;
    private String url;
    /**
     * Expected length in bytes; DownloadUtil.verifyFile skips its length check when this is 0.
     */
    private long size;
    private int versionCode;
    private String signatures;
    /**
     * Compared by exact string equality with PayUtil.md5OfFile output, which is uppercase hex, so
     * letter case must match.
     */
    private String md5;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getSignatures() {
        return signatures;
    }

    public void setSignatures(String signatures) {
        this.signatures = signatures;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return "SkyPayRetApkInfo [md5=" + md5 + ", packageName=" + packageName 
                + ", signatures=" + signatures + ", size=" + size 
                + ", url=" + url + ", versionCode=" + versionCode + "]";
    }
}
