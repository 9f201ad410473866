/*
 * Builds one 100 ms ScaleAnimation to 0.9 on both axes; fillAfter holds the last frame, so the
 * view stays small until another animation replaces it.
 */
package jp.co.dh.android.lizlisaTools.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimetionUtil {

	/** The button shrinks a little about its centre and stays so until it is released. */
	public static Animation getAnimetionPush(View v) {
		// The pivot comes from the view's current size, so on an unlaid-out view (width 0) it
		// falls at the top-left.
		ScaleAnimation anim = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
				v.getWidth() / 2f, v.getHeight() / 2f);
		anim.setDuration(100);
		anim.setFillAfter(true);
		return anim;
	}
}
