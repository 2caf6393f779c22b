/* Stand-in for bolts (App Links): reads the target URL from an inbound intent's app-link data. */
package bolts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class AppLinks {

	private AppLinks() {}

	public static Uri getTargetUrlFromInboundIntent(Context context, Intent intent) {
		Bundle appLinkData = intent == null ? null : intent.getBundleExtra("al_applink_data");
		String targetUrl = appLinkData == null ? null : appLinkData.getString("target_url");
		return targetUrl == null ? null : Uri.parse(targetUrl);
	}
}
