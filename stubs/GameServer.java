// Stand-in for the game's server, which is not rebuilt here: a plain socket server on localhost for the
// MIDlet's ServerConnection (int id, short count, then count UTF strings, both ways). Its data is the text file
// stubs/gamedata.txt; it prints each request it gets, its id and values, on one line, and never takes money.
// Run from the project's root: java stubs/GameServer.java [port]   (the port of the jar's Server-Address, 7070)
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final Map<String, List<String[]>> DATA = new HashMap<>();
    static final PrintStream LOG = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/gamedata.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] fields = line.split(";");
                DATA.computeIfAbsent(fields[0], kind -> new ArrayList<>()).add(Arrays.copyOfRange(fields, 1, fields.length));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        LOG.println("listening on localhost:" + port);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            send(out, 34032, all("bag"));
            send(out, 34033, all("task"));
            send(out, 33044, plans());
            send(out, 34095, all("pet"));
            while (true) {
                int id = in.readInt();
                String[] values = new String[in.readShort()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readUTF();
                }
                LOG.println(id + " " + String.join(" | ", values));
                if (id == 33032) {
                    send(out, 33032, search(values[0], values[1]));
                } else if (id == 34032) {
                    send(out, 34032, all("bag"));
                } else if (id == 33045 || id == 33046) {
                    send(out, 33000, all("refuse"));
                } else if (id == 33112) {
                    send(out, 33000, all("ack"));
                }
            }
        } catch (EOFException e) {
            LOG.println("client left");
        } catch (IOException e) {
            LOG.println("connection lost: " + e);
        }
    }

    // the fields of every record of a kind, one after another
    static List<String> all(String kind) {
        List<String> values = new ArrayList<>();
        for (String[] record : DATA.get(kind)) {
            values.addAll(Arrays.asList(record));
        }
        return values;
    }

    // each plan as name, description, how many fields its form has, the fields
    static List<String> plans() {
        List<String> values = new ArrayList<>();
        for (String[] plan : DATA.get("plan")) {
            values.add(plan[0]);
            values.add(plan[1]);
            values.add(String.valueOf(plan.length - 2));
            values.addAll(Arrays.asList(plan).subList(2, plan.length));
        }
        return values;
    }

    // the player whose account is the one asked for, else the one with the nickname: {id, nickname}, or none
    static List<String> search(String account, String nickname) {
        for (int field = 1; field <= 2; field++) {
            for (String[] player : DATA.get("player")) {
                if (player[field].equals(field == 1 ? account : nickname)) {
                    return List.of(player[0], player[2]);
                }
            }
        }
        return List.of();
    }

    static void send(DataOutputStream out, int id, List<String> values) throws IOException {
        out.writeInt(id);
        out.writeShort(values.size());
        for (String value : values) {
            out.writeUTF(value);
        }
        out.flush();
    }
}
