/*
 * Static helpers that build ARGB ints from color strings parsed by Color.parseColor, either
 * replacing or keeping the alpha channel.
 */
package com.elretor.destinations.utils;

import android.graphics.Color;

public class ColorUtils {

    /********************************************************
     ** Methods --> Global
     ********************************************************/

	public static int parseColor(String color, double alpha) {
		// Fractional alpha is scaled to 0-255 by truncation and then clamped: 0.5 gives 127, 1.2
		// gives 306 and then 255, and -0.1 gives 0.
		int corrected_alpha = (int) (alpha * 255);

		corrected_alpha = Math.max(corrected_alpha, 0);
		corrected_alpha = Math.min(corrected_alpha, 255);

		return parseColor(color, corrected_alpha);
	}

	public static int parseColor(String color, int alpha) {
		int opaque_color = Color.parseColor(color);

		return Color.argb(
			alpha,
			Color.red(opaque_color),
			Color.green(opaque_color),
			Color.blue(opaque_color)
		);
	}

	public static int setColor(int existingColor, String color) {
		// Keeps only the alpha of existingColor; red, green and blue come from the parsed string.
		return parseColor(color, Color.alpha(existingColor));
	}

	public static int setAlpha(int existingColor, double alpha) {
		int corrected_alpha = (int) (alpha * 255);

		corrected_alpha = Math.max(corrected_alpha, 0);
		corrected_alpha = Math.min(corrected_alpha, 255);

		return Color.argb(
			corrected_alpha,
			Color.red(existingColor),
			Color.green(existingColor),
			Color.blue(existingColor)
		);
	}
}
