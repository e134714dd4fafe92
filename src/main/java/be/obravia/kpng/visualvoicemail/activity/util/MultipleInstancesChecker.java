/*
 * Finds which of a fixed list of related packages are installed, skipping the running app's own
 * package, and returns each one found as an AppInfo with its label and icon. A package the
 * PackageManager does not know raises NameNotFoundException, which is caught and leaves that
 * package out, so the list is empty when none are installed.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class MultipleInstancesChecker {
	
	public ArrayList<AppInfo> checkForInstances(Context ctx) {
		
		ArrayList<AppInfo> installedApps = new ArrayList<AppInfo>();
		
		String packageNames[] =  { "be.basecompany.vvm.base.debug"
				,"be.basecompany.vvm.base"
				,"be.basecompany.vvm.contact"
				,"be.basecompany.vvm.turk.telekom"
				,"be.basecompany.vvm.jim"
				,"be.basecompany.vvm.rtl" 
							};
		
				
				
		for ( String packageName : packageNames ) {
			if ( !ctx.getApplicationContext().getPackageName().equalsIgnoreCase(packageName)) {
				try {
				    PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				    // The app is installed
				    AppInfo app = new AppInfo();
				    app.setAppName(info.applicationInfo.loadLabel(ctx.getPackageManager()).toString());
				    app.setAppIcon(info.applicationInfo.loadIcon(ctx.getPackageManager()));
				    installedApps.add(app);
				    
				}
				catch (PackageManager.NameNotFoundException e) {
					
				}
			}
		}
		
		return installedApps;
	}

}
