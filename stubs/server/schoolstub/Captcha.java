/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * Draws a picture code (digits) into a small PNG, base64-encoded as generatePicVldCode's picVal,
 * and the school's default home banner. The digits come from a built-in 3x5 pixel font, so no
 * system font is needed (headless AWT).
 */
package schoolstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

final class Captcha {

	/** Rows of each digit 0-9, 3 bits wide (bit 2 is the left column), 5 rows high. */
	private static final int[][] FONT = {
			{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
			{7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7} };
	private static final int SCALE = 4;

	private Captcha() {
	}

	static String pngBase64(String digits) {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		int cell = 4 * SCALE;
		int width = 8 + digits.length() * cell;
		int height = 8 + 5 * SCALE + 8;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Random noise = new Random(digits.hashCode());
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int grey = 225 + noise.nextInt(30);
				img.setRGB(x, y, (grey << 16) | (grey << 8) | grey);
			}
		}
		for (int d = 0; d < digits.length(); d++) {
			int[] glyph = FONT[digits.charAt(d) - '0'];
			int x0 = 6 + d * cell;
			int y0 = 6 + noise.nextInt(5);
			int rgb = (noise.nextInt(90) << 16) | (noise.nextInt(90) << 8) | (60 + noise.nextInt(120));
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 3; col++) {
					if ((glyph[row] & (4 >> col)) != 0) {
						for (int dy = 0; dy < SCALE; dy++) {
							for (int dx = 0; dx < SCALE; dx++) {
								img.setRGB(x0 + col * SCALE + dx, y0 + row * SCALE + dy, rgb);
							}
						}
					}
				}
			}
		}
		return Base64.getEncoder().encodeToString(png(img));
	}

	/** The default home banner: a 640x240 gradient in a colour taken from the school id. */
	static byte[] bannerPng(String schoolId) {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		int width = 640;
		int height = 240;
		int hue = Math.abs(schoolId.hashCode());
		int r0 = 40 + hue % 120;
		int g0 = 90 + (hue / 7) % 120;
		int b0 = 160 + (hue / 13) % 90;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int k = 255 - (x + y) * 80 / (width + height);
				img.setRGB(x, y, ((r0 * k / 255) << 16) | ((g0 * k / 255) << 8) | (b0 * k / 255));
			}
		}
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
