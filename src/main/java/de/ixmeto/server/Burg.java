package de.ixmeto.server;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * class for keeping track of the castles
 * 
 */
public class Burg {
	private int grundflaeche = 0;

	private static Logger logger = Logger.getLogger(Burg.class);

	private int hoehe = 0;

	private boolean koenig;

	private Spielfeld spielfeld;

	private Vector /* of Spielfeldchen */meineSpielfeldchen = new Vector(12);

	private int ID = 0;
	private static int naechsteID = 0;

	public void setKoenig(boolean koenig) {

		this.koenig = koenig;
	}

	/**
	 * constructor of Burg
	 * 
	 * @param spielfeld
	 *            the spielfeld this castle belongs to
	 */
	public Burg(Spielfeld spielfeld) {
		this.spielfeld = spielfeld;
		// The ID is one no castle has had before, so it stays unique after a castle dissolves;
		// then the castle registers itself on the board.
		ID = naechsteID++;
		spielfeld.incAnzahlBurgen();
		spielfeld.addBurg(this);
	}

	public int getID() {
		return ID;
	}

	/**
	 * method to enlarge the castle
	 * 
	 * @param x
	 *            coordinate of the field to add
	 * @param y
	 *            coordinate of the field to add
	 */
	public void incHoehe(int x, int y) {
		// Only a block on an empty field widens the base; stacking only raises the height.
		// Example: blocks on two empty fields, then on one of them again, give base 2 and height
		// 2.
		if (spielfeld.getHoehe(x, y) == 0) {
			grundflaeche++;
			meineSpielfeldchen.add(spielfeld.spielfeldchen[x][y]);
		}
		hoehe = Math.max(hoehe, spielfeld.getHoehe(x, y) + 1);
	}

	/**
	 * method to ask for the base area of the castle
	 * 
	 * @return the number of fields the castle covers
	 */
	public int getGrundflaeche() {
		return grundflaeche;
	}

	/**
	 * method to reduce the castle
	 * 
	 * @param x
	 *            coordinate of the field to remove
	 * @param y
	 *            coordinate of the field to remove
	 */
	public void decHoehe(int x, int y) {
		// Uses the field's height before the block is taken away: height 1 means the field leaves
		// the castle. When the base reaches 0, the castle removes itself from the board.
		Spielfeldchen spielfeldchen = spielfeld.spielfeldchen[x][y];
		if (spielfeldchen.getHoehe() == 1) {
			spielfeldchen.setBurg(null);
			meineSpielfeldchen.remove(spielfeldchen);
			grundflaeche--;
			if (grundflaeche == 0) {
				this.spielfeld.decAnzahlBurgen();
				this.spielfeld.removeBurg(this);
			}
		}
		// Only the tallest field can lower the castle height, so only then is it recomputed, with
		// the field already one block lower.
		if (spielfeldchen.getHoehe() == hoehe) {
			spielfeldchen.setHoehe(hoehe - 1);
			berechneHoeheNeu();
			spielfeldchen.setHoehe(spielfeldchen.getHoehe() + 1);
		}
	}

	/**
	 * Height becomes the maximum over the fields still held, or 0 if none are left.
	 */
	private void berechneHoeheNeu() {
		hoehe = 0;
		for (int i = 0; i < meineSpielfeldchen.size(); i++) {
			Spielfeldchen spielfeldchen = (Spielfeldchen) meineSpielfeldchen
					.elementAt(i);
			hoehe = Math.max(hoehe, spielfeldchen.getHoehe());
		}
	}

	/**
	 * method to ask if the castle is the castle of a king
	 * 
	 * @return <b>true</b> if the castle is the castle of a king, <b>false</b>
	 *         otherwise
	 */
	public boolean isKoenigsBurg() {
		return koenig;
	}

	/**
	 * method to ask if the ratio of diameter and height is ok
	 * 
	 * @param x
	 *            coordinate of the field to add
	 * @param y
	 *            coordinate of the field to add
	 * @return <b>true</b> if the ratio is ok, <b>false</b> otherwise
	 */
	public boolean hoehenverhaeltnisOK(int x, int y) {
		// A block may go on an empty field, or on a field lower than the base area. Example: base
		// 3 allows stacking on heights 1 and 2 but not 3.
		return (spielfeld.spielfeldchen[x][y].getHoehe() == 0)
				|| (spielfeld.spielfeldchen[x][y].getHoehe() < grundflaeche);
	}

	/**
	 * method to ask for the height of the castle
	 * 
	 * @return the height of the castle
	 */
	public int getHoehe() {
		return hoehe;
	}

	/**
	 * method to ask is the castle would be divided if a certain field would be
	 * removed
	 * 
	 * @param x
	 *            coordinate of the field to remove
	 * @param y
	 *            coordinate of the field to remove
	 * @return <b>true</b> if the castle would be devided, <b>false</b> otherwise
	 */
	public boolean wirdGetrennt(int x, int y) {
		if (spielfeld.getBurg(x, y) != this)
			return false;
		// Taking a block off a field of height 2 or more leaves the field in place. A castle of
		// one or two fields cannot split.
		if (spielfeld.getHoehe(x, y) > 1)
			return false;
		if (grundflaeche < 3)
			return false;
		Vector v = (Vector) meineSpielfeldchen.clone();
		for (int i = 0; i < v.size(); i++) {
			Spielfeldchen spielfeldchen = (Spielfeldchen) v.elementAt(i);
			logger.debug(spielfeldchen.toDebugString());
		}
		// Fills outward from the first remaining field. The removed field counts as reached, so the
		// fill does not pass through it. If fewer fields are reached than remain, the castle would
		// be split.
		v.remove(spielfeld.spielfeldchen[x][y]);
		Set zusammenhang = new HashSet(meineSpielfeldchen.size());
		zusammenhang.add(spielfeld.spielfeldchen[x][y]);
		fuelle(zusammenhang, (Spielfeldchen) v.elementAt(0));
		return (zusammenhang.size() - 1 < v.size());
	}

	/**
	 * Recursive fill over adjacent fields of this castle. The recursion depth can grow with the
	 * base area.
	 */
	private void fuelle(Set zusammenhang, Spielfeldchen spielfeldchen) {
		zusammenhang.add(spielfeldchen);
		Vector angr = spielfeldchen.getAngrenzendeFelder();
		for (int i = 0; i < angr.size(); i++) {
			Spielfeldchen spf = (Spielfeldchen) angr.elementAt(i);
			if (!zusammenhang.contains(spf) && spf.getMyBurg() == this) {
				fuelle(zusammenhang, spf);
			}
		}
	}

	/**
	 * method to find out the number of points for a certain Ritter
	 * 
	 * @param ritternummer
	 *            the number of the knight
	 * @return the number of points
	 */
	public int ritterPunkte(int ritternummer) {
		// Base area times the highest field holding the knight; 0 if the knight is not in this
		// castle. Example: base 4 with the knight at height 3 gives 12.
		return grundflaeche * ritterHoehe(ritternummer);
	}

	private int ritterHoehe(int ritternummer) {
		int rh = 0;
		for (int i = 0; i < meineSpielfeldchen.size(); i++) {
			Spielfeldchen spielfeldchen = (Spielfeldchen) meineSpielfeldchen
					.elementAt(i);
			if (spielfeldchen.getFigur() == ritternummer)
				rh = Math.max(rh, spielfeldchen.getHoehe());
		}
		return rh;
	}

	/**
	 * method to find out the number of points for a king in a certain castle
	 * 
	 * @param ritternummer
	 *            the number of the knight
	 * @param phase
	 *            the number of turn and phase
	 * @return the number of points
	 */
	public int koenigsPunkte(int ritternummer, int phase) {
		// Only a king's castle scores, and only if the knight stands at a height equal to phase.
		// Example: phase 3 with the knight at height 3 gives 15.
		if (!koenig)
			return 0;
		if (ritterInHoehe(ritternummer, phase)) {
			return 5 * phase;
		}
		return 0;
	}

	private boolean ritterInHoehe(int ritternummer, int h) {
		for (int i = 0; i < meineSpielfeldchen.size(); i++) {
			Spielfeldchen spielfeldchen = (Spielfeldchen) meineSpielfeldchen
					.elementAt(i);
			if (spielfeldchen.getFigur() == ritternummer
					&& spielfeldchen.getHoehe() == h)
				return true;
		}
		return false;
	}

	/**
	 * method to get one Spielfeldchen of the castle
	 * 
	 * @return one Spielfeldchen of the castle
	 */
	public Spielfeldchen getEinFeld() {
		// Vector.elementAt(0) throws ArrayIndexOutOfBoundsException when the castle holds no
		// fields.
		return (Spielfeldchen) meineSpielfeldchen.elementAt(0);
	}
}
