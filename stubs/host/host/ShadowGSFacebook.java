/* The engine's side of GSFacebook's native methods (engine stand-in). */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sylelor.GSFacebook;

@Implements(GSFacebook.class)
public class ShadowGSFacebook {

	@Implementation
	protected static void facebookDidLogin() {
		Engine.record("GSFacebook", "facebookDidLogin");
	}
}
