import java.util.Vector;

public final class PlayerInfo {

    // String[] {name, ^0, ^1, ^2, ^3}: an item and the values of its chat link
    public Vector bagItems = new Vector();
    // String[] {id, name}
    public Vector questItems = new Vector();
    // {goods id, food id, satiety, food count, name}, null until the server sends it
    public String[] pet = null;
}
