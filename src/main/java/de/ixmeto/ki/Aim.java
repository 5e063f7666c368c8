package de.ixmeto.ki;

import de.ixmeto.server.Burg;
import de.ixmeto.server.Konstanten;
import de.ixmeto.server.Koordinate;
import de.ixmeto.server.Spielfeld;
import de.ixmeto.server.Spielzug;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Brute force Algorithmus
 */
public class Aim extends AimTemplate {
	public static Logger logger = Logger.getLogger(Aim.class);
	
	
	private String bezeichner = "Aim";
	private Spielfeld spielfeld;
	private SpielStatus spst;
	private int ritterUebrig = 5;
	private int meineFarbe;
	private boolean rechneLos = false;
	private boolean zeitZuKnapp = false;
    private boolean lebe = true;
    private Spielzug spielzug;
    private int ap = 0;
    private int bausteine = 2;
    private int maxBewertung = 0;
    private Zug besterZug = new Zug();
    private Zug arbeitsZug;
    private int anzahlBewertungen = 0;
    private int rekDepth = 0;
    private int[] rekLevel = new int[6];
    private int ritterBewegt = 0;
    private int zusatzpunkte = 0;

	private Random rand = new Random();

    private int aufgehobene_bausteine = 0;
    private int ungenutzteBausteine = 0;


    public void run(){

    	while(lebe){
    		// Warte bis rechneZuegeAus() alle Informationen eingetragen hat. The flag is tested
    		// under the lock, so a notify between the test and the wait is not lost.
	        synchronized(this){
    		while (!rechneLos && lebe) {
	               try {
	                  this.wait();

	               } catch (InterruptedException e) {
	               }
    		}
	        }
    		if(!lebe) return;
    		berechneZugvorschlaege();
    		logger.debug("Konnte alle Zuege durchrechnen");
			// The flag is reset before binFertig(), so the call for the next move, which follows
			// the answer, is not dropped.
			rechneLos = false;
    		binFertig();
		}
     }
	


	/**
	 * Berechnet Zugvorschläge im eigenen Thread und gibt den jeweils besten Zug
	 * über sendeEinenZug() ab; am Ende wird binFertig() aufgerufen.
	 * @param spielfeld_in
	 * @param status_in
	 * @param meineFarbe
	 * @param ritterUebrig
	 */
	public void rechneZuegeAus (Spielfeld spielfeld_in, SpielStatus status_in, int meineFarbe, int ritterUebrig){
		this.ritterUebrig = ritterUebrig;
		spielfeld = spielfeld_in;
		spst = status_in;
		spielzug = new Spielzug(spielfeld);		
		this.meineFarbe = meineFarbe;	
		zeitZuKnapp = false;
		// All inputs are stored before rechneLos is set, so run() never starts with stale data.
		rechneLos = true;
		synchronized(this){
		      this.notifyAll();
		}
	}



	/**
	 * Liefert einen dreistelligen String, welches die KI identifiziert
	 * @return Dreistelliger String, welcher einen Bezeichner identifiziert
	 */
	public String getBezeichner() {
		return bezeichner;
	}

	/**
	 * Abbruch der Berechnung
	 */
	public void beendeRechnung() {
		zeitZuKnapp = true;
	}

	/**
	 * beendet den Thread.
	 */
	public void terminiere(){
		// The thread is woken after lebe is cleared, so run() leaves its wait and returns.
		lebe = false;
		zeitZuKnapp = true;
		rechneLos = false;
		synchronized(this){
		      this.notifyAll();
		}		
	}



	private void berechneZugvorschlaege(){
		berechneBausteine();
		logger.debug("Habe "+bausteine+" Bausteine zur Verfuegung.");
		// Each turn has 5 AP. Buying a point, building a stone and moving a knight cost 1 each;
		// placing a knight costs 2.
		ap = 5;
		arbeitsZug = new Zug();
		besterZug = new Zug();
		ungenutzteBausteine = bausteine;
		maxBewertung = (4 - spst.phase) * bewerten();
		anzahlBewertungen = 0;
		ritterBewegt = 0;
		rekDepth = 0;
		zusatzpunkte = 0;
		for(int i=0; i < rekLevel.length; i++) rekLevel[i] = 0;
		logger.debug("Aktueller Punktestand: " + maxBewertung);
		rekurS();
		logger.debug("Anzahl der bewerteten Zuege: " + anzahlBewertungen);
		logger.debug("Anzahl der rekur()-aufrufe je Rekursionstiefe 0-"+ "alle zusammen");
		for(int i=0; i < rekLevel.length; i++) logger.debug(i + "\t"+ rekLevel[i]);
	}


	/**
	 * berechnet die Anzahl der verfügbaren Bausteine in einem Zug
	 */
	private void berechneBausteine() {
		int runde = spst.runde;
		int phase = spst.phase;
		int s = spst.getAnzahlSpieler();

		int verfuegbarInZug = 2;
		int aufhebbarInPhase = 0;

		logger.debug("Berechne Bausteine fuer "+ s + " Spieler. Phase: " + phase + " Runde: " + runde);

		switch(s){
			case 2 : {
				aufhebbarInPhase = 0;
				verfuegbarInZug = 3;
				break;
			}
			case 3 : {
				aufhebbarInPhase = 2;
				if(phase > 1)	aufhebbarInPhase = 1;
				verfuegbarInZug = 3;
				if(runde > 2)   verfuegbarInZug = 2;
				break;
			}
			case 4 : {
				aufhebbarInPhase = 3;
				if(phase > 1)	aufhebbarInPhase = 2;
				verfuegbarInZug = 2;
				break;
			}		
		}
		
		// The stones the best move of the previous turn left unused are carried over, capped by
		// what may be saved in this phase.
		if (runde == 1)
			aufgehobene_bausteine = 0;
		else
			aufgehobene_bausteine = Math.min(aufhebbarInPhase, aufgehobene_bausteine + ungenutzteBausteine);
			
		// Never more than 3 stones per turn, whatever has been saved.
		bausteine = Math.min(3, verfuegbarInZug + aufgehobene_bausteine);
		
		// Example with 4 players in phase 1, round 2, nothing saved and 2 stones unused last turn: saved
		// = min(3, 0+2) = 2, bausteine = min(3, 2+2) = 3, then saved drops to 3-2 = 1.
		aufgehobene_bausteine -= (bausteine - verfuegbarInZug);
		
		logger.debug("Phase: "+ phase + " Runde: "+ runde + " Spieleranzahl: " + s + 
				" Aufgehoben: " + aufgehobene_bausteine + " Vergebene: " + bausteine);
	}


	/**
	 * bewertet eine Spielsituation und liefert diesen Wert zurueck.
	 * @return Punktewert der Spielsituation.
	 */
	private int bewerten(){
		int phase = spst.phase;
		int vorlaeufigePunkte = 0;
		Enumeration burgen = spielfeld.getBurgenEnumeration();


		while(burgen.hasMoreElements()){
			Burg burg = (Burg) burgen.nextElement();
			int punkte = burg.ritterPunkte(meineFarbe);
			vorlaeufigePunkte += punkte;
			if(burg.isKoenigsBurg()){
				punkte = burg.koenigsPunkte(meineFarbe, phase);
				vorlaeufigePunkte += punkte;
			}
		}
		return vorlaeufigePunkte;
	}


	/**
	 * Bewertet einen Zug und gibt diesen ab, falls er besser ist als alle anderen.
	 */
	private void bewertung() {
		int bew = bewerten();
		anzahlBewertungen++;

		// Noch verbleibende Punkte bewerten
		bew = (4 - spst.phase) * bew + zusatzpunkte;
			
		// Only a strictly better value is sent. The baseline is the value of the board before
		// the search, weighted the same way.
		if(bew > maxBewertung){
			// Bessere Bewertung gefunden.
			maxBewertung = bew;
			// arbeitsZug is popped again later, so the best move keeps its own copy of the
			// actions.
			besterZug = new Zug(arbeitsZug.getAktionenClone());
			besterZug.setWert(bew);
			ungenutzteBausteine = bausteine;
			sendeEinenZug(besterZug);
			if(meineFarbe == 1);
		}
	}	


	/**
	 * Generalisierung der Rekursion, inklusive Punktkauf
	 *
	 */
	private void rekurS(){
		updateTimeout();
		// The timeout is checked only when a level is entered. Loops already running finish, but
		// every further call returns at once.
		if(timeoutErreicht()) return;
		// rekDepth indexes rekLevel. Every level uses at least 1 of the 5 AP, so the depth stays
		// at 5 or below and index 0 can hold the total.
		rekDepth++;
		// Only this entry level buys points. Deeper levels go through rekur(), which has no point
		// purchase.
		kaufePunkt();
		rittereinsetzen();
		setzeSteinEin();
		bewegeRitter();
		rekLevel[rekDepth]++;
		rekLevel[0]++;
		rekDepth--;
	}




	private boolean timeoutErreicht(){
		return zeitZuKnapp;
	}


	private void kaufePunkt(){
 		if(ap > 0){
 			ap--;
 			zusatzpunkte++;
 			arbeitsZug.push(new Aktion("NEHME_PUNKT"));
 			if(ap==0) bewertung();
 			else     rekurS();
			// Every branch undoes its changes in reverse after returning, so the board, the
			// counters and arbeitsZug match the state on entry.
			zusatzpunkte--;
			ap++;
			arbeitsZug.pop();
 		}
	}



	/**
	 * Setze Ritter, wenn moeglich
	 */
	private void rittereinsetzen(){
		if(ap > 1 && ritterUebrig > 0) {

			// New knights can only go next to one of my own knights. With none on the board, no
			// knight is placed.
			Vector meineRitter = meineRitter();
		 	Iterator iter = meineRitter.iterator();
		 	while(iter.hasNext()){
		 		Koordinate ritterKoord = (Koordinate) iter.next();
		 		int[] angrenzTrans = Konstanten.ANGRENZ_TRANSFORM[spielfeld.getAngrenzArt(ritterKoord.x, ritterKoord.y)];
		 		
		 		for(int i=0; i < angrenzTrans.length;i += 2){
		 			int xa = ritterKoord.x + angrenzTrans[i];
		 			int ya = ritterKoord.y + angrenzTrans[i+1];
		 			if(spielzug.erlaubtRitterEinsetzen(xa, ya, meineFarbe)){
		 				spielfeld.setFigur(xa, ya, meineFarbe);
		 				ap -= 2;
		 				ritterUebrig--;
		 				arbeitsZug.push(new Aktion("SETZE_RITTER", xa, ya));
		 				if(ap == 0) bewertung();
		 				else        rekur();
		 				spielfeld.entferneFigur(xa, ya);
		 				ap += 2;
		 				ritterUebrig++;
		 				arbeitsZug.pop();	 				
		 			}
		 		}
		 		
		 		
		 	}
		}
	}



	/**
	 * erweiterte Rekursionsmimik
	 *
	 */
	private void rekur(){
		updateTimeout();
		if(timeoutErreicht()) return;
		rekDepth++;

		rittereinsetzen();		// alle moeglichen Ritter einsetzen
		bewegeRitter();
		setzeSteinEin();
		rekLevel[rekDepth]++;
		rekLevel[0]++;
		rekDepth--;
	}


	/**
	 * Zufällig, wird ein Stein an irgendeiner Stelle gesetzt, an welcher man bauen darf. <br>
	 * Ausserdem wird in jedem Falle nur ein Stein gebaut, also 1AP beansprucht.<br>
	 * Es ist somit nicht möglich, einen Schatten zu erzeugen, übereinander liegende Steine
	 * durch gleichzeitiges bauen entstehen zu lassen.
	 */
	private void setzeSteinEin() {

		// erst hoch, dann tief.
		setzeSteinHochEin();
		// Stones on fields of height 4 or more are tried first, then the lower ones, so every
		// field is tried once.
		setzeSteinTiefEin();

	}

	private void setzeSteinTiefEin(){
		if(ap > 0 && bausteine > 0){

			// zufaelliger Startpunkt, damit nicht immer dieselben Felder zuerst probiert werden
			int xr = rand.nextInt(8);
			int yr = rand.nextInt(8);

			for(int X=xr; X < (xr+8); X++){
				for(int Y=yr; Y < (yr+8); Y++){
					// With xr = 5 the columns run 5, 6, 7, 0, ... 4, so all 8 are still visited.
					int x = X % 8;
					int y = Y % 8;
					if(spielfeld.getHoehe(x,y) < 4)
						if(spielzug.erlaubtSetzeBaustein(x,y)){
							spielfeld.incHoehe(x, y);
							ap--;
							bausteine--;
							arbeitsZug.push(new Aktion("SETZE_BAUSTEIN", x, y));
							if(ap == 0) bewertung();
							else       
								rekur();
							spielfeld.entferneStein(x, y);
							ap++;
							bausteine++;
							arbeitsZug.pop();						
						}
				}
			}
		}
	}

private void setzeSteinHochEin(){
		if(ap > 0 && bausteine > 0){

			// zufaelliger Startpunkt, damit nicht immer dieselben Felder zuerst probiert werden
			int xr = rand.nextInt(8);
			int yr = rand.nextInt(8);

			for(int X=xr; X < (xr+8); X++){
				for(int Y=yr; Y < (yr+8); Y++){
					int x = X % 8;
					int y = Y % 8;
					if(spielfeld.getHoehe(x,y) > 3 )
						if(spielzug.erlaubtSetzeBaustein(x,y)){
							spielfeld.incHoehe(x, y);
							ap--;
							bausteine--;
							arbeitsZug.push(new Aktion("SETZE_BAUSTEIN", x, y));
							if(ap == 0) bewertung();
							else       
								rekur();
							spielfeld.entferneStein(x, y);
							ap++;
							bausteine++;
							arbeitsZug.pop();						
						}
				}
			}
		}
	}

	



	/**
	 * Bewegt alle Ritter an alle moeglichen Positionen.
	 */
	private void bewegeRitter(){
	// A knight move costs 1 AP, so it is tried while any AP remain.
	if(ap > 0){
	 	// The list is built fresh on every call, because moves further up the recursion change the
	 	// board.
	 	Vector meineRitter = meineRitter();
	 	Iterator iter = meineRitter.iterator();
	 	while(iter.hasNext()){
	 		Koordinate ritterKoord = (Koordinate) iter.next();
	 		for(int x=0; x < 8; x++){
	 			for(int y=0; y < 8; y++){
	 				if(spielzug.erlaubtRitterZiehen(ritterKoord.x, ritterKoord.y, x, y, meineFarbe)){
	 					spielfeld.entferneFigur(ritterKoord.x, ritterKoord.y);
	 					spielfeld.setFigur(x, y, meineFarbe);
	 					ap--;
	 					arbeitsZug.push(new Aktion("ZIEHE_RITTER", ritterKoord.x, ritterKoord.y, x, y));
	 					if(ap == 0) bewertung();
	 					else
	 						rekur();
	 					spielfeld.entferneFigur(x, y);
	 					spielfeld.setFigur(ritterKoord.x, ritterKoord.y, meineFarbe);
	 					ap++;
	 					arbeitsZug.pop();
	 				}
	 			}
	 		}
	 	}
	}
	}

	/**
	 * Liefert mir die Koordinaten aller meinen Ritter.
	 * @return Liste aller Koordinaten von meinen Rittern
	 */
 	private Vector meineRitter(){
 		Vector v = new Vector();
 		for(int x=0; x < 8; x++){
 			for(int y=0; y < 8; y++){
 				if(spielfeld.getFigur(x,y) == meineFarbe){
 					Koordinate rk = new Koordinate(x, y);
 					v.add(rk);
 				}
 			}
 		}
 		return v;
	}



}
