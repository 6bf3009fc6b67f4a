public final class PlayerData {

    public static String password = "";
    public static String passwordAlt = "";
    public String nickname = "";
    public String account = "";
    // the top-up plans the server sends: name, description and the fields of its form
    public String[] depositNames = new String[0];
    public String[] depositDescs = new String[0];
    public String[][] depositDetails = new String[0][];
}
