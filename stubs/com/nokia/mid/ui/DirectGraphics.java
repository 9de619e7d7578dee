// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// drawing an image turned by 0, 90, 180 or 270 degrees, flipped or not, through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	// index: quarter turns counter-clockwise
	private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
	private static final int[] FLIPPED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_MIRROR_ROT90};

	private final Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int turn = (manipulation & ~FLIP_HORIZONTAL) / 90 % 4;
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? FLIPPED_TURNS[turn] : TURNS[turn];
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
