/*
 * Stand-in for the site's gate controller (a network device reached over TCP, port 7011), which
 * cannot be had here. It listens on 127.0.0.1 only, takes one command line a connection
 * (LANREQFROM|..~TOSITEID|<site>~CMD|*pulse<trigger>#~~ or
 * LOCALTRIG|<site>~ T_ID|..~TRIG|<trigger>~ ..~~), pulses the trigger when the site is its own and
 * the trigger is one of its outputs, and answers first an acknowledgement and then "pulsed" (or
 * an error). A controller set not to answer takes the command and stays silent; one set to hang up
 * takes it and closes the connection without a word.
 */
package gatecontroller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GateController {

    public static final int PORT = 7011;

    private static final Pattern LANREQ = Pattern.compile("^LANREQFROM\\|([^~]*)~TOSITEID\\|([^~]*)~(?:CMD\\|)?\\*(?:pulse)?([^#]*)#~~$");
    private static final Pattern LOCALTRIG = Pattern.compile("^LOCALTRIG\\|([^~]*)~ ?T_ID\\|([^~]*)~TRIG\\|([^~]*)~.*~~$");

    private final String siteID;
    private final Set<String> triggers;
    private final List<String> commands = new ArrayList<>();
    private final List<String> pulses = new ArrayList<>();
    private volatile boolean answering = true;
    private volatile boolean hangingUp;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public GateController(String siteID, String... triggers) {
        this.siteID = siteID;
        this.triggers = new HashSet<>(Arrays.asList(triggers));
    }

    /**
     * Starts listening on 127.0.0.1 at port (0 picks a free one); returns the port.
     */
    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptThread = new Thread(this::acceptLoop, "GateController");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignore) {
        }
        serverSocket = null;
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public void setHangingUp(boolean hangingUp) {
        this.hangingUp = hangingUp;
    }

    /** Command lines received, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** Triggers pulsed, in order. */
    public synchronized List<String> pulses() {
        return new ArrayList<>(pulses);
    }

    private void acceptLoop() {
        while (true) {
            ServerSocket server = serverSocket;
            if (server == null)
                return;
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (IOException ex) {
                if (serverSocket == null || serverSocket.isClosed())
                    return;
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null)
            return;
        line = line.trim();

        String site = null, trigger = null, request = "";
        Matcher lan = LANREQ.matcher(line);
        Matcher local = LOCALTRIG.matcher(line);
        if (lan.matches()) {
            request = lan.group(1);
            site = lan.group(2);
            trigger = lan.group(3);
        } else if (local.matches()) {
            site = local.group(1);
            request = local.group(2);
            trigger = local.group(3);
        }

        boolean pulse = site != null && site.equals(siteID) && triggers.contains(trigger);
        synchronized (this) {
            commands.add(line);
            if (pulse)
                pulses.add(trigger);
        }

        if (hangingUp)
            return;
        if (!answering) {
            // Holds the connection without a reply until the caller gives up.
            try {
                while (reader.read() != -1) { }
            } catch (IOException ignore) {
            }
            return;
        }

        OutputStream out = socket.getOutputStream();
        out.write(("ACK|" + request + "~").getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignore) {
        }
        String reply = pulse ? "TRIG|" + trigger + "~pulsed~~\r\n" : (site == null ? "ERR|bad command~~\r\n" : "ERR|unknown site or trigger~~\r\n");
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Runs a controller for the start command: args siteID trigger... */
    public static void main(String[] args) throws Exception {
        String site = args.length > 0 ? args[0] : "1234567";
        String[] trig = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{"1"};
        GateController controller = new GateController(site, trig);
        System.out.println("Gate controller for site " + site + " on 127.0.0.1:" + controller.start(PORT));
        Thread.currentThread().join();
    }
}
