/*
 * Part of the stand-in server written for this project's tests and start example (see StandIn): reads
 * attached images, makes their thumbnails and draws the captcha pictures (javax.imageio, headless
 * java.awt).
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class Images
{
	static
	{
		System.setProperty("java.awt.headless", "true");
	}

	private Images()
	{}

	/** Makes the file the post's image (its format's extension, size, 200x200 thumbnail); throws IllegalArgumentException when it isn't an image. */
	static void attach(StandIn.Post p, byte[] file)
	{
		BufferedImage img;
		String format;
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file)))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				throw new IllegalArgumentException("Неверный формат файла");
			ImageReader reader = readers.next();
			reader.setInput(in);
			img = reader.read(0);
			format = reader.getFormatName().toLowerCase(Locale.ROOT);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Неверный формат файла");
		}
		p.ext = format.equals("jpeg") ? "jpg" : format;
		p.image = file;
		p.width = img.getWidth();
		p.height = img.getHeight();
		double scale = Math.min(1, 200.0 / Math.max(p.width, p.height));
		int width = Math.max(1, (int) Math.round(p.width * scale));
		int height = Math.max(1, (int) Math.round(p.height * scale));
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, width, height, null);
		g.dispose();
		p.thumb = write(thumb);
	}

	/** A PNG of one colour. */
	static byte[] solid(int width, int height)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x3366CC));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return write(img);
	}

	/** A 300x57 PNG showing the captcha's answer. */
	static byte[] captcha(String answer)
	{
		BufferedImage img = new BufferedImage(300, 57, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 57);
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SERIF, Font.BOLD, 36));
		g.drawString(answer, 20, 42);
		g.dispose();
		return write(img);
	}

	private static byte[] write(BufferedImage img)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(img, "png", out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
