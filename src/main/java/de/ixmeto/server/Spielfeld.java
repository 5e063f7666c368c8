package de.ixmeto.server;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class Spielfeld {
	
	/**
	 * Board indexed [x][y], both 0 to 7; every field is filled in the constructor, so entries are
	 * never null.
	 */
	public Spielfeldchen spielfeldchen[][]=new Spielfeldchen[8][8];

	Vector stapel=new Vector();
	//number of known castels / forts
	private int anzahlburgen=0;
	// list of all known castels / forts
	private Vector burgen =new Vector(8);
	
	
	/**
	 * Scratch list shared by both angrenzendeBurgenSize overloads. It is cleared on every call, so
	 * its content only holds until the next call.
	 */
	private final Vector gezaehlteBurgen=new Vector(4);
	
	/**
	 * Every field starts at height 0 with no castle, then eight fields are raised to height 1.
	 */
	public Spielfeld(){
		for (int i=0;i<8;i++){
			for (int j=0;j<8;j++){
				this.spielfeldchen[i][j]=new Spielfeldchen(0,i,j,this);
			}
		}
		
		// initialise castles with height 1

		this.incHoehe(0,4);
		// None of these eight fields are orthogonal neighbours, so each call creates its own Burg
		// instead of joining an earlier one.
		this.incHoehe(2,2);
		this.incHoehe(5,5);
		this.incHoehe(3,0);
		this.incHoehe(4,7);
		this.incHoehe(5,2);
		this.incHoehe(7,3);
		this.incHoehe(2,5);
		
		// Deck of 39 cards numbered 0 to 38.
		for(int i=0;i<39;i++){
			this.stapel.addElement(new Integer(i));
		}
	}
	
	
	/**
	 * Draws a random card and removes it from the deck, so no card is drawn twice. Returns -1 once
	 * the deck is empty.
	 */
	protected int getKarte(){
		if (!this.stapel.isEmpty()){
			int index= (new Random()).nextInt(this.stapel.size());
			return ((Integer)this.stapel.remove(index)).intValue();
		}
		return -1;
	}

	
	public int getHoehe(int x, int y) {
		return spielfeldchen[x][y].getHoehe();
	}

	/**
	 * A field already above 0 grows its own castle. An empty field joins the first neighbouring
	 * castle, checked left, up, right, down. If none is found, a new Burg is made.
	 */
	public void incHoehe(int x, int y) {
		// leeres Feld: an eine angrenzende Burg anbauen, sonst neue Burg
		Burg burg=null;
	
		if (getHoehe(x, y) == 0) {
			if ((x > 0) && (burg==null)) {
				burg=getBurg(x-1, y);
			}
			if ((burg==null)&&(y > 0)) {
				burg=getBurg(x, y - 1);
			}
			if ((burg==null)&&(x < 7)) {
				burg=getBurg(x + 1, y);
			}
			if ((burg==null)&&(y < 7)) {
				burg=getBurg(x, y + 1);
			}
		} else {
			burg = (spielfeldchen[x][y].getMyBurg());
		}
		if (burg==null) burg=new Burg(this);

		
		spielfeldchen[x][y].setBurg(burg);
		burg.incHoehe(x, y);
		spielfeldchen[x][y].setHoehe(spielfeldchen[x][y].getHoehe() + 1);
		}
	
	public Burg getBurg(int x, int y) {
		return spielfeldchen[x][y].getMyBurg();
	}

	public int getGrundflaeche(int x, int y) {
		Burg burg=spielfeldchen[x][y].getMyBurg();
		return burg.getGrundflaeche();
	}
	
	public int getFigur(int x, int y) {
		return spielfeldchen[x][y].getFigur();
	}
	
	public void setFigur(int x, int y, int i) {
		spielfeldchen[x][y].setFigur(i);
	}

	public void entferneFigur(int x, int y) {
		spielfeldchen[x][y].setFigur(-1);
	}
	
	
	/**
	 * Figure 0 is the king. The break only leaves the inner loop, so if several fields hold 0, the
	 * one with the largest x wins. Returns (-1,-1) when there is no king.
	 */
	public Koordinate sucheKoenig() {
		int x = -1, y = -1;
		for (int xi=0; xi<8; xi++) {
			for (int yi=0; yi<8; yi++) {
				if (spielfeldchen[xi][yi].getFigur() == 0) {
					x = xi;
					y = yi;
					break;
				}
			} 
		}
		
		
		return new Koordinate(x, y);
	}
	
	public void entferneKoenig() {
		Koordinate kingpos=sucheKoenig();
		if (kingpos.x>=0 && kingpos.y>=0)
			spielfeldchen[kingpos.x][kingpos.y].setFigur(-1);
	}
	
	/**
	 * The figure is read before the source is cleared, so moving onto the same field keeps it.
	 */
	protected void versetzeFigur(int x1, int y1, int x2, int y2) {
		int farbe=getFigur(x1,y1);
		entferneFigur(x1,y1);
		setFigur(x2,y2,farbe);
	}
	
	/**
	 * Removes one Burg block from field x/y on board (castle)
	 * @param x	x-axis position of feld
	 * @param y y-axis position of feld
	 */
	public void entferneStein(int x, int y){
		Burg b=spielfeldchen[x][y].getMyBurg();
		b.decHoehe(x,y);
		spielfeldchen[x][y].setHoehe(spielfeldchen[x][y].getHoehe()-1);
	}
	
	protected int hoehenDifferenz(int x1,int y1,int x2,int y2){
		return getHoehe(x1,y1) -	getHoehe(x2,y2);
	}
	
	/**
	 * Only possible when the start is not lower than the target; then the same castle test as
	 * burgBeliebigDurchlaufen applies.
	 */
	protected boolean burgDurchlaufen(int x1, int y1, int x2, int y2){
		Spielfeldchen startfeld=spielfeldchen[x1][y1];
		Spielfeldchen endfeld=spielfeldchen[x2][y2];
		if (startfeld.getHoehe()<endfeld.getHoehe())
			return false;

		return durchBurgLaufen(startfeld,endfeld);
	
	}
	
	// true, wenn ein hoeherer Nachbar des Startfeldes und ein hoeherer Nachbar des Zielfeldes zur selben Burg gehoeren
	private boolean durchBurgLaufen(Spielfeldchen startfeld, Spielfeldchen endfeld){
		Vector startfelder=startfeld.getAngrenzendeFelder();
		Vector endfelder=endfeld.getAngrenzendeFelder();
		
		Spielfeldchen ersterSchritt,letzterSchritt;
		Burg startburg,endburg;
		
		for (int i=0;i<startfelder.size();i++){
			ersterSchritt=(Spielfeldchen)startfelder.elementAt(i);
			startburg=ersterSchritt.getMyBurg();
			if (startfeld.getHoehe()<ersterSchritt.getHoehe()){
				for (int j=0;j<endfelder.size();j++){
					letzterSchritt=(Spielfeldchen)endfelder.elementAt(j);
					endburg=letzterSchritt.getMyBurg();
					if (startburg==endburg){
                        if (letzterSchritt.getHoehe()>endfeld.getHoehe())
                            return true;
					}
				}
			}
		}
		return false;
	
	}
	
	protected boolean burgBeliebigDurchlaufen(int x1, int y1, int x2, int y2){
		Spielfeldchen startfeld=spielfeldchen[x1][y1];
		Spielfeldchen endfeld=spielfeldchen[x2][y2];
	
		return durchBurgLaufen(startfeld,endfeld);
	}
	
	protected boolean anBurgAngebaut(int x, int y){
		Vector angrFelder=getAngrenzendeFelder(x,y);
		return (angrenzendeBurg(angrFelder)!=null)? true: false;
	}
	
	/**
	 * ist die Burgeigenschaft unverletzt
	 * entweder kein reingebaut
	 * oder an einer burg weitergebaut mit stimmender Ebene 
	 */
	protected boolean burgEigenschaftUnverletzt(int x, int y){
		int size;
		Vector angrFelder=getAngrenzendeFelder(x,y);
		
		size=angrenzendeBurgenSize(angrFelder);
		// With exactly one distinct neighbouring castle, angrenzendeBurg returns that castle.
		return ((size==0)||(size==1&&this.angrenzendeBurg(angrFelder).hoehenverhaeltnisOK(x,y)));
	}
	
	/**
	 *ist die Burgeigenschaft unverletzt, hier beim verschieben, ausgehend von dem Feld mit dem ziel,
	 * auch beachten, dass mit gleichen burgen das ableiten auch ok ist
	 */
	protected boolean burgEigenschaftUnverletzt(int x, int y,int x2, int y2){
		int size;
		Vector angrFelder=getAngrenzendeFelder(x,y);
		
		size=this.angrenzendeBurgenSize(angrFelder,x2,y2);
		// The one castle counted is the first in gezaehlteBurgen; the ignored source castle may come earlier.
		return ((size==0)||(size==1&&((Burg)this.gezaehlteBurgen.elementAt(0)).hoehenverhaeltnisOK(x,y)));
	}
	
	
	
	/**
	 * einmal an einer burg angelegt + Hoehe davon ok
	 */
	protected boolean eineBurgUndHoeheOK(int x, int y){
		int size;
		Vector angrFelder=getAngrenzendeFelder(x,y);
		
		size=angrenzendeBurgenSize(angrFelder);
		return (size==1&&this.angrenzendeBurg(angrFelder).hoehenverhaeltnisOK(x,y));
	}
	
	
	
	/**
	 * Counts distinct castles among the given fields; fields without a castle and repeated castles
	 * are not counted.
	 */
	protected int angrenzendeBurgenSize(Vector angrenzende){
		Burg burg;
	
		this.gezaehlteBurgen.clear();
		for (int i=0; i < angrenzende.size(); i++) {
			Spielfeldchen spielfeldchen=(Spielfeldchen)angrenzende.elementAt(i);

			burg=spielfeldchen.getMyBurg();
			if (burg!=null&& !gezaehlteBurgen.contains(burg))
				gezaehlteBurgen.addElement(burg);
		}
		return gezaehlteBurgen.size();
	}
	
	protected int angrenzendeBurgenSize(Vector angrenzende,int feldX, int feldY){
		
		Burg burg;
		// The field feldX/feldY must belong to a castle. Its castle is ignored only when it covers
		// a single field.
		Burg b= this.getBurg(feldX,feldY); 
		//hole die Burg (No.) der Ausgangsfeldes, ableiten sollte erlaubt bleiben
		if (b.getGrundflaeche()>1){b=null;}
		
		
		this.gezaehlteBurgen.clear();
		for (int i=0; i < angrenzende.size(); i++) {
			Spielfeldchen spielfeldchen=(Spielfeldchen)angrenzende.elementAt(i);

			burg=spielfeldchen.getMyBurg();
			if (burg!=null&&burg!=b&& !gezaehlteBurgen.contains(burg))
				gezaehlteBurgen.addElement(burg);
		}
		return gezaehlteBurgen.size();
	}
	/**
	 * Burg, an der x,y angeschlossen hat
	 * @param angrenzende angrenzende
	 * @return die erste angrenzende Burg, null sonst
	 */
	protected Burg angrenzendeBurg(Vector angrenzende){
		Burg burg;
		
		for (int i=0; i < angrenzende.size(); i++) {
			Spielfeldchen spielfeldchen=(Spielfeldchen)angrenzende.elementAt(i);
			burg=spielfeldchen.getMyBurg();
			if (burg!=null) return burg;
		}
		return null;
	}
	/**
	 * Prüft ob mit (feld)X/Y Burg aufgespaltet wird
	 */
	protected boolean burgWirdGetrennt(int x, int y){
		Burg burgaufXY=getBurg(x,y);
		if (burgaufXY==null){
			return false;
		}
		else
			return burgaufXY.wirdGetrennt(x,y);
	}
	
	/**
	 * Prüft, ob Burgen durch verschieben von feldX2/Y2 auf feldX1/Y1 verbunden werden
	 */
	public boolean burgenWerdenVerbunden(int x1, int y1, int x2, int y2){
	
		// Neighbours of x1/y1, counted while ignoring the castle at x2/y2 when that castle covers
		// one field; more than one castle left means two would merge.
		Vector angrFelder=spielfeldchen[x1][y1].getAngrenzendeFelder();
		//vor dem verschieben checken , da feld 1 leer (fig bleibt herausgezogen)
		return (this.angrenzendeBurgenSize(angrFelder,x2,y2)>1);
		
	}
	
	/**
	 * Prüft, ob Burgen verbunden werden
	 */
	public boolean burgenWerdenVerbunden(int x1, int y1){
	
		Vector angrFelder=spielfeldchen[x1][y1].getAngrenzendeFelder();
		return (this.angrenzendeBurgenSize(angrFelder)>1);
		
	}
	
	public Vector getAngrenzendeFelder(int x, int y) {
		return spielfeldchen[x][y].getAngrenzendeFelder();
	}
	
	/**
	 * an welchem rand ist das feld
	 * @return 0 fuer innere Felder
	 */
	public int getAngrenzArt(int x, int y){
		int typ=0;
		if (x==0){
			if (y==0){
				return 6;
			}else if (y==7){
				return 7;
			}else{
				return 4;
			}
		}else if (x==7){
			if (y==0){
				return 8;
			}else if (y==7){
				return 5;
			}else{
				return 2;
			}
		}else{
			if (y==0) return 3;
			else if (y==7) return 1;
			else return typ;
		}
	}
	
	/**
	 * Get some random free Castel field
	 * 
	 * @return null, if there is none
	 */
	public Koordinate getFreieBurg() {
		Random rand = new Random();
		int xstart = rand.nextInt(8);
		int ystart = rand.nextInt(8);
		
		for (int i=xstart; i<spielfeldchen.length+xstart; i++) {
			for (int j=ystart; j<spielfeldchen.length+ystart; j++) {
				int x=i%spielfeldchen.length;
				int y=j%spielfeldchen.length;
				if (this.getHoehe(x, y) >= 1 && this.getFigur(x,y)==-1) {
					return new Koordinate(x, y);
				}
			}
		}
		
		return null;
	}
	/**
	 * Checkt, ob die handlungsfelder benachbart sind.
	 */
	protected boolean benachbart(int x1, int y1, int x2, int y2){
		if ((x1+1==x2)&&(y1==y2)) return true;
		if ((x1-1==x2)&&(y1==y2)) return true;
		if ((y1+1==y2)&&(x1==x2)) return true;
		if ((y1-1==y2)&&(x1==x2)) return true;
		return false;
	}

	
	/**
	 * One row per y, one column per x, hence the swapped index [j][i].
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int z = 0;
		sb.append("\n    ");
		for (int h=1; h<=spielfeldchen.length; h++) {
			sb.append(""+z+"   ");
			z++;
		}
		sb.append("\n");
		for (int i=0; i<spielfeldchen.length; i++) {
			for (int j=0; j<spielfeldchen.length; j++) {
				if (j == 0) {
					sb.append(""+i+"  ");
				}
				sb.append(""+spielfeldchen[j][i]+"  ");
			}
			sb.append("\n");
		}
		return sb.toString();
	}


	/**
	 * @return Returns the anzahlburgen.
	 */
	public int getAnzahlBurgen() {
		return anzahlburgen;
	}
	
	public void incAnzahlBurgen() {
		anzahlburgen++;
	}
	
	public void decAnzahlBurgen() {
		anzahlburgen--;
	}
	
	public void addBurg(Burg burg) {
		burgen.add(burg);	
	}
	
	public void removeBurg(Burg burg) {
		burgen.remove(burg);	
	}
	
	/**
	 * Reads burgen by index at each step, so castles added or removed during iteration change what
	 * is returned.
	 */
	public Enumeration getBurgenEnumeration() {
		return new Enumeration() {
			int i = 0;
		
			public boolean hasMoreElements() {
				return i < burgen.size();
			}
			
			public Object nextElement() {
				Burg b = (Burg)burgen.elementAt(i);
				i++;
				return b;
			}
		};
	}
	
	
	/**
	 * Only checks (2,2), (2,5), (5,2) and (5,5).
	 */
	public Koordinate getInnereFreieBurg() {
		int xstart = 2;
		int ystart = 2;
		
		for (int x=xstart; x<6; x+=3) {
			for (int y=ystart; y<6; y+=3) {
				if (this.getHoehe(x, y) >= 1 && this.getFigur(x,y)==-1) {
					return new Koordinate(x, y);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Checks one field per castle. Strict < keeps the earlier castle on equal distance. 1000
	 * exceeds the largest distance on the board, which is 14. Returns null if none is free.
	 */
	public Koordinate getNaechsteFreieBurg(Koordinate ritterKoordinate) {
		Koordinate zielfeld = null;
		int maxDist = 1000;
		for (int i=0; i<burgen.size(); i++) {
			Burg burg = (Burg)burgen.elementAt(i);
			Spielfeldchen spf = burg.getEinFeld();
			if (spf.getFigur()==-1) {
				if (this.manhattenDist(spf, ritterKoordinate)<maxDist) {
					zielfeld = new Koordinate(spf.getX(), spf.getY());
					maxDist = manhattenDist(spf, ritterKoordinate);
				}
			}
		}
		return zielfeld;
	}
	
	protected int manhattenDist(Spielfeldchen spf, Koordinate ritterKoordinate) {
		return Math.abs(spf.getX()-ritterKoordinate.x) + Math.abs(spf.getY()-ritterKoordinate.y);
	}
	
}
