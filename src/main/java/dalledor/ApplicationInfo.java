/*
 * Fills the inherited CoreAppInfo fields with this application's defaults, with tracking and sync
 * off and push notifications on, then calls ApplySettings.
 */
package dalledor;

import general.CoreAppInfo;

public class ApplicationInfo extends CoreAppInfo
{
	public ApplicationInfo()
	{
		try
		{
			this.APPLICATIONID = 49;
			this.DATABASE_CLASS = "dataaccess.DataBaseHelper";
			this.DEFAULT_TRACKING_STARTED = false;
			this.DEFAULT_TRACKING_ONLOGOUT = false;
			this.DEFAULT_TRACKING_SAVE = false;
			this.DEFAULT_SERVERIP = "";
			this.DEFAULT_SERVERPORT = 0;
			this.DEFAULT_SYNC_STARTED = false;
			this.ENABLED_PUSH_NOTIFICATIONS = true;
			// Called only after every field above is set; any exception here is swallowed, leaving
			// whatever values were already assigned.
			ApplySettings();
		}catch (Exception e) {}
	}
}
