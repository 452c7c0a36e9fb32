/* Part of the controlP5 stand-in (see ControlP5.java): what a control sends its listeners. */
package controlP5;

public class ControlEvent {
	private final Controller source;

	ControlEvent(Controller source) {
		this.source = source;
	}

	public Controller controller() {
		return source;
	}

	public boolean isGroup() {
		return source instanceof ControlGroup;
	}

	public ControlGroup group() {
		return isGroup() ? (ControlGroup) source : null;
	}
}
