/*
 * Holds one application entry's image URL, package name and device type. Both strings start empty
 * and the type starts as AppConstant.DEVICE_ALL.
 */
package com.norrozo.data;

public class LatestApplication {
private String appImgUrl;
private String appPakageName;
private int type;


public LatestApplication() {
appImgUrl="";
appPakageName="";
type=AppConstant.DEVICE_ALL;
}


public String getAppImgUrl() {
return appImgUrl;
}

public void setAppImgUrl(String appImgUrl) {
this.appImgUrl = appImgUrl;
}

public String getAppPakageName() {
return appPakageName;
}

public void setAppPakageName(String appPakageName) {
this.appPakageName = appPakageName;
}

public int getType() {
return type;
}

public void setType(int type) {
this.type = type;
}

}
