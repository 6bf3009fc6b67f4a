/*
 * Runs the game headlessly against a local socket server and drives it through its own menus and
 * forms. start launches stubs/GameServer.java as a child process on a free port and feeds each
 * line it prints into the requests queue. It then boots the MIDlet from a temporary JAD that
 * points at that port. Tests act on the display's event thread through onUi, pressing keys and
 * firing commands by label. They check the current screen, the player's data or the next request
 * line the server logged. The static display, canvas, screens and queue are shared by every test,
 * and toMenu puts each test back on menu screen 0 first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game in MicroEmulator's Headless mode against the stand-in server (stubs/), played as a player does.
public class GameTest {

    /**
     * Status text that purchase requests are expected to produce; the server answers ids 33045 and
     * 33046 with id 33000 and its "refuse" records, so this must match that data exactly.
     */
    static final String REFUSED = "Máy chủ thử không thu tiền: giao dịch bị từ chối.";
    static Process server;
    /**
     * Filled by the reader thread in start. request() takes one line per expected request, so an
     * unread line would shift every later assertion.
     */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    static Display display;
    static GameCanvas canvas;
    static GameInputScreens screens;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port, which is read and then released for
        // the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server as a single-file source program with this JDK, so the working directory
        // must be the project root for it and its data file to resolve; stderr is merged so errors
        // reach the queue too.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server has loaded its data and bound the port, so the MIDlet
        // never connects too early.
        assertEquals("listening on localhost:" + port, out.readLine());
        new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    requests.add(line);
                }
            } catch (IOException e) {
                // the stand-in stopped
            }
        }).start();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        // MIDlet-1 gives the name, no icon and the class; Server-Address hands the chosen port to
        // the MIDlet.
        Files.write(jad.toPath(), ("MIDlet-1: Game,,GameMidlet\nServer-Address: socket://localhost:" + port + "\n").getBytes());
        // The system class loader makes the game's classes the same ones this test sees, which the
        // casts to GameCanvas below rely on.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad.getPath(), "GameMidlet"});
        // until polls up to 100 times, 100 ms apart, so startup has about ten seconds.
        until(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        canvas = (GameCanvas) display.getCurrent();
        screens = canvas.inputScreens;
        // The server sends bag, tasks, plans and pet in that order on connect, so waiting for the
        // pet also waits for the data the link and top-up tests use.
        until(() -> canvas.connection.playerInfo.pet != null);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Before
    public void toMenu() throws Exception {
        // Every test starts from the canvas with listMode -1 and screen 0, which menu(row) needs
        // because it counts rows down from there.
        onUi(() -> {
            display.setCurrent(canvas);
            canvas.listMode = -1;
            canvas.openScreen(0);
        });
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once more after the loop so a timeout fails with an assertion
        // rather than passing silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // as the emulator's event thread does, then waits for the display to take what it was given
    static void onUi(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind anything the action itself queued, so the latch opens
        // only after the display has handled a screen change; after five seconds the test goes on
        // regardless.
        display.callSerially(() -> {
            action.run();
            display.callSerially(done::countDown);
        });
        done.await(5, TimeUnit.SECONDS);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            onUi(() -> canvas.keyPressed(code));
        }
    }

    // down to the menu's row, then fire
    static void menu(int row) throws InterruptedException {
        for (int i = 0; i < row; i++) {
            keys(-2);
        }
        keys(-5);
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static void fire(String label) throws InterruptedException {
        // A new Command is built each time, so the screens must tell commands apart by label; the
        // displayable passed is whatever is showing now.
        onUi(() -> screens.commandAction(new Command(label, Command.OK, 0), current()));
    }

    // the chat's commands wait out the one-second rule between two sends
    static void send() throws InterruptedException {
        // 1100 ms keeps two sends more than one second apart.
        Thread.sleep(1100);
        fire("Gửi");
    }

    static void send(String text) throws InterruptedException {
        enter(0, text);
        send();
    }

    static TextField field(int item) {
        // Requires the current screen to be a Form; any other screen throws ClassCastException.
        return (TextField) ((Form) current()).get(item);
    }

    static String chatText() {
        return field(0).getString();
    }

    static void enter(int item, String text) {
        field(item).setString(text);
    }

    static String alert(Form back) throws InterruptedException {
        // After reading the alert the given form is shown again, so the test can keep typing into
        // the same fields.
        String text = ((Alert) current()).getString();
        onUi(() -> display.setCurrent(back));
        return text;
    }

    static String request() throws InterruptedException {
        // Returns null after ten seconds without a line, which then fails the caller's
        // assertEquals.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    static void search(String account, String nickname) throws InterruptedException {
        menu(4);
        find(account, nickname);
    }

    static void find(String account, String nickname) throws InterruptedException {
        enter(0, account);
        enter(1, nickname);
        fire("Tìm kiếm");
        // The server logs the id, then the values joined by " | ", one request per line.
        assertEquals("33032 " + account + " | " + nickname, request());
        until(() -> canvas.connection.foundPlayer != null);
    }

    @Test
    public void nicknameIsSetAndABannedOneRefused() throws Exception {
        menu(0);
        Form form = (Form) current();
        enter(0, "GM Tí");
        fire("OK");
        assertEquals("Nickname có chứa khoảng trắng hoặc ký tự k hợp lý, trở lại trò chơi và sửa đổi lại.", alert(form));
        enter(0, "Tí Tèo");
        fire("OK");
        assertEquals("Tí Tèo", canvas.playerData.nickname);
        assertSame(canvas, current());
    }

    @Test
    public void accountIsSet() throws Exception {
        menu(1);
        enter(0, "carol");
        fire("OK");
        assertEquals("carol", canvas.playerData.account);
    }

    @Test
    public void activationCodeIsSet() throws Exception {
        menu(3);
        enter(0, "KH-2026-XYZ");
        fire("OK");
        assertEquals("KH-2026-XYZ", canvas.playerData.account);
    }

    @Test
    public void passwordIsSetAndAShortOneRefused() throws Exception {
        menu(2);
        Form form = (Form) current();
        enter(0, "12345");
        fire("OK");
        // Five digits are refused and leave the password empty; six are accepted.
        assertEquals("Mật khẩu chỉ có thể được một số hoặc ký tự tiếng Anh dài, 16/06!", alert(form));
        assertEquals("", PlayerData.password);
        enter(0, "123456");
        fire("OK");
        assertEquals("123456", PlayerData.password);
    }

    @Test
    public void friendSearchFindsByNicknameAndRefusesEmptyFields() throws Exception {
        menu(4);
        Form form = (Form) current();
        enter(0, "");
        enter(1, "");
        fire("Tìm kiếm");
        assertEquals("Tìm kiếm nội dung không thể để trống.", alert(form));
        // No player has the account "nobody", so the server falls back to the nickname and finds
        // 1001 Mèo on results screen 109.
        find("nobody", "Mèo");
        assertEquals(109, canvas.screenId);
        assertEquals("1001 Mèo", canvas.connection.foundPlayer[0] + " " + canvas.connection.foundPlayer[1]);
        keys(-7);
        assertEquals(0, canvas.screenId);
        // "ghost" matches neither field, so the server returns zero values and foundPlayer is
        // empty.
        search("nobody", "ghost");
        assertEquals(0, canvas.connection.foundPlayer.length);
    }

    @Test
    public void whisperAndMailReachTheFoundPlayer() throws Exception {
        // The empty nickname still finds player 1002 Cún through the account "bob"; fire on the
        // results opens the whisper form, and one row down opens mail.
        search("bob", "");
        keys(-5);
        assertEquals("Nói thầm:Cún", current().getTitle());
        send("chào Cún");
        assertEquals("33345 7 | chào Cún | 1002 | Cún", request());
        search("bob", "");
        keys(-2, -5);
        send("thư cho Cún");
        assertEquals("33342 1002 | Cún | thư cho Cún", request());
        assertSame(canvas, current());
    }

    @Test
    public void chatGoesToTheChosenChannelWithAnEmoji() throws Exception {
        menu(5);
        Form form = (Form) current();
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        enter(0, "xin chào");
        onUi(() -> screens.commandAction(new Command("选择表情", Command.OK, 2), (Item) form.get(2 + 3)));
        send();
        assertEquals("33345 8 | xin chào:3", request());
    }

    @Test
    public void chatRefusesTooFastTheSameTextTwiceAndEmpty() throws Exception {
        menu(5);
        send("lần một");
        assertEquals("33345 5 | lần một", request());
        menu(5);
        Form form = (Form) current();
        enter(0, "lần hai");
        // Sent at once after the first message, so the one-second rule refuses it and no request
        // is made.
        fire("Gửi");
        assertEquals("Bạn chat quá nhanh! Hãy gửi trò chuyện lại sau.", alert(form));
        // After the wait the repeated text is refused as a duplicate, and empty text is refused
        // too; only the first message reaches the server.
        send("lần một");
        assertEquals("K gửi cùng một nội dung nhiều lần.", alert(form));
        send("");
        assertEquals("Chat k thể để trống.", alert(form));
    }

    @Test
    public void topUpIsRefusedAndAnUnchosenAmountToo() throws Exception {
        menu(6);
        // Fire opens the first plan's form; the amount choice at index 3 is left unset, so the
        // first confirm only raises the alert.
        keys(-5);
        Form form = (Form) current();
        assertEquals("Thẻ Viettel", form.getTitle());
        enter(1, "123");
        enter(2, "456");
        fire("Xác định nạp tiền");
        assertEquals("Tất cả các tuỳ chọn phải được lấp đầy", alert(form));
        ((ChoiceGroup) form.get(3)).setSelectedIndex(2, true);
        fire("Xác định nạp tiền");
        fire("Xác nhận");
        assertEquals("33045 Thẻ Viettel | 123 | 456 | 20000", request());
        until(() -> REFUSED.equals(canvas.connection.statusText));
    }

    @Test
    public void feedingRefusesMoreThanTheSatietyOrTheFoodLeft() throws Exception {
        menu(7);
        Form form = (Form) current();
        assertEquals("NuôiCún con", form.getTitle());
        // 11 exceeds the satiety limit and 6 exceeds the food left, and neither makes a request; 3
        // passes both checks.
        enter(0, "11");
        fire("Nuôi");
        assertEquals("饱食度最大为100,你最多可以喂养10thức ăn tăng trưởng.", alert(form));
        enter(0, "6");
        fire("Nuôi");
        assertEquals("超出背包中的饲料数", alert(form));
        enter(0, "3");
        fire("Nuôi");
        assertEquals("34096 501 | 3 | 1 | 88", request());
    }

    @Test
    public void feedbackIsAcknowledged() throws Exception {
        menu(9);
        enter(1, "Không vào được bản đồ");
        fire("Gửi lên");
        assertEquals("33112 Không vào được bản đồ", request());
        until(() -> "Đã nhận ý kiến của bạn, cảm ơn!".equals(canvas.connection.statusText));
    }

    @Test
    public void buyingYuanbaoIsRefusedAndAnEmptyCountToo() throws Exception {
        menu(8);
        Form form = (Form) current();
        // An empty count is refused before any request is made.
        fire("Xác định mua");
        assertEquals("请输入购买元宝数量", alert(form));
        enter(0, "50");
        fire("Xác định mua");
        assertEquals("33046 50", request());
        until(() -> REFUSED.equals(canvas.connection.statusText));
    }

    @Test
    public void formatPriceWritesCentsAsYuan() throws Exception {
        // Cents become yuan with two decimals, dropping trailing zeros: 1230 gives "12.3" and 1200
        // gives "12".
        assertEquals("0.05", GameInputScreens.formatPrice(5));
        assertEquals("0.5", GameInputScreens.formatPrice(50));
        assertEquals("12.34", GameInputScreens.formatPrice(1234));
        assertEquals("12.3", GameInputScreens.formatPrice(1230));
        assertEquals("12", GameInputScreens.formatPrice(1200));
    }

    @Test
    public void emojiArePickedInTheGridByDigitAndByArrowsAndFire() throws Exception {
        menu(5);
        fire("Vào biểu thức");
        assertEquals(4, canvas.listMode);
        // A digit key picks its emoji in the grid straight away; after reopening, two -4 presses
        // and one -2 reach the * cell, and fire appends ":*".
        keys('7');
        assertEquals(":7", chatText());
        fire("Vào biểu thức");
        keys(-4, -4, -2, -5);
        assertEquals(":7:*", chatText());
    }

    @Test
    public void anItemLinkReachesTheServerWrapped() throws Exception {
        menu(5);
        fire("Chèn Mã");
        // The link command asks the server for the bag again (34032 0) and shows list screen 52;
        // the second row is Áo, inserted with the /-1 marker.
        assertEquals("34032 0", request());
        assertEquals(52, canvas.screenId);
        keys(-2, -5);
        assertEquals("Áo/-1", chatText());
        send();
        // On send the marker gives way to the item's link values; the whole message, prefix
        // included, is wrapped in /# ... /#.
        assertEquals("33345 5 | /#Áo^03^1106^20^32/#", request());
        // text before the marker makes the wrapped link longer than the field's 28 characters
        menu(5);
        enter(0, "Xem bảo vật của tôi: ");
        fire("Chèn Mã");
        assertEquals("34032 0", request());
        keys(-2, -5);
        send();
        // The wrapped message is sent whole even though it is longer than 28 characters.
        assertEquals("33345 5 | /#Xem bảo vật của tôi: Áo^03^1106^20^32/#", request());
    }

    @Test
    public void aTaskLinkReachesTheServerWrapped() throws Exception {
        menu(5);
        fire("Chèn nhiệm vụ");
        keys(-5);
        // Task links use the /-2 marker and are wrapped in /& ... /& with their own values.
        assertEquals("Sói/-2", chatText());
        send();
        assertEquals("33345 5 | /&Sói^07^1[Công tác]Sói^24/&", request());
        menu(5);
        enter(0, "Giúp: ");
        fire("Chèn nhiệm vụ");
        keys(-5);
        send();
        assertEquals("33345 5 | /&Giúp: Sói^07^1[Công tác]Sói^24/&", request());
    }

    @Test
    public void linksNeedABagOrTasksAndOnlyOneGoesInAMessage() throws Exception {
        menu(5);
        Form form = (Form) current();
        fire("Chèn nhiệm vụ");
        keys(-5);
        // A task link is already in the text, so a second link of either kind is refused.
        fire("Chèn Mã");
        assertEquals("Bạn chỉ có thể chọn một mục!", alert(form));
        PlayerInfo info = canvas.connection.playerInfo;
        // Clones are taken first because removeAllElements empties the vectors the canvas shares.
        Vector<?> bag = (Vector<?>) info.bagItems.clone();
        Vector<?> tasks = (Vector<?>) info.questItems.clone();
        info.bagItems.removeAllElements();
        info.questItems.removeAllElements();
        try {
            fire("Chèn Mã");
            assertEquals("K có mục nào trong ba lô này!", alert(form));
            fire("Chèn nhiệm vụ");
            assertEquals("Bạn k có nhiệm vụ nào!", alert(form));
        } finally {
            // The finally returns to the chat form and restores the bag and tasks so later tests
            // still find them.
            fire("Chat");
            info.bagItems.addAll(bag);
            info.questItems.addAll(tasks);
        }
    }
}
