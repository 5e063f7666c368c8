package de.ixmeto.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the programs as the README does (java -cp "target/classes:target/lib/*" ...), each in a
 * working directory of its own, and talks to them over sockets.
 */
public class ServerProzess {

    static final String KLASSENPFAD = new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new File("target/lib").getAbsolutePath() + File.separator + "*";

    /** Starts a class in dir; its output goes to dir/<class>.log. jvm options come before -cp. */
    public static Process starte(File dir, String[] jvm, String klasse, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add("java");
        cmd.addAll(Arrays.asList(jvm));
        cmd.add("-cp");
        cmd.add(KLASSENPFAD);
        cmd.add(klasse);
        cmd.addAll(Arrays.asList(args));
        dir.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.redirectOutput(new File(dir, klasse.substring(klasse.lastIndexOf('.') + 1) + ".log"));
        return pb.start();
    }

    /** Starts the server on a free port (control port one above) and waits until it accepts. */
    public static Process starteServer(File dir, int port, String... args) throws Exception {
        String[] alle = new String[args.length + 1];
        alle[0] = "port=" + port;
        System.arraycopy(args, 0, alle, 1, args.length);
        Process p = starte(dir, new String[0], "de.ixmeto.server.Main", alle);
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", port + 1).close();
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start: " + lies(new File(dir, "Main.log")));
    }

    /** A port p with p and p+1 free. */
    public static int freierPort() throws IOException {
        while (true) {
            ServerSocket a = new ServerSocket(0);
            int p = a.getLocalPort();
            try {
                new ServerSocket(p + 1).close();
                return p;
            } catch (IOException e) {
                // try another
            } finally {
                a.close();
            }
        }
    }

    public static String lies(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** A client connection that sends lines and reads them with a timeout. */
    public static class Verbindung {
        final Socket socket;
        final BufferedReader ein;
        final PrintWriter aus;

        public Verbindung(int port, String... zeilen) throws IOException {
            socket = new Socket("localhost", port);
            socket.setSoTimeout(20000);
            ein = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            aus = new PrintWriter(socket.getOutputStream(), true);
            sende(zeilen);
        }

        public void sende(String... zeilen) {
            for (String z : zeilen)
                aus.println(z);
        }

        /** The next line, or null at the end of the stream. */
        public String zeile() throws IOException {
            return ein.readLine();
        }

        /** All lines up to and with the first that starts with ende; fails at the end of the stream. */
        public String bis(String ende) throws IOException {
            StringBuilder sb = new StringBuilder();
            String z;
            while ((z = ein.readLine()) != null) {
                sb.append(z).append('\n');
                if (z.startsWith(ende))
                    return sb.toString();
            }
            throw new IOException("no \"" + ende + "\" in:\n" + sb);
        }

        public void schliesse() throws IOException {
            socket.close();
        }
    }

    /** Sends the lines on a new connection and returns the first answer line. */
    public static String frage(int port, String... zeilen) throws IOException {
        Verbindung v = new Verbindung(port, zeilen);
        try {
            return v.zeile();
        } finally {
            v.schliesse();
        }
    }
}
