package torriLor;

import gps.GpsFix;

public class Waypoint
{
	private GpsFix point;
	private int altitudeMm;
	
	public Waypoint(MapScreen mapScreen, GpsFix point, double distanceKm, double accumDescentM)
	{
		this.point = point;
		
		// Converts metres to millimetres with truncation, e.g. 12.3456 m gives 12345.
		altitudeMm = (int)(accumDescentM*1000.0);
	}

	public final GpsFix getPoint()
	{
		return point;
	}

	public final int getAltitudeMm()
	{
		return altitudeMm;
	}

	static GpsFix pointOf(Waypoint wpt)
	{
		return wpt.point;
	}
}
