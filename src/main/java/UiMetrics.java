import javax.microedition.lcdui.Font;

public final class UiMetrics {

    // the canvas's font, the height of its lines (the gap left under each row of the emoji grid for the labels)
    // and its width; GameCanvas sets them
    public static Font font = Font.getDefaultFont();
    public static int lineGap = 2;
    public static int screenWidth = 176;
}
