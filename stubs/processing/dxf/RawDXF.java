/*
 * Stand-in for Processing's DXF library, which no registry here serves: a small working
 * replacement of processing.dxf.RawDXF. Handed to beginRaw() of a 3D renderer, it receives the
 * drawn lines and triangles and writes them to the file at its path as DXF LINE and 3DFACE
 * entities, each on the layer set last with setLayer().
 */
package processing.dxf;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import processing.core.PGraphics;

public class RawDXF extends PGraphics {
	private PrintWriter writer;
	private int layer = 0;
	private int kind;
	private final List<float[]> vertices = new ArrayList<float[]>();

	public boolean is2D() {
		return false;
	}

	public boolean is3D() {
		return true;
	}

	public boolean displayable() {
		return false;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void beginDraw() {
		if (writer != null)
			return;
		try {
			writer = new PrintWriter(new FileWriter(path));
		} catch (IOException e) {
			throw new RuntimeException("RawDXF: cannot write " + path, e);
		}
		group(0, "SECTION");
		group(2, "HEADER");
		group(9, "$ACADVER");
		group(1, "AC1009");
		group(0, "ENDSEC");
		group(0, "SECTION");
		group(2, "ENTITIES");
	}

	public void endDraw() {
		if (writer == null)
			return;
		group(0, "ENDSEC");
		group(0, "EOF");
		writer.close();
		writer = null;
	}

	public void dispose() {
		endDraw();
	}

	public void beginShape(int kind) {
		this.kind = kind;
		vertices.clear();
	}

	public void vertex(float x, float y) {
		vertex(x, y, 0);
	}

	public void vertex(float x, float y, float z) {
		vertices.add(new float[] { x, y, z });
		if (kind == LINES && vertices.size() == 2)
			entity("LINE");
		else if (kind == TRIANGLES && vertices.size() == 3)
			entity("3DFACE");
	}

	public void endShape(int mode) {
		vertices.clear();
	}

	private void entity(String type) {
		group(0, type);
		group(8, "" + layer);
		// a 3DFACE has four corners; a triangle repeats its last one
		for (int i = 0; i < (type.equals("LINE") ? 2 : 4); i++) {
			float[] v = vertices.get(Math.min(i, vertices.size() - 1));
			group(10 + i, "" + v[0]);
			group(20 + i, "" + v[1]);
			group(30 + i, "" + v[2]);
		}
		vertices.clear();
	}

	private void group(int code, String value) {
		writer.println(code);
		writer.println(value);
	}
}
