/* Part of the geomerative stand-in (see RG.java): a point. */
package geomerative;

public class RPoint {
	public float x, y;

	public RPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
