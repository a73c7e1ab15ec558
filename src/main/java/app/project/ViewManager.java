package app.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.platform.Platform;

/**
 * Keeps one view per map node, and the area polygons of each map, sized by the platform.
 */
public class ViewManager {

	private Map views = new HashMap();
	private Map polygons = new HashMap();
	private Platform platform = Platform.HC1;

	// Drops the views and polygons of the last project.
	public void refresh() {
		views.clear();
		polygons.clear();
	}

	public void applyPlatform(Platform platform) {
		this.platform = platform;
		for (Iterator it = views.values().iterator(); it.hasNext();) {
			((MapView) it.next()).applyPlatform(platform);
		}
	}

	// The map's view, made on first use.
	public MapView getView(ConfigNode map) {
		MapView view = (MapView) views.get(map);
		if (view == null) {
			view = new MapView(map);
			view.applyPlatform(platform);
			views.put(map, view);
		}
		return view;
	}

	// The live list of the polygons of the map's areas.
	public List getAreaPolygons(ConfigNode map) {
		List list = (List) polygons.get(map);
		if (list == null) {
			list = new ArrayList();
			polygons.put(map, list);
		}
		return list;
	}
}
