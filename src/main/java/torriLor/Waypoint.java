package torriLor;

import gps.GpsFix;

public class Waypoint
{
	private GpsFix point;
	private int distanceM;
	
	public Waypoint(MapScreen mapScreen, GpsFix point, double course, double distanceKm)
	{
		this.point = point;
		
		// Converts kilometres to metres with truncation, e.g. 12.3456 km gives 12345.
		distanceM = (int)(distanceKm*1000.0);
	}

	public final GpsFix getPoint()
	{
		return point;
	}

	public final int getDistanceM()
	{
		return distanceM;
	}
}
