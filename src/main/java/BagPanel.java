import java.util.Vector;

public final class BagPanel {

    private GameCanvas gameCanvas;
    public Vector items = new Vector();
    // where the list starts on the canvas
    public int top = 8;

    public BagPanel(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
    }

    public final void showItems(Vector items, int top) {
        this.items = items;
        this.top = top;
    }

    // links the item at index into the chat text, the /-1 marker standing for its link values
    public final void select(int index) {
        String[] item = (String[]) items.elementAt(index);
        GameInputScreens inputScreens = gameCanvas.inputScreens;
        inputScreens.inputMode = 1;
        inputScreens.chatType = Integer.parseInt(item[1]);
        inputScreens.chatZone = Integer.parseInt(item[2]);
        inputScreens.senderName = item[3];
        inputScreens.senderLevel = Integer.parseInt(item[4]);
        inputScreens.appendText(new StringBuffer().append(item[0]).append("/-1").toString());
        inputScreens.restoreChatForm();
    }
}
