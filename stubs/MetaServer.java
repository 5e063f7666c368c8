// Stand-in for the metaserver that "Main meta" reports to (the real one cannot be had here).
// It listens on a port of this machine (default 14194) and prints every line it receives.
// Run it with: java stubs/MetaServer.java [port]

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class MetaServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14194;
        ServerSocket server = new ServerSocket(port);
        System.out.println("MetaServer listening on port " + port);
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = in.readLine()) != null) {
                            System.out.println(line);
                        }
                        socket.close();
                    } catch (Exception e) {
                        System.out.println("connection lost: " + e);
                    }
                }
            }.start();
        }
    }
}
