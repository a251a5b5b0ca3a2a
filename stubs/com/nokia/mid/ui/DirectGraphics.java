package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API DirectGraphics, which no package registry serves: only the mirrored
 * image drawing that the game calls, done with MIDP 2.0's own drawRegion.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
