package de.ixmeto.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Dekodiert eine eingegangene Nachricht.
 */
public class Parser {

	/**
	 * Der Logger.
	 */
	public static Logger logger = Logger.getLogger(Parser.class);

	/**
	 * Der Puffernde Reader, der sich "merken" kann, wo er war
	 */
	BufferedReader pbr;

	/**
	 * Socket der Verbindung; wird geschlossen, wenn nicht mehr gelesen werden
	 * kann.
	 */
	private Socket socket;

	/**
	 * If the input stream cannot be opened, pbr stays null.
	 */
	public Parser(Socket socket) {
		this.socket = socket;
		try {
			pbr = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "UTF-8"));
		} catch (IOException e) {//im Prinzip passiert da keine
		}
	}

	/**
	 * Holt sich von der Gegenseite eine Nachricht.
	 * 
	 * @return Text der Nachricht
	 */
	public String getMessage() {

		try {
			/**
			 * Wir muessen immer erst mal ein MARK im Strom setzen, da nichts
			 * sicher ist...wir koennten ja das falsche gelesen haben
			 */
			pbr.mark(16384);
			/**
			 * Lies ein mal blind in die Gegend. Wenn's passt ist's gut,
			 * anderenfalls kriegen wir einen der Fehlermeldungen um die Ohren
			 * die wir noch nicht kennen...
			 */
			String m = pbr.readLine();
			/**
			 * Mache den Puffer wieder rueckgaengig!
			 */
			pbr.reset();
			if (m == null)
				return null;
			if (m.indexOf(' ') == -1)
				return m;
			return (m.substring(0, m.indexOf(' ')));
		} catch (IOException e) {
			// nun ist der Spieler verschwunden
			logger
					.debug("Der Reader sagt nichts mehr. Mache den Socket platt.");
			try {
				socket.close();
			} catch (IOException ex) {
				logger
						.debug("Der Socket ist unsterblich. Weiss nicht mehr weiter!");
			}

			return null;
		}
	}

	/**
	 * Holt sich, als String kodiert, eine Ganzzahl aus der Nachricht.
	 * 
	 * In einem Puffer wird geschaut, ob ein String die Form (NAME1) (zahl)
	 * besitzt.
	 * 
	 * @param s
	 *            Begruendender Teil der Nachricht
	 * @return Ganzzahl
	 * @throws WrongDataException
	 *             erwartete Information folgt nicht
	 */
	public int getInteger(String s) throws WrongDataException {
		try {
			pbr.mark(16384);
			String m = pbr.readLine();
			if (m == null || m.startsWith(s) == false) {
				pbr.reset();
				throw new WrongDataException("Expected " + s
						+ " but found " + m);
			}
			if (m.indexOf(' ') < 0)
				throw new WrongDataException("no integer after "
						+ s); // keine Ganzzahl uebergeben
			return Integer.parseInt((m.substring(m.indexOf(' ')).trim()));
		} catch (NumberFormatException e) {
			// bad number format
			throw new WrongDataException("bad integer after "
					+ s); // keine ganzzahl uebergeben
		} catch (IOException e) {
			throw new WrongDataException("read error after " + s);
		}
	}

	/**
	 * Mit getString(s) kann nach einem String in der Eingangsmeldung gesucht
	 * werden.
	 * 
	 * Dieser wird dann dem Aufrufer uebergeben.
	 * 
	 * @param s
	 *            suchbarer String
	 * @return  ergaenztes Suchwort
	 * @throws WrongDataException
	 *             Wenn nichts gefunden wurde wird hier eine Exception geworfen
	 */
	public String getString(String s) throws WrongDataException {
		try {
			String m;
			pbr.mark(16384);
			m = pbr.readLine();
			if (m == null || m.startsWith(s) == false) {
				pbr.reset();
				throw new WrongDataException("Expected " + s
						+ " but found " + m);
			}
			if (m.indexOf(' ') < 0)
				return "";
			return (m.substring(m.indexOf(' ') + 1));
		} catch (IOException e) {
			throw new WrongDataException("read error after " + s);
		}
	}

	/**
	 * Bearbeite diese Nachricht nicht weiter (bring die Datenfeld wieder in
	 * Ordnung)
	 * 
	 * Verhindert, dass falsche Nachrichten, insbesondere auch Nachrichtenparts,
	 * beim naechsten Lesen zu falschen Resultaten fuehren.
	 * 
	 * @param s Echo der Nachricht
	 * @throws WrongDataException Information falsch
	 */
	public void acceptMessage(String s) throws WrongDataException {
		String m;
		try {
			pbr.mark(16384);
			m = pbr.readLine();
			if (m == null || m.startsWith(s) == false) {
				pbr.reset();
				throw new WrongDataException("Expected " + s
						+ " but found " + m);
			}
		} catch (IOException e) {
			throw new WrongDataException("read error at " + s);
		}
	}
}
