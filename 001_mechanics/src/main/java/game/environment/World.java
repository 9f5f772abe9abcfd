package game.environment;

import mechanics.MapData;

/** The loaded world; me is null while no map is loaded. */
public class World {
	public static World me;

	private MapData currentMapData;

	public MapData getCurrentMapData() {
		return currentMapData;
	}
}
