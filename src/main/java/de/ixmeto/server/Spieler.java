package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * One instance per connected player. run() reads that player's messages on its own thread, while
 * the game thread calls setzeRitter, setzeKoenig, setzeKoenigUm and starteSpielzug and blocks
 * until the player replies or the timer runs out. The two threads coordinate through the
 * confirmation flags and the timeout Thread object.
 */
public class Spieler implements Runnable {
	
	public static Logger logger = Logger.getLogger(Spieler.class);
	
	private Spiel spiel;
	private Socket socket;
	
	private String name;
	private int alter;
	private int punkte;
	private Thread timeout;
	
	private Parser input;
	private PrintWriter output;
	
	private Spielzug spielzug;
	
	private int aktionspunkte;
	private int bausteine=0;
	private int aufgehobene_bausteine=0;
	private int uebrigeRitter=5;
	
	private Vector aktionsKarten=new Vector();
	/**
	 * Two slots for cards drawn during the current turn; -1 marks a free slot.
	 */
	private int neueKarten[]={-1,-1};
	private boolean spielEnde=false;
	private boolean darfRitterErstesmalSetzen=false;
	private boolean darfKoenigSetzen=false;
	private boolean aktionsKarteGespielt;
	private boolean bestaetigungRitterGesetzt;
	private boolean bestaetigungKoenigGesetzt;
	private boolean bestaetigungZugAbgegeben;
	private boolean lost=false;
	private boolean ichWillRausAusDemSpiel=false;
	
	public boolean isLost() {
		return lost;
	}

	private int spielerNummer;
	
	public Spieler(Socket so, Spiel sp) {
		socket = so;
		spiel = sp;
		name = "Unbekannt";
		spielzug = new Spielzug(spiel.spielfeld);
		alter = -1;
		punkte = 0;
		try {
			input = new Parser(socket);
			output = new PrintWriter(new OutputStreamWriter(socket
					.getOutputStream()), true);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	  /**
	   * Zeigt an, ob der Zug des Spielers abgegeben wurde.
	   *
	   * @return true, wenn Zug abgegeben wurde
	   **/
	public synchronized boolean getBestaetigungZugAbgegeben() {
		return bestaetigungZugAbgegeben;
	}

	
	  /**
	  * Setzt das Flag, dass der Zug des Spielers abgegeben urde.
	  *
	  * @param b Neuer Zustand
	  **/
	public synchronized void setBestaetigungZugAbgegeben(boolean b) {
		bestaetigungZugAbgegeben = b;
	}

	
	  /**
	  * Setzt die Spielernummer.
	  *
	  * @param n Spielernummer
	  **/
	public void setNummer(int n){
		spielerNummer=n;
	}
	
	  /**
	  * Liefert die Spielernummer.
	  *
	  * @return Spielernummer
	  **/  
	public int getSpielerNummer(){
		return spielerNummer;
	}
	
	
	  /**
	  * Liefert den Namen des Spielers.
	  *
	  * @return Name des Spielers
	  **/
	public String getName(){
		return name;
	}
	
/**
 * Liefert das alter des Spielers.
 *
 * @return Alter des Spielers
 **/
	public int getAlter(){
		return alter;
	}
	
/**
 * Liefert die Punktzahl des Spielers.
 *
 * @return Punktzahl des Spielers
 **/
	public int getPunkte(){
		return punkte;
	}
	
/**
 * Setzt den Namen des Spielers.
 *
 * @param n Name des Spielers
 *
 **/
	public void setName(String n){
		name = n;
	}

/**
 * Setzt das Alter des Spielers.
 *
 * @param a Alter des Spielers
 *
 **/	
	public void setAlter(int a){
		alter = a;
	}
	
/**
 * Resettet die Aktionskarte auf ungespielt.
 *
 **/	
	private void resetAktionsKarteGespielt() {
		aktionsKarteGespielt=false;
	}
	
/**
 * Berechnet die Anzahl der Burgelemente aus Spielanzahl, Phase und Runde
 **/	
	private void berechneBausteine() {
		int runde=spiel.getRunde();
		int phase=spiel.getPhase();
		int s=spiel.getSpielerAnzahl();
		int verfuegbarInZug=2;
		int aufhebbarInPhase=0;
		// With two players nothing can be saved (aufhebbarInPhase stays 0). Any player count other
		// than 2, 3 or 4 keeps the defaults of 2 per turn and 0 saved.
		switch(s){
		    case 2:
		      aufhebbarInPhase=0;
		      verfuegbarInZug=3;
		      break;
		    case 3:
		      aufhebbarInPhase=2;
		      if(phase>1){
		        aufhebbarInPhase=1;
		      }
		      verfuegbarInZug=3;
		      if(runde>2){
		        verfuegbarInZug=2;
		      }
		      break;
		     case 4:
		       aufhebbarInPhase=3;
		       if(phase>1){
		         aufhebbarInPhase=2;
		       }
		       verfuegbarInZug=2;
		       break;
		}
			
		// In round 1 there is nothing to carry over, so the saved stock is reset whatever it held
		// before.
		if(runde==1){
			aufgehobene_bausteine=0;
		} else {
			// The bricks left over from the previous turn are added to the saved stock, which is
			// capped per phase. Example with four players in phase 1: two bricks left unused gives
			// min(3, 0+2) = 2 saved.
			aufgehobene_bausteine=Math.min(aufhebbarInPhase,aufgehobene_bausteine+bausteine);
		}
		// At most three bricks per turn. Continuing the example, min(3, 2+2) = 3 bricks this turn,
		// and the next line takes the extra one from the stock, leaving 2-1 = 1 saved. The stock
		// never goes negative: the amount removed is at most min(1, saved) when two are available
		// per turn, and 0 when three are.
		bausteine=Math.min(3,verfuegbarInZug+aufgehobene_bausteine);
		aufgehobene_bausteine-=(bausteine-verfuegbarInZug);
		logger.debug  ("("
		         +name
		         +") Phase: "
		         +phase
		         +" Runde: "
		         +runde
		         +" Spieleranzahl: "
		         +s
		         +" Aufgehoben: "
		         +aufgehobene_bausteine
		         +" Vergebene: "
		         +bausteine);
	}

	
	/**
	 * Erhoeht die Punktzahl des Spielers unter den Beruecksichtigung, dass kein
	 * Mitspieler dieselbe Punktzahl haben darf.
	 *
	 * @param p Anzahl der erhalteten Punkte
	 **/
	public void incPunkte(int p) {
	    // Zero or negative amounts leave the score unchanged.
	    if (p > 0) {
	      punkte += p;
	      // No two players may share a score, so the score steps past every value already held by
	      // another player. The loop ends because there are only finitely many players.
	      while (andererSpielerHatPunkte(punkte)) {
	        punkte++;
	      }
	    }
	  }

	  /**
	   * Ueberprueft, ob ein anderer Spieler dieselbe Punktzahl hat.
	   *
	   * @param p Die Punktzahl des Spielers
	   *
	   * @return true, falls ein anderer Spieler dieselbe Punktzahl hat
	   **/
	  public boolean andererSpielerHatPunkte(int p) {
	    Spieler[] spieler = spiel.getSpieler();
	    for (int i = 0; i < spieler.length; i++) {
	      // This player is skipped by equals, so its own current score never counts as taken.
	      if (spieler[i].getPunkte() == p && !spieler[i].equals(this)) {
	        logger.debug("Spieler punktemaessig uebersprungen");
	        return true;
	      }
	    }
	    return false;
	  }
	/**
	* Setzt Ritter aufs Spielfeld.
	*/

	public void setzeRitter() {
		// Clear the confirmation and open the placement window before the timer starts and the
		// request is sent, so a reply that arrives quickly is neither lost nor rejected.
		bestaetigungRitterGesetzt = false;
		darfRitterErstesmalSetzen = true;
		
		if (!lost) {
			timeout = new Thread(new Timeout(spiel.timeoutLength));
			synchronized (timeout) {
				timeout.setName("Timeout_" + getName ());
				timeout.start ();
			};
			send("RITTER_SETZEN");
            
			// Warte-Lock-Loop:
			synchronized (timeout) {
			while (!bestaetigungRitterGesetzt && timeout.isAlive()) {
				try {
					timeout.wait ();
				} catch (InterruptedException e) {
				}
			}
			}
            
			// Toeten, wenns immer noch schlaeft
			if (timeout.isAlive()) {
				synchronized (timeout) {
					timeout.interrupt ();
				};
			}
		} else {schickeLostMessage();}
        
		// If there was no confirmation (timeout, or the player is lost), the server places the
		// knight on a free castle itself. It tells this player about the timeout and broadcasts
		// the placement so every client keeps the same board. If even this placement fails, the
		// server process exits.
		if (!bestaetigungRitterGesetzt) {
			// Ritter "automatisch" setzen ;-)
			Koordinate spk = spiel.spielfeld.getFreieBurg();
			logger.warn(Konstanten.FARBEN[getSpielerNummer()]
		      + "("+getName()+ ")"
		      +" hat seinen ersten Ritter nicht gesetzt!"
		      + " Setze den Ritter selbst auf"+spk.toString());
			
			try {
				spielzug.erstenRitterEinsetzen(spk.x, spk.y, getSpielerNummer());
			} catch (ZugfehlerException e) {
				logger.fatal("Konnte ersten Ritter nicht automatisch einsetzen, beende Server",e);
				System.exit(1);
			}
			
			send(
			"ERROR "
			+ Konstanten.FEHLER_TIMEOUT_UEBERSCHRITTEN
			+ " "
			+ "RITTER_SETZEN");
			spiel.sendAll(
			"AKTION SETZE_RITTER_ERSTESMAL\n"
			+ "FARBE "
			+ spielerNummer
			+ "\n"
			+ "X "
			+ spk.x
			+ "\n"
			+ "Y "
			+ spk.y);
		}
		// Close the window so any later SETZE_RITTER_ERSTESMAL is rejected in
		// ritterErstesMalSetzen.
		darfRitterErstesmalSetzen = false;
		
		return;
	}
		
	/**
	*Setzt den König auf das Spielfeld.
	**/
	public void setzeKoenig() {
		bestaetigungKoenigGesetzt = false;
		darfKoenigSetzen = true;
		if (!lost) {
			timeout = new Thread(new Timeout(spiel.timeoutLength));
			synchronized (timeout) {
				timeout.setName(name + "Timeout");
				timeout.start ();
			}
			;
			send("KOENIG_SETZEN");
			
			// Warte-Lock-Loop:
			synchronized (timeout) {
			while (!bestaetigungKoenigGesetzt && timeout.isAlive()) {
				try {
					timeout.wait ();
				} catch (InterruptedException e) {
				}
			}
			}
			
			// Toeten, wenns immer noch schlaeft
			if (timeout.isAlive()) {
				synchronized (timeout) {
					timeout.interrupt ();
				};
			}
		} else {schickeLostMessage();}
		  
		if (!bestaetigungKoenigGesetzt) {
			// Koenig "automatisch" setzen
			Koordinate spk = spiel.spielfeld.getFreieBurg();
			logger.warn(
			Konstanten.FARBEN[getSpielerNummer()]
			+ "("+getName()+ ")"
			+ " hat Koenig nicht gesetzt! Setze ihn selbst auf"
			+ spk.toString());
			try {
				spielzug.versetzeKoenigAuf(spk.x, spk.y);
			} catch (ZugfehlerException e) {
				logger.fatal(e.toString() + " DARF NICHT PASSIEREN!, Beende Server.");
				System.exit(1);
			}
			send(
			"ERROR "
			+ Konstanten.FEHLER_TIMEOUT_UEBERSCHRITTEN
			+ " "
			+ "KOENIG_SETZEN");
			spiel.sendAll(
			"AKTION SETZE_KOENIG\n"
			+ "FARBE "
			+ getSpielerNummer()
			+ "\n"
			+ "X "
			+ spk.x
			+ "\n"
			+ "Y "
			+ spk.y);
		}
		darfKoenigSetzen = false;
	}
	
	
	/**
	 * Setzt den König auf das Spielfeld.
	 **/
	public void setzeKoenigUm() {
		bestaetigungKoenigGesetzt = false;
		darfKoenigSetzen = true;
		// Unlike setzeKoenig, the request is sent before the lost check, so a lost player is still
		// sent KOENIG_SETZEN.
		send("KOENIG_SETZEN");
		
		if (!lost) {
			timeout = new Thread(new Timeout(spiel.timeoutLength));
			synchronized (timeout) {
				timeout.setName(name + "Timeout");
				timeout.start ();
			}
			;
			// Warte-Lock-Loop:
			synchronized (timeout) {
			while (!bestaetigungKoenigGesetzt && timeout.isAlive()) {
				try {
					timeout.wait ();
				} catch (InterruptedException e) {
				}
			}
			}
			
			// Toeten, wenns immer noch schlaeft
			if (timeout.isAlive()) {
				synchronized (timeout) {
					timeout.interrupt ();
				};
			}
		} else {schickeLostMessage();}	
		// On timeout the king stays where it is. The current position is still broadcast as an
		// AKTION so that clients get a result for the request.
		if (!bestaetigungKoenigGesetzt || !spiel.getSpielerAmZug().equals(this)) {
			// Koenig bleibt stehen
			Koordinate kingPos = spiel.getSpielfeld()
					.sucheKoenig();
			logger.warn(
			Konstanten.FARBEN[getSpielerNummer()]
			+ "("+getName()+ ")"
			+ " hat Koenig nicht gesetzt! Koenig bleibt stehen.");
			send(
			"ERROR "
			+ Konstanten.FEHLER_TIMEOUT_UEBERSCHRITTEN
			+ " "
			+ "KOENIG_SETZEN");
			spiel.sendAll(
			"AKTION SETZE_KOENIG\n"
			+ "FARBE "
			+ getSpielerNummer()
			+ "\n"
			+ "X "
			+ kingPos.x
			+ "\n"
			+ "Y "
			+ kingPos.y);
		}
		darfKoenigSetzen = false;
	}
	
	/**
		* Leitet einen Spielzug ein. Sendet einen Befehl, dass der Spieler
		* kann dann 5 Aktionspunkte benutzen, kann aber den Zug durch eine Nachricht
		* beenden, danach wird die Steuerung dem naechsten Spieler uebergeben.
		**/
	public void starteSpielzug() {
		// Every turn starts with 5 action points, a freshly computed brick allowance, and no card
		// played yet.
		aktionspunkte = 5;
		berechneBausteine();
        
		setBestaetigungZugAbgegeben(false);
        
		resetAktionsKarteGespielt();
        
		// Everyone is told that the turn starts before this player is asked to end it. ZUG_BEENDET
		// is always broadcast at the end, including after a timeout.
		spiel.sendAll("ZUG_BEGINNT " + getSpielerNummer());
        
		send("ZUG_ABGEBEN");
		
		if (!lost) {
			timeout = new Thread(new Timeout(spiel.timeoutLength));
			synchronized (timeout) {
				timeout.setName (name + "Timeout");
				timeout.start ();
			};
			// Warte-Lock-Loop:
			synchronized (timeout) {
			while (!getBestaetigungZugAbgegeben() && timeout.isAlive()) {
				try {
					timeout.wait ();
				} catch (InterruptedException e) {
				}
			}
			}
			
			// Toeten, wenns immer noch schlaeft
			if (timeout.isAlive()) {
				synchronized (timeout) {
					timeout.interrupt ();
				};
			}
			// The turn is only treated as properly ended if ZUGENDE was confirmed while this
			// player was still the one to move. Otherwise the cards drawn this turn are handed
			// over here, just as the ZUGENDE handler does.
			if (!getBestaetigungZugAbgegeben() || !spiel.getSpielerAmZug().equals(this)) {
				logger.warn("Timeout abgelaufen.");
				send(
				"ERROR "
				+ Konstanten.FEHLER_TIMEOUT_UEBERSCHRITTEN);
				bearbeiteGekaufteAktionskarten();
			}
		} else {schickeLostMessage();}

		// Zeroing the points makes any point-costing action that arrives after the turn fail in
		// ensureAktionsPunkte.
		aktionspunkte = 0;
        
		spiel.sendAll("ZUG_BEENDET " + getSpielerNummer());
		logger.debug(spiel.spielfeld);
	}

	private void schickeLostMessage() {
		// Announced to everyone as a chat message in this player's name.
		spiel.sendAll("NACHRICHT "+spielerNummer+ " Ich spiele nicht mehr mit.");
	}

	/**
	* Schickt eine Nachricht an den Client.
	*
	* @param s Kodierte Nachricht
	**/
	public synchronized void send(String s) {
		output.println(s);
	}

	/**
	 * Beendet das Spiel.
	 *
	 * @param aufEigenenWunsch true, wenn das Spiel auf eigenen Wunsch hin beendet
	 * wird
	 **/
	public void beendeSpiel(boolean aufEigenenWunsch) {
	    spielEnde = true;
	    ichWillRausAusDemSpiel=aufEigenenWunsch;
	    
	    // A player who leaves on their own (ABMELDEN) is not sent SPIEL_BEENDET.
	    if (!aufEigenenWunsch) {
	      send("SPIEL_BEENDET");
	    }
	  }

	  /**
	   * Makes server release spielersocket by closing it.
	   **/
	  public void finalizeSpiel() {
	    // Let go of spielersocket
	    try {
	      socket.close();
	    } catch (IOException e) {
	      logger.info("Schlie&szlig;e den Spielersocket");
	    }
	  }

	  /**
	   * Bearbeitet die Nachrichten von Spielern.
	   * @throws IOException
	   **/
	  public void bearbeiteNachrichten() throws IOException{
	    try {
	      String nextMessage = input.getMessage();
	      // A null message means the stream has ended. The IOException ends the loop in run and
	      // marks the player as lost.
	      if (nextMessage == null) {
	        throw new IOException("Der Partner ist weg.");
	      }
	      // Each branch consumes the keyword it matched, through acceptMessage or getString.
	      // Otherwise the next call would see the same message again.
	      if (nextMessage.equals("ABMELDEN")) {
	        input.acceptMessage("ABMELDEN");
	        beendeSpiel(true);
	        finalizeSpiel();
	      }
        
	      else if (nextMessage.equals("PING")) {
	        input.acceptMessage("PING");
	        send("PONG");
	      }
        
	      else if (nextMessage.equals("NACHRICHT")) {
	        String message = input.getString("NACHRICHT");
	        // Send message from players
	        spiel.sendAll(
	           baueNachricht(message));
	        Main.logger.info("Nachricht an alle: " + baueNachricht(message));
	      }
        
	      else if (nextMessage.equals("ZUG")) {
	        if (spiel.getSpielerAmZug() == null || !spiel
	            .getSpielerAmZug().equals(this)) {
	          Main.logger.warn("Ist nicht am Zug");
	          send(
	                "ERROR "
	                    + Konstanten.FEHLER_NICHT_AM_ZUG);
	          input.acceptMessage("ZUG");
	        } else {
	          input.acceptMessage("ZUG");
	          Main.logger.info("Spielzug gestartet");
	        }
	      }
        
	      else if (nextMessage.equals("PLAN")) {
	        Main.logger
	            .info("Sende Spielfeld an: " + name + ".");
	        input.acceptMessage(nextMessage);
	        send(spiel.getSpielplan());
	      }
        
	      else if (nextMessage.equals("STATUS")) {
	        input.acceptMessage(nextMessage);
	        Main.logger.info(
	          "Sende Status an: " + name + ".");
	        send(spiel.getStatus());
	      }
        
	      else if (nextMessage.equals("ZUGENDE")) {
	        if (spiel.getSpielerAmZug() == null || !spiel
	            .getSpielerAmZug().equals(this)) {
	          Main.logger.warn("Ist nicht am Zug");
	          send(
	                "ERROR "
	                    + Konstanten.FEHLER_NICHT_AM_ZUG);
	          input.acceptMessage(nextMessage);
	        } else {
	          // Cards drawn during the turn are parked in neueKarten and only move into the
	          // playable hand here. As a result, a card drawn this turn can first be played in a
	          // later turn.
	          bearbeiteGekaufteAktionskarten();
	          input.acceptMessage("ZUGENDE");
	          Main.logger.info("Spielzugende");
	          // The flag is set before the interrupt so that, when the waiting loop in
	          // starteSpielzug wakes, it already sees the turn as confirmed.
	          setBestaetigungZugAbgegeben(true);
	          synchronized (timeout) {
	            timeout.interrupt ();
	          }
	        }
	      }
        
	      else if (nextMessage.equals("AKTION")) {
	        if (spiel.getSpielerAmZug() == null || !spiel
	            .getSpielerAmZug().equals(this)) {
	          Main.logger.warn("Ist nicht am Zug");
	          send(
	                "ERROR "
	                    + Konstanten.FEHLER_NICHT_AM_ZUG);
	          input.acceptMessage(nextMessage);
	        } else {
	          Main.logger.info(
	            "Am Zug ist " + getName());
	          String aktionsTyp = input.getString("AKTION");	
	          // Each rejected action is answered with its own error code, sent only to this
	          // player. The action handlers change counters and cards only after the spielzug call
	          // has succeeded, so a rejected action costs no points, bricks, knights or card.
	          try {
	            checkAktion(aktionsTyp);
	          } catch (ZugfehlerException e2) {
	            logger.warn("Illegaler Zug",e2);
	            send(
	                  "ERROR "
	                      + Konstanten.FEHLER_ZUG_UNMOEGLICH);
	          } catch (AktionspunkteException e3) {
	            logger.warn(
	              "Nicht genuegend Aktionspunkte");
	            send(
	                  "ERROR "
	                      + Konstanten.FEHLER_ZU_WENIG_AKTIONSPUNKTE);
	          } catch (AktionskarteException e4) {
	            logger.warn(e4.getMessage());
	            send("ERROR "+ e4.getMessage());
	          } catch (KeineRitterMehrException e5) {
	            logger
	                .warn("Keine Ritter mehr uebrig.");
	            send(
	                  "ERROR "
	                      + Konstanten.FEHLER_HAT_KEINE_RITTER_MEHR);
	          } catch (BausteineException e6) {
	            logger.warn(
	              "Nicht genuegend Burgelemente vorhanden");
	            send(
	                  "ERROR "
	                      + Konstanten.FEHLER_HAT_ZUWENIG_BAUSTEINE);
	          }
	        }
	      } else {
	        send(
	              "ERROR "
	                  + Konstanten.FEHLER_UNGUELTIGE_NACHRICHT
	                  + " " + "\"" + nextMessage + "\"");
	        Main.logger.warn(
	          "Ungueltige Nachricht empfangen: " + nextMessage);
	        input.acceptMessage(nextMessage); // Waste message
	      }

	    } catch (WrongDataException wde) {
	      Main.logger.warn(
	        "Fehler in Aktion",wde);
	    }
	  }

	  /**
	   * Ueberprueft, ob die Aktionskarte vorhanden ist.
	   *
	   * @param nummer
	   *            Kartennummer
	   *
	   * @return true, wenn die Aktionskarte vorhanden ist
	   **/
	  private boolean hasAktionskarte(int nummer) {
	    return aktionsKarten.contains(new Integer(nummer));
	  }

	  /**
	   * Nutzt die Aktionskarte. Setzt den Status auf "Ist benutzt", um mehrmaliges
	   * benutzen in einem Zug zu verhindern.
	   *
	   * @param nummer
	   *            Kartennummer
	   **/
	  private void useAktionskarte(int nummer) {
	    // Marks a card as played for this turn; only one card may be played per turn. Only the
	    // first matching copy is removed, so further copies of the same number stay in the hand.
	    aktionsKarteGespielt = true;
	    for (int i = 0; i < aktionsKarten.size(); i++) {
	      Integer in = (Integer) aktionsKarten.elementAt(i);
	      if (in.intValue() == nummer) {
	        aktionsKarten.remove(in);
	        return;
	      }
	    }
	  }

	  /**
	   * Bearbeitet am Zugende die gekauften Aktionskarten.
	   **/
	  private void bearbeiteGekaufteAktionskarten() {
	    for (int i = 0; i < 2; i++) {
	      if (neueKarten[i] != -1) {
	        aktionsKarten.add(new Integer(
	          neueKarten[i]));
	        neueKarten[i] = -1;
	      }
	    }
	  }

	  /**
	   * Liefert die Spielerinformationen als String.
	   *
	   * @return Name und Alter
	   **/
	  public String toString() {
	    return (getName() + " " + getAlter());
	  }

	  /**
	   * Ueberprueft eine Aktion des Spielers und fuehrt sie aus.
	   *
	   * @param aktionsTyp
	   *            Typ der Aktion
	   * @throws WrongDataException
	   * @throws AktionspunkteException
	   * @throws AktionskarteException
	   * @throws BausteineException
	   * @throws ZugfehlerException
	   * @throws KeineRitterMehrException
	   **/
	  private void checkAktion(String aktionsTyp) throws WrongDataException,
	      AktionspunkteException, AktionskarteException, BausteineException,
	      ZugfehlerException, KeineRitterMehrException {
	    // King and first-knight placement are dispatched before the checks below. While either
	    // placement window is open, every other action is refused.
	    if (aktionsTyp.equals("SETZE_KOENIG")) {
	      koenigSetzen(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("SETZE_RITTER_ERSTESMAL")) {
	      ritterErstesMalSetzen(aktionsTyp);
	      return;
	    }

	    if (darfKoenigSetzen) {
	      throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
	    }
	    if (darfRitterErstesmalSetzen) {
	      throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
	    }

	    if (aktionsTyp.equals("NEHME_PUNKT")) {
	      nehmePunkt(aktionsTyp);
	      return;
	    }
	    if (aktionsTyp.equals("SETZE_RITTER")) {
	      setzeRitter(aktionsTyp);
	      return;
	    }
	    if (aktionsTyp.equals("SETZE_BAUSTEIN")) {
	      setzeBaustein(aktionsTyp);
	      return;
	    }
	    if (aktionsTyp.equals("ZIEHE_RITTER")) {
	      zieheRitter(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("ZIEHE_KARTE")) {
	      // Drawing a card only needs at least one point. The cost is subtracted in zieheKarte
	      // once a card has actually been drawn.
	      if (aktionspunkte > 0) {
	        zieheKarte(aktionsTyp);
	        return;
	      }
	      throw new AktionspunkteException();
	    }

	    if (aktionsTyp.equals("SECHS_AKTIONSPUNKTE")) {
	      sechsAktionspunkte(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("SIEBEN_AKTIONSPUNKTE")) {
	      siebenAktionspunkte(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("VERSETZE_BAUSTEIN")) {
	      versetzeBaustein(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("ZIEHE_DIAGONAL")) {
	      zieheDiagonal(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("ZIEHE_DURCHTOR")) {
	      zieheDurchTor(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("UNTERSCHIEBE_BAUSTEIN")) {
	      unterschiebeBaustein(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("VERSETZE_RITTER")) {
	      versetzeRitter(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("ZIEHE_ZWEIEBENEN")) {
	      zieheZweiEbenen(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("ZIEHE_UEBER_RITTER")) {
	      zieheUeberRitter(aktionsTyp);
	      return;
	    }

	    if (aktionsTyp.equals("SETZE_BAUSTEIN_ALLGEMEIN")) {
	      setzeBausteinAusAllgemeinemVorrat(aktionsTyp);
	      return;
	    }

	    throw new ZugfehlerException(Konstanten.FEHLER_NICHT_VORHANDEN + "("
	    	      + aktionsTyp + ")");
	  }

	  /**
	   * Setzt einen Bausteinn aus dem allgemeinen Vorrat.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void setzeBausteinAusAllgemeinemVorrat(String aktionsTyp) throws WrongDataException,
	      AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(6);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    spielzug.setzeBausteinAusAllgemeinVorrat(x1, y1);
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1);
	  }

	  /**
	   * Zieht über einen Ritter hinweg.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void zieheUeberRitter(String aktionsTyp) throws WrongDataException,
	      AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(5);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    int x2 = input.getInteger("X");
	    int y2 = input.getInteger("Y");
	    spielzug.springeUeberRitter(x1, y1, getSpielerNummer(), x2, y2);
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1, x2, y2);
	  }

	  /**
	   * Zieht zwei Ebenen hoch.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void zieheZweiEbenen(String aktionsTyp) throws WrongDataException,
	      AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(4);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    int x2 = input.getInteger("X");
	    int y2 = input.getInteger("Y");
	    spielzug.zieheZweiEbenen(x1, y1, x2, y2);
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1, x2, y2);
	  }

	  /**
	   * Versetzt einen Ritter.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void versetzeRitter(String aktionsTyp) throws WrongDataException,
	      AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(3);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    int x2 = input.getInteger("X");
	    int y2 = input.getInteger("Y");
	    spielzug.wiedereinsetzeRitter(x1, y1, getSpielerNummer(), x2, y2);
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1, x2, y2);
	  }

	  /**
	   * Unterschiebt einen Baustein.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void unterschiebeBaustein(String aktionsTyp)
	      throws WrongDataException, AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(2);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    spielzug.unterschiebeBaustein(x1, y1, getSpielerNummer());
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1);
	  }

	  /**
	   * Zieht durch das Tor.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void zieheDurchTor(String aktionsTyp) throws WrongDataException,
	      AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(7);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    int x2 = input.getInteger("X");
	    int y2 = input.getInteger("Y");
	    spielzug.beliebigerTorlauf(x1, y1, getSpielerNummer(), x2, y2);
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1, x2, y2);
	  }

	  /**
	   * Zieht Diagonal.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void zieheDiagonal(String aktionsTyp) throws WrongDataException,
	      AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(1);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    int x2 = input.getInteger("X");
	    int y2 = input.getInteger("Y");
	    spielzug.laufeDiagonal(x1, y1, getSpielerNummer(), x2, y2);
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1, x2, y2);
	  }

	  /**
	   * Versetzt einen Baustein.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   * @throws ZugfehlerException
	   **/
	  private void versetzeBaustein(String aktionsTyp) throws WrongDataException,
	      AktionskarteException, ZugfehlerException {
	    int kartennummer = getKartennummerUndUeberpruefe(0);
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    int x2 = input.getInteger("X");
	    int y2 = input.getInteger("Y");
	    spielzug.versetzeBaustein(x1, y1, x2, y2);
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer, x1, y1, x2, y2);
	  }

	  /**
	   * Beschert zwei Aktionspunkte.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   **/
	  private void siebenAktionspunkte(String aktionsTyp)
	      throws WrongDataException, AktionskarteException {
	    int kartennummer = getKartennummerUndUeberpruefe(9);
	    // The base turn has 5 points, so this card brings an unused turn to 7.
	    aktionspunkte += 2;
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer);
	  }

	  /**
	   * Beschert +1 Aktionspunkte.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   **/
	  private void sechsAktionspunkte(String aktionsTyp)
	      throws WrongDataException, AktionskarteException {
	    int kartennummer = getKartennummerUndUeberpruefe(8);
	    // With the base of 5 points, this card brings an unused turn to 6.
	    aktionspunkte += 1;
	    useAktionskarte(kartennummer);
	    sendeAktionsBestaetigung(aktionsTyp, kartennummer);
	  }

	  /**
	   * Zieht eine Aktionskarte.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws AktionskarteException
	   **/
	  private void zieheKarte(String aktionsTyp) throws AktionskarteException {
	    int kNummer = spiel.spielfeld.getKarte();
	    // -1 from getKarte means no card is left to draw.
	    if (kNummer == -1) {
	      throw new AktionskarteException(Konstanten.FEHLER_KEINE_KARTE_VORHANDEN);
	    }

	    // neueKarten has two slots, -1 meaning empty, so at most two cards can be drawn per turn.
	    // A third draw is refused without costing a point.
	    if (neueKarten[0] == -1) {
	      neueKarten[0] = kNummer;
	    } else if (neueKarten[1] == -1) {
	      neueKarten[1] = kNummer;
	    } else {
	      Main.logger.error("Es duerfen nur 2 Karten pro Runde gezogen werden");
	      // The drawn card goes back on the deck, so a refused draw loses no card.
	      spiel.spielfeld.stapel.addElement(new Integer(kNummer));
	      throw new AktionskarteException(Konstanten.FEHLER_NUR_ZWEI_KARTEN);
	    }

	    aktionspunkte -= 1;
	    // Only this player is told the card number; the broadcast that follows carries only the
	    // action and the colour.
	    send("KARTE " + kNummer + "\n");

	    sendeAktionsBestaetigung(aktionsTyp);
	  }

	  /**
	   * Zieht einen Ritter.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws AktionspunkteException
	   * @throws ZugfehlerException
	   **/
	  private void zieheRitter(String aktionsTyp) throws WrongDataException,
	      AktionspunkteException, ZugfehlerException {
	    // The coordinates are read before the point check, so the whole message is taken off the
	    // input even when the move is refused.
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    int x2 = input.getInteger("X");
	    int y2 = input.getInteger("Y");
	    if (aktionspunkte <= 0) {
	      throw new AktionspunkteException();
	    }

	    spielzug.ritterZiehen(x1, y1, x2, y2, getSpielerNummer());
	    aktionspunkte -= 1;
	    sendeAktionsBestaetigung(aktionsTyp, x1, y1, x2, y2);
	  }

	  /**
	   * Setzt einen Baustein.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws WrongDataException
	   * @throws BausteineException
	   * @throws AktionspunkteException
	   * @throws ZugfehlerException
	   **/
	  private void setzeBaustein(String aktionsTyp) throws WrongDataException,
	      BausteineException, AktionspunkteException, ZugfehlerException {
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    // A brick needs both a brick from this turn's allowance and one action point. Both are
	    // checked before the board is touched.
	    if (bausteine <= 0) {
	      throw new BausteineException();
	    }

	    ensureAktionsPunkte (1);

	    spielzug.setzeBaustein(x1, y1);
	    bausteine -= 1;
	    aktionspunkte -= 1;
	    sendeAktionsBestaetigung(aktionsTyp, x1, y1);
	  }

	  /**
	   * Setzt einen Ritter.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws KeineRitterMehrException
	   * @throws WrongDataException
	   * @throws AktionspunkteException
	   * @throws ZugfehlerException
	   **/
	  private void setzeRitter(String aktionsTyp) throws KeineRitterMehrException,
	      WrongDataException, AktionspunkteException, ZugfehlerException {
	    // Each player has five knights in total. A knight costs two action points. X and Y are
	    // read first, so a refused placement leaves no lines behind.
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");
	    if (uebrigeRitter < 1) {
	      throw new KeineRitterMehrException();
	    }
	    ensureAktionsPunkte (2);
	    spielzug.ritterEinsetzen(x1, y1, getSpielerNummer());
	    aktionspunkte -= 2;
	    uebrigeRitter -= 1;
	    sendeAktionsBestaetigung(aktionsTyp, x1, y1);
	  }

	  /**
	   * Beschert einen Punkt.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws AktionspunkteException
	   **/
	  private void nehmePunkt(String aktionsTyp) throws AktionspunkteException {
	    ensureAktionsPunkte (1);
	    // incPunkte can raise the score by more than 1 when the next score is already taken by
	    // someone else.
	    incPunkte(1);
	    aktionspunkte -= 1;
	    sendeAktionsBestaetigung(aktionsTyp);
	  }

	  /**
	   * Fuehrt das erste setzen eines Ritters seitens des Spielers durch.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws ZugfehlerException
	   * @throws WrongDataException
	   **/
	  private void ritterErstesMalSetzen(String aktionsTyp)
	      throws ZugfehlerException, WrongDataException {
	    if (!darfRitterErstesmalSetzen) {
	      throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
	    }
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");

	    spielzug.erstenRitterEinsetzen(x1, y1, getSpielerNummer());
	    sendeAktionsBestaetigung(aktionsTyp, x1, y1);

	    // The confirmation is set only after the placement succeeded. A failed placement throws
	    // before this point, so the waiting game thread keeps waiting.
	    bestaetigungRitterGesetzt = true;
	    // The lock and the notify use one thread object, even if the game thread has already
	    // started the next timeout.
	    Thread t = timeout;
	    synchronized (t) {
	      t.notifyAll ();
	    };
	  }

	  /**
	   * Setzt den Koenig.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @throws ZugfehlerException
	   * @throws WrongDataException
	   **/
	  private void koenigSetzen(String aktionsTyp)
	      throws ZugfehlerException, WrongDataException {
	    if (!darfKoenigSetzen) {
	      throw new ZugfehlerException(Konstanten.FEHLER_ZUG_UNMOEGLICH);
	    }
	    int x1 = input.getInteger("X");
	    int y1 = input.getInteger("Y");

	    spielzug.versetzeKoenigAuf(x1, y1);
	    sendeAktionsBestaetigung(aktionsTyp, x1, y1);
	    // Same rule as for the first knight: confirm only after the king has actually been moved,
	    // then wake the waiting game thread.
	    bestaetigungKoenigGesetzt = true;
	    // The lock and the notify use one thread object, even if the game thread has already
	    // started the next timeout.
	    Thread t = timeout;
	    synchronized (t) {
	      t.notifyAll ();
	    };
	  }

	  /**
	   * liefert die gespielte Aktionkarte zurueck.
	   *
	   * @param karte
	   *            Aktionskarte
	   * @return Aktionskarte
	   * @throws WrongDataException
	   * @throws AktionskarteException
	   **/
	  private int getKartennummerUndUeberpruefe(int karte)
	      throws WrongDataException, AktionskarteException {
	    // The card number must match the expected type or the same type plus 10, 20 or 30; for
	    // type 3 that accepts 3, 13, 23 and 33. All three checks run before any coordinates are
	    // read and before anything on the board changes.
	    int kartennummer = input.getInteger("KARTE");
	    if ((karte != kartennummer) &&
	       (karte+10 != kartennummer) &&
	       (karte+20 != kartennummer) &&
	       (karte+30 != kartennummer)
	       ){
	      throw new AktionskarteException(Konstanten.FEHLER_KARTE_PASST_NICHT);
	    }

	    if (!hasAktionskarte(kartennummer)) {
	      throw new AktionskarteException(Konstanten.FEHLER_HAT_AKTIONSKARTE_NICHT);
	    }

	    // Checked last, so a wrong or missing card is reported first even after a card was already
	    // played this turn.
	    if (aktionsKarteGespielt) {
	      throw new AktionskarteException(Konstanten.FEHLER_KARTE_SCHON_GESPIELT);
	    }
	    return kartennummer;
	  }

	  /**
	   * Sendet eine Bestaetigung der Aktion an den Client.
	   *
	   * @param aktionsTyp Aktionstyp
	   **/
	  public void sendeAktionsBestaetigung(String aktionsTyp) {
	    spiel.sendAll("AKTION " + aktionsTyp + "\n" + "FARBE "
	      + getSpielerNummer());
	  }

	  /**
	   * Sendet eine Bestaetigung Aktion an den Client.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @param kartennummer Kartennummer
	   **/
	  public void sendeAktionsBestaetigung(String aktionsTyp, int kartennummer) {
	    spiel.sendAll("AKTION " + aktionsTyp + "\n" + "KARTE " + kartennummer
	      + "\n" + "FARBE " + getSpielerNummer());
	  }

	  /**
	   * Sendet eine Bestaetigung Aktion an den Client.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @param x1 X-Koordinate
	   * @param y1 Y-Koordinate
	   **/
	  public void sendeAktionsBestaetigung(String aktionsTyp, int x1, int y1) {
	    spiel.sendAll("AKTION " + aktionsTyp + "\n" + "FARBE "
	      + getSpielerNummer() + "\n" + "X " + x1 + "\n" + "Y " + y1);
	  }

	  /**
	   * Sendet eine Bestaetigung Aktion an den Client.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @param x1 X-Koordinate 1
	   * @param y1 Y-Koordinate 1
	   * @param x2 X-Koordinate 2
	   * @param y2 Y-Koordinate 2
	   **/
	  public void sendeAktionsBestaetigung(String aktionsTyp, int x1, int y1,
	      int x2, int y2) {
	    spiel.sendAll("AKTION " + aktionsTyp + "\n" + "FARBE "
	      + getSpielerNummer() + "\n" + "X " + x1 + "\n" + "Y " + y1 + "\n"
	      + "X " + x2 + "\n" + "Y " + y2);
	  }

	  /**
	   * Sendet eine Bestaetigung Aktion an den Client.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @param kartennummer Kartennummer
	   * @param x1 X-Koordinate
	   * @param y1 Y-Koordinate
	   **/
	  public void sendeAktionsBestaetigung(
	    String aktionsTyp, int kartennummer, int x1, int y1) {
	    spiel.sendAll("AKTION " + aktionsTyp + "\n" + "KARTE " + kartennummer
	      + "\n" + "FARBE " + getSpielerNummer() + "\n" + "X " + x1 + "\n" + "Y " + y1);
	  }

	  /**
	   * Sendet eine Bestaetigung Aktion an den Client.
	   *
	   * @param aktionsTyp Aktionstyp
	   * @param kartennummer Kartennummer
	   * @param x1 X-Koordinate 1
	   * @param y1 Y-Koordinate 1
	   * @param x2 X-Koordinate 2
	   * @param y2 Y-Koordinate 2
	   **/
	  public void sendeAktionsBestaetigung(String aktionsTyp, int kartennummer,
	      int x1, int y1, int x2, int y2) {
	    spiel.sendAll("AKTION " + aktionsTyp + "\n" + "KARTE "
	      + kartennummer + "\n" + "FARBE " + getSpielerNummer() + "\n" + "X "
	      + x1 + "\n" + "Y " + y1 + "\n" + "X " + x2 + "\n" + "Y " + y2);
	  }

	  private void ensureAktionsPunkte (int anzPunkte) throws AktionspunkteException {
	      if (aktionspunkte < anzPunkte) {
	        throw new AktionspunkteException();
	      }

	  }
	public void run() {
		try {
			// The || binds weaker than the &&, so the loop also keeps reading messages while
			// spiel.schlaeft() is true, even after the game has ended or the player has left.
			while (!ichWillRausAusDemSpiel && !spielEnde && (socket.getInputStream() != null)|| spiel.schlaeft()) {
				bearbeiteNachrichten();
			}
		} catch (IOException e) {
			logger.debug("Der Socket ist jetzt ganz weg.");
		}
		if (!spielEnde) {logger.warn("Wir haben vor Spielende einen Spieler verloren :(");}
		// Once the reader thread has ended, the placement and turn methods skip waiting for this
		// player and go straight to the automatic handling.
		lost=true;
		logger.debug("Beende mich.");
	}
	
	/**
	* Liefert die Anzahl der Bausteine des Spielers.
	*
	* @return Bausteinanzahl
	**/
	public int getBausteine(){
		return bausteine;
	}
	
	private String baueNachricht(String nachricht) {
		return "NACHRICHT " + getSpielerNummer() + " " + nachricht;
	}

}
