/*
 * Draws the game's menu lists on a full-screen canvas and turns key presses into actions on the
 * input forms. rows() picks the list for the current listMode and screenId, paint draws it with
 * the cursor row in yellow, and keyPressed either moves the cursor or calls choose, which acts on
 * the chosen row. rows, keyPressed and choose all test the cases in the same order: listMode 6
 * first, then screens 52, 46 and 109, and otherwise the main menu. The ServerConnection thread
 * fills the data these lists read and sets statusText, which is drawn at the bottom of every list
 * screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public GameMidlet midlet;
    public GameInputScreens inputScreens;
    public PlayerData playerData = new PlayerData();
    public ServerConnection connection;
    public BagPanel bagPanel;
    public DepositPlan depositPlan = new DepositPlan();
    public boolean needRepaint = false;
    // the cursor in the list the canvas shows
    public int pageIndex = 0;
    public int subState = 0;
    public byte screenId = 0;
    public int stage = 0;
    public int pendingSlot = 0;
    public int pendingCount = 0;
    public int menuState = 0;
    /**
     * -1 means no overlay; 4 shows the emoji grid and 6 the quest list, and each of them takes
     * over painting or keys whatever screenId is.
     */
    public int listMode = -1;

    public GameCanvas(GameMidlet midlet) {
        // Assigned first because the connection thread started at the end of this constructor
        // reads midlet's app property.
        this.midlet = midlet;
        setFullScreenMode(true);
        // The font and line gap are set before any other object is built.
        UiMetrics.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        UiMetrics.lineGap = UiMetrics.font.getHeight();
        inputScreens = new GameInputScreens(this);
        bagPanel = new BagPanel(this);
        // Built last, because its constructor starts the reader thread at once, and that thread
        // calls back into this canvas.
        connection = new ServerConnection(this);
    }

    public final void openScreen(int id) {
        screenId = (byte) id;
        // Resetting the cursor keeps it inside the new screen's list, which may be shorter than
        // the old one.
        pageIndex = 0;
        repaint();
    }

    // the text in color over a one-pixel outline, y being its top
    public final void drawText(Graphics g, String text, int x, int y, int color, int outlineColor) {
        int anchor = Graphics.LEFT | Graphics.TOP;
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Takes field index of every row; for example, index 0 of the bag rows gives the item names.
     */
    private static String[] column(Vector rows, int index) {
        String[] names = new String[rows.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((String[]) rows.elementAt(i))[index];
        }
        return names;
    }

    // the rows of the list on screen
    private String[] rows() {
        // The quest list takes precedence over screenId, in the same order that choose and
        // keyPressed use.
        if (listMode == 6) {
            return column(connection.playerInfo.questItems, 1);
        }
        if (screenId == 52) {
            return column(bagPanel.items, 0);
        }
        if (screenId == 46) {
            return playerData.depositNames;
        }
        if (screenId == 109) {
            // There are two actions only when the search returned {id, name}; while waiting (null)
            // or when nothing was found (empty), the list is empty.
            return connection.foundPlayer != null && connection.foundPlayer.length == 2 ? new String[]{"Nói thầm", "Gửi thư"} : new String[0];
        }
        String[] pet = connection.playerInfo.pet;
        // The main menu has ten rows, and its indexes match choose's cases 0 to 8 plus the default
        // for row 9.
        return new String[]{new StringBuffer().append("Biệt danh: ").append(playerData.nickname).toString(),
                new StringBuffer().append("账号: ").append(playerData.account).toString(),
                "Mật khẩu", "Mã kích hoạt", "Tìm kiếm bạn bè", "Chat", "Nạp tiền",
                new StringBuffer().append("Nuôi ").append(pet == null ? "" : pet[4]).toString(),
                "Qxu để mua phôi", "Gửi ý kiến và câu hỏi"};
    }

    protected void paint(Graphics g) {
        // The width is refreshed on each paint.
        UiMetrics.screenWidth = getWidth();
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(UiMetrics.font);
        int lineHeight = UiMetrics.lineGap + 2;
        // Only the bag screen uses the panel's own top; every other screen starts at 8.
        int top = screenId == 52 ? bagPanel.top : 8;
        if (listMode == 4) {
            // The grid replaces the whole list and the status line.
            inputScreens.drawEmojiGrid(g, 8, top + 4);
            return;
        }
        if (screenId == 109) {
            String[] found = connection.foundPlayer;
            // Shows the status text while the answer is pending, the not-found message on an empty
            // answer, and otherwise the found name.
            String header = found == null ? connection.statusText : found.length == 0 ? "Không tìm thấy người chơi" : found[1];
            drawText(g, header, 8, top, 0xffffff, 0x000000);
            top += lineHeight + 4;
        }
        String[] rows = rows();
        if (rows.length > 0) {
            // Example: 3 rows with a line gap of 12 give a lineHeight of 14 and a box 3*14+4 = 46
            // pixels high.
            GameInputScreens.drawBorderRect(g, 6, top, getWidth() - 12, rows.length * lineHeight + 4);
        }
        for (int i = 0; i < rows.length; i++) {
            drawText(g, rows[i], 10, top + 2 + lineHeight * i, i == pageIndex ? 0xffff00 : 0xffffff, 0x000000);
        }
        drawText(g, connection.statusText, 4, getHeight() - lineHeight, 0xffff00, 0x000000);
    }

    protected void keyPressed(int keyCode) {
        // Game actions are looked up only for negative key codes; positive codes get action 0 and
        // reach the emoji grid raw.
        int action = keyCode < 0 ? getGameAction(keyCode) : 0;
        int count = rows().length;
        if (listMode == 4) {
            // Key codes -6, -7 and fire are translated to the grid's own codes, and every other
            // key is passed on unchanged.
            inputScreens.handleKeyPress(keyCode == -6 ? 16384 : keyCode == -7 ? 2048 : action == FIRE ? 1024 : keyCode);
        } else if (action == UP || action == DOWN) {
            // Example: with count 3 and pageIndex 2, DOWN gives min(2, 3) = 2; with count 0, min
            // gives -1 and max brings it back to 0.
            pageIndex = Math.max(0, Math.min(count - 1, pageIndex + (action == UP ? -1 : 1)));
        } else if (keyCode == -7 && (listMode == 6 || screenId == 52)) {
            listMode = -1;
            inputScreens.restoreChatForm();
        } else if (keyCode == -7 && (screenId == 46 || screenId == 109)) {
            openScreen(0);
        } else if (action == FIRE && pageIndex < count) {
            choose();
        }
        repaint();
    }

    private void choose() {
        if (listMode == 6) {
            // A quest row is {id, name}; the name goes into the chat with the /-2 marker in input
            // mode 2.
            String[] task = (String[]) connection.playerInfo.questItems.elementAt(pageIndex);
            inputScreens.inputMode = 2;
            inputScreens.ownerId = Integer.parseInt(task[0]);
            inputScreens.ownerName = task[1];
            inputScreens.appendText(new StringBuffer().append(task[1]).append("/-2").toString());
            listMode = -1;
            inputScreens.restoreChatForm();
            return;
        }
        if (screenId == 52) {
            bagPanel.select(pageIndex);
            return;
        }
        if (screenId == 46) {
            // Remembers the plan; send for 33045 later reads depositNames at this index.
            depositPlan.index = pageIndex;
            inputScreens.showDepositForm();
            return;
        }
        if (screenId == 109) {
            String[] found = connection.foundPlayer;
            // Row 0 opens the chat with type -3 and row 1 with -2, both addressed to the found id
            // and name.
            inputScreens.showChatForm(pageIndex == 0 ? (byte) -3 : (byte) -2, Integer.parseInt(found[0]), found[1]);
            return;
        }
        String[] pet = connection.playerInfo.pet;
        switch (pageIndex) {
            case 0:
                inputScreens.showNicknameForm();
                break;
            case 1:
                inputScreens.showAccountForm();
                break;
            case 2:
                inputScreens.showPasswordForm();
                break;
            case 3:
                inputScreens.showActivationForm();
                break;
            case 4:
                inputScreens.showFriendSearchForm();
                break;
            case 5:
                inputScreens.showChatForm((byte) -1, 0, "");
                break;
            case 6:
                openScreen(46);
                break;
            case 7:
                // The pet stays null until the server sends it, so this row does nothing before
                // then.
                if (pet != null) {
                    inputScreens.showFeedForm(Integer.parseInt(pet[0]), Integer.parseInt(pet[1]), Integer.parseInt(pet[2]), Integer.parseInt(pet[3]), pet[4]);
                }
                break;
            case 8:
                inputScreens.showBuyYuanForm();
                break;
            default:
                inputScreens.showFeedbackForm();
                break;
        }
    }
}
