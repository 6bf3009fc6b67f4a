/*
 * Keeps one stream open to the game server. The constructor starts run on a new thread, which
 * connects and then loops reading messages and handing each one to receive. receive stores the
 * data in PlayerInfo, PlayerData or foundPlayer, where GameCanvas reads it. send is called from
 * the UI side; it builds a message's values from playerData, the deposit form or params and writes
 * them on the same stream. statusText is shared with the canvas and is rewritten by both paths to
 * report connecting, waiting, failure or the server's last plain message.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// The client's side of the game protocol. A message, both ways: int id, short count, then count UTF strings.
public final class ServerConnection implements Runnable {

    public static int mode = 0;
    /**
     * Painted at the bottom of each list screen, and as the friend-search header until the answer
     * arrives.
     */
    public String statusText = "Đang kết nối máy chủ...";
    // the values the forms leave for the next request
    public Hashtable params = new Hashtable();
    public PlayerInfo playerInfo = new PlayerInfo();
    // the friend search's answer: null while waiting, empty when none was found, else {id, name}
    public String[] foundPlayer = null;
    private GameCanvas gameCanvas;
    /**
     * Null until run opens the stream, and null again after a read failure; send checks it before
     * writing.
     */
    private DataOutputStream out = null;

    public ServerConnection(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
        // The thread starts during construction, so the GameCanvas fields it uses must already be
        // set.
        new Thread(this).start();
    }

    // connects to the server the MIDlet's Server-Address names, then reads what it sends
    public void run() {
        try {
            StreamConnection connection = (StreamConnection) Connector.open(gameCanvas.midlet.getAppProperty("Server-Address"));
            DataInputStream in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            statusText = "Đã kết nối máy chủ";
            while (true) {
                // Repainting before each read shows the connected status first, and then the
                // result of each message handled.
                gameCanvas.repaint();
                int id = in.readInt();
                // A negative count makes the array allocation throw, which, like any read error,
                // ends the loop through the catch below.
                String[] values = new String[in.readShort()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readUTF();
                }
                receive(id, values);
            }
        } catch (Exception e) {
            // Any exception, end of stream included, ends the session; clearing out makes later
            // sends report the failure instead of writing.
            out = null;
            statusText = "Không kết nối được máy chủ";
            gameCanvas.repaint();
        }
    }

    private void receive(int id, String[] values) {
        // Any id not matched below puts its first value into the status line.
        if (id == 34032) {
            fill(playerInfo.bagItems, values, 5);
        } else if (id == 34033) {
            fill(playerInfo.questItems, values, 2);
        } else if (id == 33044) {
            readPlans(values);
        } else if (id == 34095) {
            playerInfo.pet = values;
        } else if (id == 33032) {
            // An empty answer means nobody was found; clearing the status lets the screen 109
            // header show that.
            foundPlayer = values;
            statusText = "";
        } else {
            statusText = values[0];
        }
    }

    // refills rows with the values, size of them a row
    private static void fill(Vector rows, String[] values, int size) {
        rows.removeAllElements();
        // Example: 7 values with a size of 5 give one row of the first five, and the last two are
        // dropped.
        for (int i = 0; i + size <= values.length; i += size) {
            String[] row = new String[size];
            System.arraycopy(values, i, row, 0, size);
            rows.addElement(row);
        }
    }

    // each plan: name, description, how many fields its form has, then the fields
    private void readPlans(String[] values) {
        Vector names = new Vector();
        Vector descs = new Vector();
        Vector details = new Vector();
        // Example: {A, a, 2, x, y, B, b, 0} gives plan A with fields {x, y}, then jumps to 5 and
        // gives plan B with no fields, then stops at 8.
        for (int i = 0; i < values.length; i += 3 + Integer.parseInt(values[i + 2])) {
            names.addElement(values[i]);
            descs.addElement(values[i + 1]);
            String[] fields = new String[Integer.parseInt(values[i + 2])];
            System.arraycopy(values, i + 3, fields, 0, fields.length);
            details.addElement(fields);
        }
        PlayerData data = gameCanvas.playerData;
        data.depositDetails = new String[details.size()][];
        details.copyInto(data.depositDetails);
        data.depositDescs = new String[descs.size()];
        descs.copyInto(data.depositDescs);
        String[] plans = new String[names.size()];
        names.copyInto(plans);
        // The names are replaced last, so the arrays indexed by the same plan already exist when
        // the list shows the new names.
        data.depositNames = plans;
    }

    // the params that each request carries
    private String[] keys(int id) {
        switch (id) {
            case 33345:
                // Message type 7 also carries the chat target's id and name.
                return "7".equals(params.get("msgType")) ? new String[]{"msgType", "message", "playerChatID", "playerChatName"} : new String[]{"msgType", "message"};
            case 33342:
                return new String[]{"indexNum", "selectName", "message"};
            case 34032:
                return new String[]{"bagType"};
            case 33112:
                return new String[]{"messageBody"};
            case 34096:
                return new String[]{"GoodsID", "GoodsNum", "dogType", "foodID"};
            default:
                // 33046, buying yuanbao
                return new String[]{"yuanNum"};
        }
    }

    public final void send(int id, boolean wait) {
        if (out == null) {
            statusText = "Không kết nối được máy chủ";
            gameCanvas.repaint();
            return;
        }
        Vector values = new Vector();
        PlayerData data = gameCanvas.playerData;
        if (id == 33032) {
            // Clears the previous result so that screen 109 shows the status header while the
            // answer is pending.
            foundPlayer = null;
            values.addElement(data.account);
            values.addElement(data.nickname);
        } else if (id == 33045) {
            // The chosen plan's name is sent first, then each value from the deposit form.
            values.addElement(data.depositNames[gameCanvas.depositPlan.index]);
            for (int i = 0; i < gameCanvas.inputScreens.depositValues.length; i++) {
                values.addElement(gameCanvas.inputScreens.depositValues[i]);
            }
        } else {
            String[] keys = keys(id);
            for (int i = 0; i < keys.length; i++) {
                // The order of the keys fixes the order of the values on the wire.
                values.addElement(params.get(keys[i]));
            }
        }
        // wait only changes the status text; the send itself never blocks for the reply.
        if (wait) {
            statusText = "Đang chờ máy chủ trả lời...";
        }
        try {
            // Uses the same framing that run reads.
            out.writeInt(id);
            out.writeShort(values.size());
            for (int i = 0; i < values.size(); i++) {
                out.writeUTF((String) values.elementAt(i));
            }
            out.flush();
        } catch (Exception e) {
            // A write failure leaves out set, so the next send tries again.
            statusText = "Không kết nối được máy chủ";
        }
        gameCanvas.repaint();
    }
}
