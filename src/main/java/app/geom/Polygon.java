package app.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * An area's outline on its map: the corner points (java.awt.Point) in order.
 */
public class Polygon {

	private final List points = new ArrayList();

	// The live list of points; changes to it change the polygon.
	public List getPoints() {
		return points;
	}
}
