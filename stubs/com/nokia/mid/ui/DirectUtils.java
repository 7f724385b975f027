// Stand-in for the Nokia UI API, which is served nowhere: DirectGraphics done with MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean v = (manipulation & FLIP_VERTICAL) != 0;
				// Other manipulation bits are ignored here, unlike Nokia's, which also rotates.
				int transform = Sprite.TRANS_NONE;
				if (h && v) transform = Sprite.TRANS_ROT180;
				else if (h) transform = Sprite.TRANS_MIRROR;
				else if (v) transform = Sprite.TRANS_MIRROR_ROT180;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
