import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EmojiSet {

    public static Image[] images = null;
    // the text each emoji stands for in a chat, by the grid's labels 0-9, * and #
    public static String[] codes = new String[]{":0", ":1", ":2", ":3", ":4", ":5", ":6", ":7", ":8", ":9", ":*", ":#"};

    // cuts the emoji, 14x15 each, from one strip
    public static void load() {
        try {
            Image strip = Image.createImage("/emoji.png");
            Image[] cut = new Image[codes.length];
            for (int i = 0; i < cut.length; i++) {
                cut[i] = Image.createImage(strip, i * 14, 0, 14, 15, Sprite.TRANS_NONE);
            }
            images = cut;
        } catch (java.io.IOException e) {
            images = new Image[0];
        }
    }
}
