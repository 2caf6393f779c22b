/*
 * Device stand-in: a device's web view takes its frame, focus and keys as any view group does, so
 * the back key reaches the page's view. Robolectric's stand-in web view provider drops all three;
 * this shadow hands them to the view classes' own code.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowFocusableWebView extends ShadowWebView {

	@RealObject
	private WebView realView;

	@Implementation
	protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// @Direct runs ViewGroup's own code, skipping WebView's override and this shadow, so it
		// cannot recurse.
		return reflector(ViewGroupReflector.class, realView).requestFocus(direction, previouslyFocusedRect);
	}

	@Implementation
	protected boolean dispatchKeyEvent(KeyEvent event) {
		return reflector(ViewGroupReflector.class, realView).dispatchKeyEvent(event);
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
	}

	@ForType(ViewGroup.class)
	interface ViewGroupReflector {
		@Direct
		boolean requestFocus(int direction, Rect previouslyFocusedRect);

		@Direct
		boolean dispatchKeyEvent(KeyEvent event);
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
