/*
 * Read-only circular region: id, center, radius and loiter delay.
 */
package app.geofence;

public interface Geofence {
	
	String getId();

	float getLatitude();

	float getLongitude();
	
	int getRadius();
	
	int getLoiterDelay();

}
