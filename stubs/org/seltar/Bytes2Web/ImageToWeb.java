/* Part of the org.seltar.Bytes2Web stand-in (see ByteToWeb.java): uploads images as JPEG. */
package org.seltar.Bytes2Web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import processing.core.PApplet;
import processing.core.PGraphics;

public class ImageToWeb extends ByteToWeb {
	public ImageToWeb(PApplet applet) {
		super(applet);
	}

	/** Posts the image bytes as the file filename.jpg. */
	public String post(String field, String url, String filename, boolean showReply, byte[] bytes) {
		return super.post(field, url, filename + ".jpg", showReply, bytes);
	}

	/** The graphics' pixels encoded as a JPEG file. */
	public byte[] getBytes(PGraphics pg) {
		pg.loadPixels();
		BufferedImage img = new BufferedImage(pg.width, pg.height, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, pg.width, pg.height, pg.pixels, 0, pg.width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
