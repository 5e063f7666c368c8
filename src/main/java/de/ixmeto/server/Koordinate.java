package de.ixmeto.server;

/**
 * Ein Feld des Spielfeldes: x ist der erste, y der zweite Index.
 */
public class Koordinate {

	public int x;

	public int y;

	public Koordinate(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
