/*
 * Computes fixed pixel rectangles for the Earth creation screen from the scaled screen size: a
 * centred panel of rows 22 px apart, a tall options list and a done button near the bottom. It
 * also has helpers that place the select-world screen's entry.
 */
package garsavex.client.creation;

import java.util.List;

public record EarthCreationLayout(
	int titleY,
	Rect worldName,
	Rect seed,
	List<Rect> scales,
	Rect circumnavigation,
	Rect capital,
	Rect options,
	Rect create,
	Rect back,
	Rect optionsList,
	Rect done
) {
	public record Rect(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}

		/**
		 * The comparisons are strict, so rectangles that only share an edge do not overlap.
		 */
		public boolean overlaps(Rect other) {
			return x < other.right() && right() > other.x && y < other.bottom() && bottom() > other.y;
		}
	}

	public static EarthCreationLayout of(int width, int height) {
		// Smaller screens throw rather than produce overlapping rows.
		if (width < 240 || height < 180) {
			throw new IllegalArgumentException("Creation UI requires at least 240 x 180 scaled pixels");
		}
		// The panel is capped at 224 px and keeps 12 px side margins. For width 240, the panel is
		// 216, left is 12, scaleWidth is (216 - 16) / 3 = 66 and half is 104.
		int panel = Math.min(224, width - 24);
		int left = (width - panel) / 2;
		int top = (height - 178) / 2;
		int scaleWidth = (panel - 16) / 3;
		int half = (panel - 8) / 2;
		int optionWidth = Math.min(294, width - 24);
		// The middle scale button takes whatever width the two outer buttons and two 8 px gaps
		// leave, so integer rounding opens no gap. With panel 216 the widths are 66, 68 and 66.
		return new EarthCreationLayout(
			top,
			new Rect(left, top + 21, panel, 20),
			new Rect(left, top + 52, panel, 20),
			List.of(
				new Rect(left, top + 83, scaleWidth, 20),
				new Rect(left + scaleWidth + 8, top + 83, panel - 16 - 2 * scaleWidth, 20),
				new Rect(left + panel - scaleWidth, top + 83, scaleWidth, 20)),
			new Rect(left, top + 105, panel, 20),
			new Rect(left, top + 127, half, 20),
			new Rect(left + half + 8, top + 127, panel - half - 8, 20),
			new Rect(left, top + 149, half, 20),
			new Rect(left + half + 8, top + 149, panel - half - 8, 20),
			new Rect((width - optionWidth) / 2, 28, optionWidth, height - 72),
			new Rect(left, height - 28, panel, 20));
	}

	public static Rect selectWorldEntry(int width, int height) {
		return new Rect(width / 2 - 154, height - 76, 308, 20);
	}

	public static int selectWorldListHeight(int nativeHeight) {
		return nativeHeight - 24;
	}
}
