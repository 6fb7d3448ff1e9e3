/*
 * Static geometry helpers for clustering places: great-circle distance in kilometres,
 * Mercator-style x/y coordinates and straight-line pixel distance.
 */
package selrolor.kultur.places;

import android.graphics.Point;
import android.location.Location;

public class PointCluster {

	static double OFFSET = Math.pow(256, 14)/(Math.PI);
	static double RADIUS = OFFSET / Math.PI;

	/**
	 * Haversine formula taking degrees and returning kilometres on a sphere of radius 6371.
	 */
	static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = (lat2-lat1) * Math.PI / 180;
        double dLon = (lon2-lon1) * Math.PI / 180;
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) * Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return 6371 * c;
	}
	
	static double lonToX(double lon) {
	  return OFFSET + RADIUS * lon * Math.PI / 180;
	}

	/**
	 * Mercator y coordinate: latitude 0 maps to OFFSET, northern latitudes give smaller values,
	 * and ±90 makes the logarithm diverge.
	 */
	static double latToY(double lat) {
	  return OFFSET - RADIUS *
	    Math.log((1 + Math.sin(lat * Math.PI / 180)) /
	    (1 - Math.sin(lat * Math.PI / 180))) / 2;
	}
	
	/**
	 * Euclidean distance truncated to int; for example, (0,0) and (3,4) give 5.
	 */
	public static int pixelDistance(Point point1, Point point2){
		return (int)Math.sqrt(Math.pow(point1.x-point2.x,2)+Math.pow(point1.y-point2.y,2));
	}
	
	// returns the distance between the two places in meters
	public static int getPixelDistance(NearbyPlaceItem place1, NearbyPlaceItem place2, int zoomLevel){
		
		// Location.distanceTo computes the distance from the two coordinates, and the result is
		// truncated to whole metres; zoomLevel is not read.
		Location location=new Location("");
		location.setLatitude(place1.lat);
		location.setLongitude(place1.lon);

		Location target=new Location("");
		target.setLatitude(place2.lat);
		target.setLongitude(place2.lon);

		double distance=location.distanceTo(target);
		 return (int) distance;
	}
	
}
