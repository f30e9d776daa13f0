/*
 * Timing-framework interpolator that first dips below 0, then overshoots above 1 before ending at
 * 1, with tension 3.
 */
package com.crashlytics.swing;

import org.jdesktop.core.animation.timing.Interpolator;

public class AnticipateOvershootInterpolator implements Interpolator {

	private final double _tension;
	
	public AnticipateOvershootInterpolator() {
	    _tension = 3.0;
	}
	
	public double interpolate(double v) {
		if (v < 0.5) {
			return .5 * anticipate(v * 2, _tension);
		} else {
			// Both halves give 0.5 at v = 0.5, and at v = 1 overshoot(0) is 0, so the result is
			// exactly 1.
			return .5 * (overshoot(v * 2 - 2, _tension) + 2);
		}
	}

	private static double anticipate(double t, double s) {
		return t * t * ((s + 1) * t - s);
	}
	
	private static double overshoot(double t, double s) {
		return t * t * ((s + 1) * t + s);
	}
	
}
