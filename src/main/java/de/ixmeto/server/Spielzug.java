package de.ixmeto.server;

import org.apache.log4j.Logger;

/**
 * In der Klasse Spielzug werden alle einzelnen Zugmoeglichkeiten implementiert, die es ueber alle
 * Spielphasen bei Ixmeto gibt.
 */

public class Spielzug {

	public static Logger logger = Logger.getLogger(Spielzug.class);

	/**
	 * Das Feld dessen Zuege berechnet werden.
	 */
	private Spielfeld spielfeld;

	/**
	 * @param sp Referenz auf ein Spielfeld, dessen Spielzuege berechnet werden sollen.
	 */
	public Spielzug(Spielfeld sp) {
		this.spielfeld = sp;
	}

	/* ----------------- einfache Zuege -------------------- */

	/**
	 * Setze einen Ritter auf ein freies Feld, das an einen gleichfarbigen Ritter angrenzt und
	 * maximal so hoch sein muss wie dessen Standfeld.
	 * 
	 * @param farbe Farbe des Ritters.
	 * @param x X-Koordinate des Zielfeldes.
	 * @param y Y-Koordinate des Zielfeldes.
	 * @exception ZugfehlerException Es ist kein Ritter der Spielerfarbe vorhanden
	 *             oder das Zielfeld ist belegt.
	 */
	public void ritterEinsetzen(int x, int y, int farbe) throws ZugfehlerException {
		this.checkXY(x, y);
		// Figure codes: -1 marks an empty field, 0 the king and higher values a knight colour, so
		// ">= 0" means occupied.
		if (this.spielfeld.getFigur(x, y) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		boolean erfolg = false;
		int i;
		int x_aktuell, y_aktuell;
		// The offsets are flat (dx, dy) pairs, so the loop steps by two. For example, {-1,0, 1,0}
		// names the fields left and right of (x, y).
		int[] angrenzTrans = Konstanten.ANGRENZ_TRANSFORM[this.spielfeld.getAngrenzArt(x, y)];
		for (i = 0; i < angrenzTrans.length; i += 2) {
			// Stops after the first matching neighbour, so the knight is placed exactly once.
			if (erfolg) break; // abbrechen, wenn schon gezogen wurde
			x_aktuell = (x + angrenzTrans[i]);
			y_aktuell = (y + angrenzTrans[i + 1]);
			// hoehenDifferenz(a, b) is the height of a minus the height of b. The neighbour must
			// stand at least as high as the target: neighbour 2, target 1 gives 1 and is allowed.
			// erlaubtRitterEinsetzen repeats this test, so a change here must be made there too.
			if ((this.spielfeld.getFigur(x_aktuell, y_aktuell) == farbe)
					&& (this.spielfeld.hoehenDifferenz(x_aktuell, y_aktuell, x, y) >= 0)) {
				this.spielfeld.setFigur(x, y, farbe);
				erfolg = true;
			}
		} // for
		if (!erfolg) throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
	}

	/**
	 * Setze den ersten Ritter einer Farbe auf ein freies Feld der Hoehe 1.
	 */
	public void erstenRitterEinsetzen(int x, int y, int farbe) throws ZugfehlerException {
		this.checkXY(x, y);
		if (this.spielfeld.getFigur(x, y) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		// The first knight of a colour has no neighbour to support it, so only the height rule
		// applies.
		if (this.spielfeld.getHoehe(x, y) != 1)
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		this.spielfeld.setFigur(x, y, farbe);
	}

	/**
	 * Versetze den Koenig auf ein Feld ohne Ritter der Hoehe &gt;= 1.
	 */
	public void versetzeKoenigAuf(int x, int y) throws ZugfehlerException {
		this.checkXY(x, y);
		// Only knights (> 0) block the target. An empty field or the king's own field passes.
		if (this.spielfeld.getFigur(x, y) > 0)
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		if (this.spielfeld.getHoehe(x, y) < 1)
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		// The old king is removed before the new one is set, so the board never holds two kings.
		// This also covers a target equal to the king's current field.
		this.spielfeld.entferneKoenig();
		this.spielfeld.setFigur(x, y, 0);
	}

	/**
	 * Ziehe einen Ritter von x1,y1 nach x2,y2. Es muss ein gleichfarbiger Ritter aus x1,y1
	 * ziehen. Ist das Zielfeld nicht benachbart, muss der Zug durch eine Burg fuehren.
	 * 
	 * @param farbe Farbe des Ritters der zieht.
	 * @param x1 X-Koordinate des Ausgangsfeldes.
	 * @param y1 Y-Koordinate des Ausgangsfeldes.
	 * @param x2 X-Koordinate des Zielfeldes.
	 * @param y2 Y-Koordinate des Zielfeldes.
	 * @exception ZugfehlerException Der jeweilige Zug ist unmoeglich.
	 */
	public void ritterZiehen(int x1, int y1, int x2, int y2, int farbe) throws ZugfehlerException {
		this.checkXY(x1, y1, x2, y2);
		if (this.spielfeld.getFigur(x1, y1) != farbe)
			throw new ZugfehlerException(Konstanten.FEHLER_KEINE_FIGUR + " der Farbe " + Konstanten.FARBEN[farbe]);
		if (this.spielfeld.getFigur(x2, y2) != -1)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);
		// An adjacent step may go down any amount but at most one level up. For example, from
		// height 1 a target of 3 gives 2 and is rejected. A non-adjacent target is only reachable
		// through burgDurchlaufen.
		if (this.spielfeld.benachbart(x1, y1, x2, y2)) {
			// ritter zieht nur horizontal
			if (this.spielfeld.hoehenDifferenz(x2, y2, x1, y1) >= 2)
				throw new ZugfehlerException(Konstanten.FEHLER_ZU_HOCH);
			this.spielfeld.versetzeFigur(x1, y1, x2, y2);
			return;
		} else if (this.spielfeld.burgDurchlaufen(x1, y1, x2, y2)) {
			this.spielfeld.versetzeFigur(x1, y1, x2, y2);
			return;
		}
		// Alle anderen Faelle werden als unerlaubt verworfen
		throw new ZugfehlerException(Konstanten.FEHLER_ZUG_DURCH_BURG_UNMOEGLICH);
	}

	/**
	 * Ziehe eine Figur auf ein benachbartes freies Feld, das genau zwei Ebenen hoeher liegt.
	 */
	public void zieheZweiEbenen(int x1, int y1, int x2, int y2) throws ZugfehlerException {
		this.checkXY(x1, y1, x2, y2);
		if (this.spielfeld.getFigur(x2, y2) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);
		if (!this.spielfeld.benachbart(x1, y1, x2, y2))
			throw new ZugfehlerException(Konstanten.FEHLER_UNBENACHBART);
		if (this.spielfeld.hoehenDifferenz(x1, y1, x2, y2) != -2)
			throw new ZugfehlerException(Konstanten.FEHLER_ZU_HOCH);
		this.spielfeld.versetzeFigur(x1, y1, x2, y2);
	}

	/**
	 * Baue einen Baustein unter einem eigenen Ritter ein. Dadurch wird die Hoehe des Feldes
	 * inkrementiert.
	 * 
	 * @param farbe Farbe des Ritters, unter den der Stein eingebaut werden soll.
	 * @param x X-Koordinate der Ritters.
	 * @param y Y-Koordinate des Ritters.
	 * @exception ZugfehlerException Es enthaelt das Zielfeld keinen Ritter der Spielerfarbe.
	 */
	public void unterschiebeBaustein(int x, int y, int farbe) throws ZugfehlerException {
		this.checkXY(x, y);
		if (this.spielfeld.getFigur(x, y) != farbe)
			throw new ZugfehlerException(Konstanten.FEHLER_KEINE_FIGUR);
		// On a raised field the height grows only while the base area exceeds it. Base 3 at height
		// 2 becomes 3, and the next attempt throws.
		if (this.spielfeld.getHoehe(x, y) > 0) {
			// nur Burg !
			if (this.spielfeld.getGrundflaeche(x, y) > this.spielfeld.getHoehe(x, y))
				this.spielfeld.incHoehe(x, y);
			else
				throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		} else if ((this.spielfeld.getHoehe(x, y) == 0)
				&& (this.spielfeld.burgEigenschaftUnverletzt(x, y))) {
			this.spielfeld.incHoehe(x, y);
			return;
		} else
			throw new ZugfehlerException(Konstanten.FEHLER_BURGEIGENSCHAFT_VERLETZT);
	}

	/**
	 * Setze einen Baustein auf ein Feld ohne Figur, das an eine bestehende Burg angebaut wird.
	 * 
	 * @param x X-Koordinate des Feldes.
	 * @param y Y-Koordinate des Feldes.
	 * @exception ZugfehlerException Das Feld ist belegt, grenzt an keine Burg oder die
	 *             Burgeigenschaft waere verletzt.
	 */
	public void setzeBaustein(int x, int y) throws ZugfehlerException {
		this.checkXY(x, y);
		if (this.spielfeld.getFigur(x, y) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);
		// eine Burg muss angrenzen
		// Fehlermeldung wenn NEUE Burg gebastelt wird
		if (!this.spielfeld.anBurgAngebaut(x, y))
			throw new ZugfehlerException(Konstanten.FEHLER_BURG_NEUBAU);
		// Adjoining a castle is checked first, so a free-standing stone gets FEHLER_BURG_NEUBAU
		// and not the castle-property error.
		if (this.spielfeld.burgEigenschaftUnverletzt(x, y))
			this.spielfeld.incHoehe(x, y);
		else
			throw new ZugfehlerException(Konstanten.FEHLER_BURGEIGENSCHAFT_VERLETZT);
	}

	/**
	 * Prueft, ob auf das Feld ein Baustein gesetzt werden darf.
	 */
	public boolean erlaubtSetzeBaustein(int x, int y) {
		// There is no checkXY here, so the coordinates must already lie on the board.
		if (this.spielfeld.getFigur(x, y) != -1)
			return false;
		return this.spielfeld.eineBurgUndHoeheOK(x, y);
	}

	/**
	 * Setze einen Baustein aus dem allgemeinen Vorrat auf ein Feld ohne Figur.
	 * 
	 * @exception ZugfehlerException Das Feld ist belegt oder die Burgeigenschaft waere verletzt.
	 */
	public void setzeBausteinAusAllgemeinVorrat(int x, int y) throws ZugfehlerException {
		this.checkXY(x, y);
		if (this.spielfeld.getFigur(x, y) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);
		// Unlike setzeBaustein, a stone from the general pool need not adjoin an existing castle.
		if (this.spielfeld.burgEigenschaftUnverletzt(x, y))
			this.spielfeld.incHoehe(x, y);
		else
			throw new ZugfehlerException(Konstanten.FEHLER_BURGEIGENSCHAFT_VERLETZT);
	}

	/**
	 * Laufe von einem Feld genau eins diagonal weiter auf ein Feld der Hoehe maximal 1 hoeher als
	 * das AnfangsFeld.
	 */
	public void laufeDiagonal(int x1, int y1, int farbe, int x2, int y2) throws ZugfehlerException {
		this.checkXY(x1, y1, x2, y2);
		if (this.spielfeld.getFigur(x1, y1) != farbe)
			throw new ZugfehlerException(Konstanten.FEHLER_KEINE_FIGUR);
		// Exactly one step on both axes, so straight steps and longer jumps are rejected.
		if ((Math.abs(x1 - x2) != 1) || (Math.abs(y1 - y2) != 1))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);

		if (this.spielfeld.getFigur(x2, y2) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);
		if (this.spielfeld.hoehenDifferenz(x2, y2, x1, y1) > 1)
			throw new ZugfehlerException(Konstanten.FEHLER_ZU_HOCH);
		this.spielfeld.versetzeFigur(x1, y1, x2, y2);
	}

	/**
	 * Versetze den oberen Baustein eines Feldes ohne Figur auf ein anderes Feld, sofern dabei
	 * keine Burg getrennt oder verbunden wird und die Burgeigenschaften erhalten bleiben.
	 */
	public void versetzeBaustein(int x1, int y1, int x2, int y2) throws ZugfehlerException {
		this.checkXY(x1, y1, x2, y2);
		if ((this.spielfeld.getFigur(x1, y1) != -1)
				|| (this.spielfeld.getHoehe(x1, y1) < 1))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		// Moving a stone onto its own field changes nothing. It returns only after the source has
		// been checked.
		if ((x1 == x2) && (y1 == y2))
			return;
		// Separation is tested on the source before anything about the target is looked at.
		if (this.spielfeld.burgWirdGetrennt(x1, y1))
			throw new ZugfehlerException(Konstanten.FEHLER_BURG_WIRD_GETRENNT);

		if (this.spielfeld.getFigur(x2, y2) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);
		if (!this.spielfeld.burgEigenschaftUnverletzt(x2, y2, x1, y1))
			throw new ZugfehlerException(Konstanten.FEHLER_BURGEIGENSCHAFT_VERLETZT);
		// Bedingung : Genuegend Burgen verfuegbar ?
		if ((this.spielfeld.getGrundflaeche(x1, y1) == 1) && (this.spielfeld.getAnzahlBurgen() < 7))
			throw new ZugfehlerException(Konstanten.FEHLER_ZU_WENIG_BURGEN);
		// 2 Burgen Verbinden
		if (this.spielfeld.burgenWerdenVerbunden(x2, y2, x1, y1))
			throw new ZugfehlerException(Konstanten.FEHLER_BURGEN_VERBUNDEN);
		// This rejects taking the bottom stone (field height 1) from a multi-field castle whose
		// height equals its base area.
		if ((this.spielfeld.getGrundflaeche(x1, y1) > 1)
				&& (this.spielfeld.getBurg(x1, y1).getHoehe() == this.spielfeld.getBurg(x1, y1)
						.getGrundflaeche()) && (this.spielfeld.getHoehe(x1, y1) == 1)) {
			// Wegnehmen des Steins verletzt die Burgeigenschaft
			throw new ZugfehlerException(Konstanten.FEHLER_BURGEIGENSCHAFT_VERLETZT);
		}
		// This applies within the same castle. If the target already has at least base area minus
		// 1 stones, the source height-1 stone may not move there. For example, with base 4 a
		// target at height 3 is refused.
		if ((this.spielfeld.getHoehe(x2, y2) != 0)
				&& (this.spielfeld.getBurg(x1, y1).getID() == this.spielfeld.getBurg(x2, y2).getID())
				&& (this.spielfeld.getHoehe(x2, y2) >= (this.spielfeld.getBurg(x1, y1)
						.getGrundflaeche() - 1)) && (this.spielfeld.getHoehe(x1, y1) == 1)) {
			// Versetzen innerhalb derselben Burg wuerde diese zu hoch machen
			throw new ZugfehlerException(Konstanten.FEHLER_BURGEIGENSCHAFT_VERLETZT);
		}

		// Both changes come after every check, so a rejected move leaves the board untouched.
		this.spielfeld.entferneStein(x1, y1);
		this.spielfeld.incHoehe(x2, y2);
	}

	/*-------------------Zuege zur Wiedereinsetzung und zur Verzweiflung------------------*/

	/**
	 * Verschiebe einen Ritter zum Wiedereinsetzen an einen gueltigen Einsetzort
	 * 
	 * @param x1 X-Koordinate des Ausgangsfeldes.
	 * @param y1 Y-Koordinate des Ausgangsfeldes.
	 * @exception ZugfehlerException 1. wenn die Spielfigur an x1,y1 nicht der Spielerfarbe
	 *             entspricht, 2. ist an x2,y2 nach dem Herausnehmen der Figur an x1,y1 kein
	 *             gultiger Zug mehr.
	 */
	public void wiedereinsetzeRitter(int x1, int y1, int farbe, int x2, int y2)
			throws ZugfehlerException {
		this.checkXY(x1, y1, x2, y2);
		if (this.spielfeld.getFigur(x1, y1) != farbe)
			throw new ZugfehlerException(Konstanten.FEHLER_KEINE_FIGUR);
		// Entferne Ritter von Ausgangsfeld
		this.spielfeld.entferneFigur(x1, y1);
		try {
			this.ritterEinsetzen(x2, y2, farbe);
		}
		// Nirgends einzusetzen, Ritter wird zurueckgesetzt
		catch (ZugfehlerException e) {
			// On failure the knight is put back. The inner reason is replaced by
			// FEHLER_KEINE_FIGUR.
			this.spielfeld.setFigur(x1, y1, farbe);
			throw new ZugfehlerException(Konstanten.FEHLER_KEINE_FIGUR);
		}
		return;
	}

	/**
	 * Springe geradeaus um hoechstens zwei Felder auf ein freies Feld, das maximal eine Ebene
	 * hoeher liegt.
	 * 
	 * @param farbe Spielerfarbe des ziehenden Ritters.
	 * @param x1 X-Koordinate des Ausgangsfeldes.
	 * @param y1 Y-Koordinate des Ausgangsfeldes.
	 * @param x2 X-Koordinate des Zielfeldes.
	 * @param y2 Y-Koordinate des Zielfeldes.
	 * @exception ZugfehlerException Der Zug wuerde die obige Randbedingung nicht einhalten
	 */
	public void springeUeberRitter(int x1, int y1, int farbe, int x2, int y2)
			throws ZugfehlerException {
		this.checkXY(x1, y1, x2, y2);
		if (this.spielfeld.getFigur(x1, y1) != farbe)
			throw new ZugfehlerException(Konstanten.FEHLER_KEINE_FIGUR);
		// The move must stay on one row or column. A zero-length move passes here but fails at the
		// occupancy check.
		if (!((x1 == x2) | (y1 == y2)))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_NICHT_GERADEAUS);
		if ((Math.abs((x1 - x2)) > 2) || (Math.abs((y1 - y2)) > 2))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		if (this.spielfeld.hoehenDifferenz(x2, y2, x1, y1) > 1)
			throw new ZugfehlerException(Konstanten.FEHLER_ZU_HOCH);
		if (this.spielfeld.getFigur(x2, y2) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);

		this.spielfeld.versetzeFigur(x1, y1, x2, y2);
	}

	/**
	 * Durchlaufe eine Burg auf ein beliebiges freies Feld.
	 * 
	 * @param farbe Farbe des Ritters.
	 * @param x1 X-Koordinate des Ausgangsfeldes.
	 * @param y1 Y-Koordinate des Ausgangsfeldes.
	 * @param x2 X-Koordinate des Zielfeldes.
	 * @param y2 Y-Koordinate des Zielfeldes.
	 * @exception ZugfehlerException Der Zug wuerde die obige Randbedingung nicht einhalten
	 */
	public void beliebigerTorlauf(int x1, int y1, int farbe, int x2, int y2)
			throws ZugfehlerException {
		checkXY(x1, y1, x2, y2);
		if (spielfeld.getFigur(x1, y1) != farbe)
			throw new ZugfehlerException(Konstanten.FEHLER_KEINE_FIGUR);
		if (spielfeld.getFigur(x2, y2) >= 0)
			throw new ZugfehlerException(Konstanten.FEHLER_FIGUR_VORHANDEN);
		// Note the argument order: target first, then source.
		if (!spielfeld.burgBeliebigDurchlaufen(x2, y2, x1, y1))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		spielfeld.versetzeFigur(x1, y1, x2, y2);
	}

	/* -- Erlaube Prueffunktionen -- */
	/**
	 * Erlaubt einen Ritterzug, liefert das entsprechende Ergebnis.
	 * 
	 * @see ritterZiehen
	 */
	public boolean erlaubtRitterZiehen(int x1, int y1, int x2, int y2, int farbe) {
		try {
			this.checkXY(x1, y1, x2, y2);
		} catch (ZugfehlerException ze) {
			return false;
		}
		// es muss ein gleichfarbiger Ritter aus x1,y1 ziehen
		if (this.spielfeld.getFigur(x1, y1) != farbe)
			return false;
		if (this.spielfeld.getFigur(x2, y2) != -1)
			return false;
		// This mirrors ritterZiehen; "> 1" here equals ">= 2" there for ints. Both must change
		// together.
		if (this.spielfeld.benachbart(x1, y1, x2, y2)) {
			// ritter zieht nur horizontal
			if (this.spielfeld.hoehenDifferenz(x2, y2, x1, y1) > 1) {
				return false;
			}
		} else {
			// ritter zieht durch eine Burg
			if (!this.spielfeld.burgDurchlaufen(x1, y1, x2, y2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ist der Einsetzzug bei dem Ritter einer Farbe eingesetzt werden darf gueltig?
	 * 
	 * @see ritterEinsetzen
	 */
	public boolean erlaubtRitterEinsetzen(int x, int y, int farbe) {
		try {
			this.checkXY(x, y);
		} catch (ZugfehlerException ze) {
			return false;
		}
		if (this.spielfeld.getFigur(x, y) >= 0)
			return false;

		boolean erfolg = false;
		int[] angrenzTrans = Konstanten.ANGRENZ_TRANSFORM[this.spielfeld.getAngrenzArt(x, y)];

		for (int i = 0; i < angrenzTrans.length; i += 2) {
			if (erfolg) break; // abbrechen, wenn schon ein passender Ritter gefunden wurde
			int x_aktuell = (x + angrenzTrans[i]);
			int y_aktuell = (y + angrenzTrans[i + 1]);
			if ((this.spielfeld.getFigur(x_aktuell, y_aktuell) == farbe)
					&& (this.spielfeld.hoehenDifferenz(x_aktuell, y_aktuell, x, y) >= 0)) {
				erfolg = true;
			}
		} // for
		if (!erfolg)
			return false;
		return true;
	}

	/*--------------------------Zusatzmethoden zur Feldzugriffspruefung-------------------------*/
	/**
	 * Ueberprueft, ob die Koordinaten auf dem Spielfeld liegen.
	 * 
	 * @param x X-Koordinate, die kontrolliert werden soll.
	 * @param y Y-Koordinate, die kontrolliert werden soll.
	 */
	public void checkXY(int x, int y) throws ZugfehlerException {
		// The board is 8 by 8, so valid coordinates run from 0 to 7.
		if ((x < 0) || (x >= 8))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		if ((y < 0) || (y >= 8))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
	}

	/**
	 * Ueberprueft, ob die zwei Koordinatenpaare auf dem Spielfeld liegen.
	 * 
	 * @param x1 X-Koordinate (Quelle), die kontrolliert werden soll.
	 * @param y1 Y-Koordinate (Quelle), die kontrolliert werden soll.
	 * @param x2 X-Koordinate (Ziel), die kontrolliert werden soll.
	 * @param y2 Y-Koordinate (Ziel), die kontrolliert werden soll.
	 */
	public void checkXY(int x1, int y1, int x2, int y2) throws ZugfehlerException {
		if ((x1 < 0) || (x1 >= 8))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		if ((y1 < 0) || (y1 >= 8))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);

		if ((x2 < 0) || (x2 >= 8))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
		if ((y2 < 0) || (y2 >= 8))
			throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
	}

}
