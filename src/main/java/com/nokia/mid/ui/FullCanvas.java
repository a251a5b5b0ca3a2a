/*
 * Abstract canvas that enters full-screen mode when constructed and reports a fixed 176 by 204
 * size instead of the display's own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	public int getWidth() {
		return 176;
	}

	public int getHeight() {
		return 204;
	}

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
