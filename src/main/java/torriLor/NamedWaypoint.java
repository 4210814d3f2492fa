/*
 * Adds a name to a Waypoint built from the map screen, fix and course; getName returns it.
 */
package torriLor;

import gps.GpsFix;

public final class NamedWaypoint extends Waypoint {
    private String name;

    public NamedWaypoint(MapScreen mapScreen, String name, GpsFix coordinate, double course, double vel) {
	super(mapScreen, coordinate, course, 0.0d);
	 
	this.name = name;
     }

    public final String getName() {
	return name;
    }
}
