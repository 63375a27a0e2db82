/*
 * Stand-in for the peasy orbit camera, which no registry here serves: only the members that
 * Viz3D calls, written from those calls. It looks at a point from a distance, turned by a
 * rotation, and sets the sketch's camera before each draw().
 */
package peasy;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

public class PeasyCam
{
	PApplet applet;
	double[] center;
	double distance;
	double minimumDistance = 0;
	double maximumDistance = Double.MAX_VALUE;
	// The camera's right, down and backward axes in world coordinates.
	double[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	PeasyDragHandler leftDragHandler, rightDragHandler, centerDragHandler;
	int lastX, lastY;
	
	// A horizontal drag turns about the z axis through the look-at point, a vertical one tilts.
	PeasyDragHandler rotateDragHandler = (dx, dy) -> {
		double cos = Math.cos(dx * 0.01), sin = Math.sin(dx * 0.01);
		for (double[] axis : axes) {
			double x = axis[0];
			axis[0] = cos * x - sin * axis[1];
			axis[1] = sin * x + cos * axis[1];
		}
		rotateX(dy * 0.01);
	};
	PeasyDragHandler zoomDragHandler = (dx, dy) -> setDistance(distance * Math.exp(dy * 0.01));
	PeasyDragHandler panDragHandler = (dx, dy) -> {
		double scale = distance * 0.0015;
		for (int i = 0; i < 3; i++) center[i] -= (axes[0][i] * dx + axes[1][i] * dy) * scale;
	};
	
	public PeasyCam(PApplet applet, double lookAtX, double lookAtY, double lookAtZ, double distance)
	{
		this.applet = applet;
		this.distance = distance;
		lookAt(lookAtX, lookAtY, lookAtZ);
		applet.registerMethod("pre", this);
		applet.registerMethod("mouseEvent", this);
	}
	
	public void pre()
	{
		double[] back = axes[2], down = axes[1];
		applet.camera((float) (center[0] + back[0] * distance), (float) (center[1] + back[1] * distance),
				(float) (center[2] + back[2] * distance), (float) center[0], (float) center[1], (float) center[2],
				(float) down[0], (float) down[1], (float) down[2]);
	}
	
	public void mouseEvent(MouseEvent event)
	{
		if (event.getAction() == MouseEvent.DRAG) {
			int button = event.getButton();
			PeasyDragHandler handler = button == PConstants.LEFT ? leftDragHandler
					: button == PConstants.RIGHT ? rightDragHandler : centerDragHandler;
			handler.handleDrag(event.getX() - lastX, event.getY() - lastY);
		}
		lastX = event.getX();
		lastY = event.getY();
	}
	
	// Turns the camera about its own x axis.
	public void rotateX(double angle)
	{
		double[] down = axes[1], back = axes[2];
		double cos = Math.cos(angle), sin = Math.sin(angle);
		for (int i = 0; i < 3; i++) {
			double d = down[i];
			down[i] = cos * d + sin * back[i];
			back[i] = cos * back[i] - sin * d;
		}
	}
	
	// Euler angles about x, y and z of the rotation, taken as Rx * Ry * Rz.
	public float[] getRotations()
	{
		double sinY = Math.max(-1, Math.min(1, axes[2][0]));
		return new float[] {(float) Math.atan2(-axes[2][1], axes[2][2]), (float) Math.asin(sinY),
				(float) Math.atan2(-axes[1][0], axes[0][0])};
	}
	
	public void lookAt(double x, double y, double z)
	{
		center = new double[] {x, y, z};
	}
	
	public void setDistance(double distance)
	{
		this.distance = Math.max(minimumDistance, Math.min(maximumDistance, distance));
	}
	
	public void setMinimumDistance(double distance)
	{
		minimumDistance = distance;
	}
	
	public void setMaximumDistance(double distance)
	{
		maximumDistance = distance;
	}
	
	// This camera never resets on a double-click.
	public void setResetOnDoubleClick(boolean reset) {}
	
	public void setLeftDragHandler(PeasyDragHandler handler)
	{
		leftDragHandler = handler;
	}
	
	public void setRightDragHandler(PeasyDragHandler handler)
	{
		rightDragHandler = handler;
	}
	
	public void setCenterDragHandler(PeasyDragHandler handler)
	{
		centerDragHandler = handler;
	}
	
	public PeasyDragHandler getRotateDragHandler()
	{
		return rotateDragHandler;
	}
	
	public PeasyDragHandler getZoomDragHandler()
	{
		return zoomDragHandler;
	}
	
	public PeasyDragHandler getPanDragHandler()
	{
		return panDragHandler;
	}
	
	// Screen pixels from the top left, over the scene, until endHUD.
	public void beginHUD()
	{
		PGraphicsOpenGL g = (PGraphicsOpenGL) applet.g;
		g.hint(PConstants.DISABLE_DEPTH_TEST);
		g.pushProjection();
		g.ortho(0, g.width, -g.height, 0, -1, 1);
		g.pushMatrix();
		g.resetMatrix();
	}
	
	public void endHUD()
	{
		PGraphicsOpenGL g = (PGraphicsOpenGL) applet.g;
		g.popMatrix();
		g.popProjection();
		g.hint(PConstants.ENABLE_DEPTH_TEST);
	}
}
