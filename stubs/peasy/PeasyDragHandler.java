/*
 * Stand-in for the peasy library's drag handler, which no registry here serves: written from
 * Viz3D's calls. PeasyCam calls it with a drag's x and y movement in pixels.
 */
package peasy;

public interface PeasyDragHandler
{
	void handleDrag(double dx, double dy);
}
