import java.util.Vector;

public final class BagPanel {

    public Vector items = new Vector();
    // where the list starts on the canvas
    public int top = 8;

    public final void showItems(Vector items, int top) {
        this.items = items;
        this.top = top;
    }
}
