package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which is the phone's own type and is served by
 * no registry. Only what the game calls: drawing an image, mirrored on request.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 1;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
