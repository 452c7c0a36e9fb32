/* Part of the controlP5 stand-in (see ControlP5.java). */
package controlP5;

public interface ControlListener {
	void controlEvent(ControlEvent event);
}
