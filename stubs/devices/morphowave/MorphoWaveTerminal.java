// Stand-in for a Morpho Wave Compact fingerprint terminal on the network (a device that cannot be
// had here). It listens on 127.0.0.1 only and answers the framed JSON enrolment request that
// MorphoNetworkAPI sends (4-byte big-endian length + UTF-8 JSON) with the template that the run or
// test set, as if a finger had been presented.
package devices.morphowave;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MorphoWaveTerminal {
    public static final int DEFAULT_PORT = 11010;
    private static final Pattern USER_ID = Pattern.compile("\"UserID\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern COMMAND = Pattern.compile("\"Command\"\\s*:\\s*\"([^\"]*)\"");

    private ServerSocket mServer;
    private Thread mThread;
    private volatile byte[] mTemplate;
    private volatile int mTemplateType;
    private final List<String> mEnrolments = Collections.synchronizedList(new ArrayList<>());

    /** The template the next enrolments return: raw bytes and the FingerTemplateType value. */
    public void setTemplate(byte[] template, int templateType) {
        mTemplate = template;
        mTemplateType = templateType;
    }

    /** User ids of the enrolments answered so far ("" when the request named none). */
    public List<String> getEnrolments() {
        return new ArrayList<>(mEnrolments);
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        mThread = new Thread(this::serve, "MorphoWaveTerminal");
        mThread.setDaemon(true);
        mThread.start();
        return mServer.getLocalPort();
    }

    public void stop() throws IOException {
        if (mServer != null)
            mServer.close();
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                String reply = answer(new String(request, StandardCharsets.UTF_8));
                byte[] payload = reply.getBytes(StandardCharsets.UTF_8);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException ignored) {
                // closed by stop(), or a client that went away
            }
        }
    }

    private String answer(String request) {
        Matcher command = COMMAND.matcher(request);
        if (!command.find() || !"EnrollFingerBiometric".equals(command.group(1)))
            return "{\"Status\":2,\"Message\":\"Unknown command\"}";
        byte[] template = mTemplate;
        if (template == null)
            return "{\"Status\":1,\"Message\":\"No finger presented\"}";

        Matcher user = USER_ID.matcher(request);
        String userId = user.find() ? user.group(1) : "";
        mEnrolments.add(userId);
        String id = (userId.isEmpty() ? "user" + mEnrolments.size() : userId) + "_1";
        return "{\"Status\":0,\"Templates\":[{\"ID\":\"" + id + "\",\"TemplateType\":" + mTemplateType
                + ",\"Data\":\"" + Base64.getEncoder().encodeToString(template) + "\"}]}";
    }

    /** Runs the terminal on 127.0.0.1:11010 (or the port given) with the template given as text. */
    public static void main(String[] args) throws Exception {
        MorphoWaveTerminal terminal = new MorphoWaveTerminal();
        terminal.setTemplate((args.length > 1 ? args[1] : "demo-template").getBytes(StandardCharsets.UTF_8), 0);
        int port = terminal.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Morpho Wave terminal stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
