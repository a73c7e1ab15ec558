/*
 * Draws a map node's image and, in red, the polygon held in each child's "polygon" parameter,
 * scaled by the platform's factor. applyPlatform sets the scale and the preferred size, and
 * setImage swaps the image; both repaint. The children are read on every paint, so changed areas
 * show on the next repaint.
 */
package app.project;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;

import app.geom.Polygon;
import app.platform.Platform;

/**
 * A map's view: its image and the polygons of its areas, drawn at the platform's logical size.
 */
public class MapView extends JPanel {

	private ConfigNode map;
	private BufferedImage image;
	private float scale = 1.0F;

	public MapView(ConfigNode map) {
		this.map = map;
		setBackground(Color.WHITE);
	}

	void applyPlatform(Platform platform) {
		scale = platform.getScale();
		// Negative logical sizes are clamped to 0.
		setPreferredSize(new Dimension(Math.max(platform.getLogicalWidth(), 0), Math.max(platform.getLogicalHeight(), 0)));
		revalidate();
		repaint();
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawing on a copy keeps the scale out of later painting of the panel.
		Graphics2D g2 = (Graphics2D) g.create();
		// Image and points are logical: with scale 2, a point at (10, 5) lands at (20, 10).
		g2.scale(scale, scale);
		if (image != null) {
			g2.drawImage(image, 0, 0, null);
		}
		g2.setColor(Color.RED);
		// The current polygon of each area of the map.
		for (Enumeration e = map.children(); e.hasMoreElements();) {
			// A child with no Polygon value is skipped.
			Object polygon = ((ConfigNode) e.nextElement()).getValue("polygon");
			if (polygon instanceof Polygon) {
				List points = ((Polygon) polygon).getPoints();
				int[] xs = new int[points.size()];
				int[] ys = new int[points.size()];
				for (int i = 0; i < xs.length; i++) {
					xs[i] = ((Point) points.get(i)).x;
					ys[i] = ((Point) points.get(i)).y;
				}
				g2.drawPolygon(xs, ys, xs.length);
			}
		}
		g2.dispose();
	}
}
