package com.jalrerio.knxview.config.util;

import app.gui.Dialogs;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import app.i18n.Messages;

/**
 * Helper for choosing, loading and saving images as ImageEntry objects.
 */

public final class ImageChooser {
	/**
	 * One shared chooser for all calls, so the last browsed directory carries over to the next
	 * dialog.
	 */
	private static JFileChooser fileChooser = new JFileChooser();

	static {
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(Messages
				.get("image.formats"), "gif", "jpeg", "jpg", "png"));
		// Only the image filter above can be selected.
		fileChooser.setAcceptAllFileFilterUsed(false);
	}

	/**
	 * Lets the user choose an image file. The selected image may be clipped to
	 * fit inside the given max_width and max_height. In that case, the image is
	 * rewritten as JPEG, so the selected file may be of a different format than
	 * the result.
	 * 
	 * @return Returns an ImageEntry for the selected file, or null if an error
	 *         occurred or the user cancels.
	 */

	public static ImageEntry chooseAndScaleImage(Component parent,
			int max_width, int max_height) {
		boolean image_clipped = false;
		if (fileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;

		final File selected_file = fileChooser.getSelectedFile();
		if (selected_file == null || !selected_file.exists()
				|| selected_file.isDirectory()) {
			Dialogs.showError(parent, Messages.get("image.error.doesNotExist"));
			return null;
		}

		ImageEntry entry;
		try {
			// load() closes the FileInputStream.
			entry = ImageEntry.load(new FileInputStream(selected_file));
			entry.setName(selected_file.getName());
			BufferedImage image = entry.getImage();
			final int image_width = image.getWidth(null);
			final int image_height = image.getHeight(null);

			// This clips and does not scale. Drawing at 0,0 on a smaller canvas drops the right
			// and bottom edges: 800x600 with a 640x480 maximum keeps the top-left 640x480, and
			// 300x600 becomes 300x480.
			if (image_width > max_width || image_height > max_height) {
				// clip and rewrite as JPEG

				final int new_width = Math.min(image_width, max_width);
				final int new_height = Math.min(image_height, max_height);
				// TYPE_INT_RGB has no alpha channel, so any transparency is lost in the clipped
				// image.
				final BufferedImage clipped_image = new BufferedImage(
						new_width, new_height, BufferedImage.TYPE_INT_RGB);

				final Graphics2D g = clipped_image.createGraphics();

				g.drawImage(entry.getImage(), 0, 0, null);
				g.dispose();

				// retrieve image writer

				final Iterator<?> it = ImageIO.getImageWritersByFormatName("jpg");
				// If no JPEG writer is registered, next() throws NoSuchElementException, which the
				// IOException handler below does not catch.
				final ImageWriter imageWriter = (ImageWriter) it.next();

				final ByteArrayOutputStream out = new ByteArrayOutputStream();

				// specifies where the jpg image has to be written

				final ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
				imageWriter.setOutput(imageOut);

				// writes the image with maximum JPEG quality

				final ImageWriteParam iwParam = imageWriter.getDefaultWriteParam();
				if (iwParam.canWriteCompressed()) {
					iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwParam.setCompressionQuality(1.0f);
				}

				imageWriter.write(null, new IIOImage(clipped_image, null, null), iwParam);
				// Closing the stream writes all its bytes to out.
				imageOut.close();
				imageWriter.dispose();

				// The entry keeps both the clipped image and its JPEG bytes, so saved data matches
				// the displayed image.
				entry.setImage(clipped_image, out.toByteArray());

				String new_name = entry.getName();

				// replace file extension

				final int i = new_name.lastIndexOf('.');

				// A name without a dot keeps its whole text: "photo" becomes "photo.jpg", and
				// "a.png" becomes "a.jpg".
				if (i != -1)
					new_name = new_name.substring(0, i);

				entry.setName(new_name + "." + "jpg");
				image_clipped = true;
			}
		} catch (IOException e) {
			Dialogs.showError(parent, Messages.get("image.error.loading"));
			return null;
		}

		// Shown only after a successful load, because the error paths return earlier.
		if (image_clipped)
			Dialogs.showInfo(parent, Messages.format("image.info.clipped",
					Integer.valueOf(max_width), Integer.valueOf(max_height)));

		return entry;
	}

	/**
	 * Loads an image from an input stream, displaying error messages if
	 * necessary.
	 * 
	 * @return the loaded image, or null on error
	 */

	public static ImageEntry loadImage(Component parent, InputStream in) {
		try {
			return ImageEntry.load(in);
		} catch (IOException e) {
			Dialogs.showError(parent, Messages.get("image.error.loading"));
			return null;
		}
	}

	/**
	 * Saves an image to an output stream.
	 */

	public static void saveImage(ImageEntry entry, OutputStream out)
			throws IOException {
		entry.writeTo(out);
	}

}
