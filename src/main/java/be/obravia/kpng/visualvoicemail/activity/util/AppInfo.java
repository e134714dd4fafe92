package be.obravia.kpng.visualvoicemail.activity.util;

import android.graphics.drawable.Drawable;

/**
 * Label and icon of an installed app, as BlockDialog lists it.
 */
public class AppInfo {
	private String appName;
	private Drawable appIcon;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}
}
