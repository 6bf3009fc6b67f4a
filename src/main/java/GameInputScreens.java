/*
 * Collects player text input through LCDUI forms and then hands control back to the game canvas.
 * The forms cover nickname, account, activation code, password, friend search, deposit, gold
 * purchase, feedback, pet feeding, chat and mail. Each show method builds a form and makes it
 * current with this object as its listener. commandAction checks the input, writes it into
 * playerData, static password fields or the connection's params map, and may send a numbered
 * request. The chat form is stored apart from the other forms, so the game canvas can show the
 * emoji grid, bag or quest list and then hand the same chat text back through restoreChatForm.
 * drawEmojiGrid and handleKeyPress draw that grid and move through it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One instance listens to every form it builds, and commandAction tells the forms apart only by
 * command label and form title. A label or title changed in a show method must also be changed in
 * the matching test in commandAction, or that command reaches no branch.
 */
public final class GameInputScreens implements CommandListener, ItemCommandListener, ItemStateListener {

    /**
     * Set once by the constructor; every display switch goes through its midlet, and most handlers
     * update its screen and menu state fields.
     */
    private GameCanvas gameCanvas = null;

    /**
     * The current non-chat form. Each show method replaces it, and the OK handler reads its title
     * to learn which form sent the command.
     */
    private Form form;
    /**
     * Main text field of the current non-chat form; the nickname, account, activation, password,
     * friend search and feed forms each reassign it.
     */
    private TextField inputField;
    private StringItem infoItem;
    /**
     * Set only by showFeedForm, where it shows how much food the bag holds.
     */
    private StringItem bagInfoItem;
    /**
     * Kept apart from form so a half-typed chat message survives while the canvas shows the emoji
     * grid or another picker; restoreChatForm puts it back on screen.
     */
    private Form chatForm;
    private TextField chatField;
    /**
     * Recipient id, sent as playerChatID for a whisper (mode -3) or as indexNum for mail (mode
     * -2).
     */
    private int targetId;
    private String targetName;
    /**
     * The type passed to showChatForm. Modes 1 to 6 send that number as msgType, -1 takes the type
     * from the channel popup, -3 sends type 7 and -2 sends mail.
     */
    private byte chatMode;
    /**
     * Columns of the emoji grid. It is zero until the emoji command computes it from the screen
     * width, and drawEmojiGrid and the row keys divide or step by it.
     */
    public int emojiColumns = 0;
    /**
     * Highlighted emoji in the grid; appendText and appendEmoji reset it to 0 after each insert.
     */
    public int emojiIndex = 0;
    /**
     * Horizontal pitch in pixels of one emoji grid cell, used both to compute emojiColumns and to
     * place each cell.
     */
    public int cellWidth = 20;
    /**
     * chatZone, chatType, senderName and senderLevel are public and set from outside; they are
     * embedded as fields ^1, ^0, ^2 and ^3 of an item link when inputMode is 1.
     */
    public int chatZone = 0;
    public int chatType = 0;
    public String senderName = "";
    public int senderLevel = 0;
    /**
     * ownerId and ownerName are embedded as fields ^0 and ^1 of a task link when inputMode is 2.
     */
    public int ownerId = 0;
    public String ownerName = "";
    /**
     * Second field, used as the nickname box in friend search, the message box in feedback and the
     * amount box in the purchase form.
     */
    private TextField secondaryField;
    /**
     * screenId that the canvas returns to when the chat form is left by back, Send or the Chat
     * command.
     */
    public int returnState = 0;
    // words rejected in nicknames and mail
    private String[] bannedWords = new String[]{"H\u1ec7 th\u1ed1ng", "M\u00f4\u0323t th\u01b0\u0341 ma na\u0309o", "gm", "GM",
            "D\u1ecbch v\u1ee5 ", "Qu\u1ea3n tr\u1ecb vi\u00ean", "|", "$", "@", "moca", "MOCA", "Moca", "MoCa",
            "Qu\u1ea3n tr\u1ecb vi\u00ean", "g.m", "G.M", "g,m", "G,M", "g'm", "G'M", "g_m", "G_M", "g..m", "G..M",
            "g-m", "G-M", "admin", "ADMIN", "\uff27\uff2d", "Gm", "gM", "[", "]", "{", "}",
            "H\u1ed3 C\u1ea9m \u0110\u00e0o", "\u9648\u6c34\u6241", "Mao Tr\u1ea1ch \u0110\u00f4ng",
            "Giang Tr\u1ea1ch D\u00e2n", "quy t\u1eafc", "Chu \u00c2n Lai", "L\u01b0u Thi\u1ebfu K\u1ef3",
            "Ch\u00e2u \u0111\u1ee9c", "Ph\u00e1p Lu\u00e2n C\u00f4ng", "L\u00fd H\u1ed3ng Ch\u00ed", "CPC",
            "Chu Dung C\u01a1", "Trung \u01b0\u01a1ng CPC", "\u0110\u1ea3ng C\u1ed9ng s\u1ea3n",
            "Qu\u1ed1c d\u00e2n \u0110\u1ea3ng", "V\u1ea5n Xuy\u00ean", "B\u1eafc Xuy\u00ean",
            "\u0110\u1ea3ng Trung Qu\u1ed1c", "L\u00fd B\u1eb1ng\n", "\u00d4n Gia B\u1ea3o", "La Can", "\u8fbe\u8d56",
            "T\u00e2y T\u1ea1ng ", "\u0110\u1ea1i h\u1ed9i ", "T\u1eadp th\u1ec3 d\u1ee5c", "Ng\u00e0y", "Kh\u00f4",
            "Ass", "\u00c2m m\u00f4n", "C\u1ecf m\u1eb9 b\u1ea1n", "T\u1ef1 thi\u00eau", "M\u1ea1i d\u00e2m",
            "B\u00e1n \u0111u\u00f4i s\u00f3c", "B\u00e1n \u0111\u01b0\u1ee3c h\u01a1n", "\u9760",
            "Ch\u00ednh th\u1ee9c", "m\u1eb9 b\u1ea1n", "\u9a9a", "Lv", "Fuck", "V\u00e2\u0323t hu\u0341t", "NguX",
            "NguB", "S\u01b0\u0323 gh\u00ea t\u01a1\u0309m", "Con g\u00e0 ", "Fuck", "\u9e21\u5df4",
            "\u0110\u00e0i Loan", "T\u01b0\u0309 cung", "\u1ee6y Farm", "Dv\u1ee5 n\u00f4ng nghi\u1ec7p", "g\u7247",
            "Dv\u1ee5 khi\u00eau d\u00e2m", "D\u00e2y b\u1eaby", "\u903c\u75d2", "B\u00e1nh b\u00f3ng",
            "Tinh ho\u00e0n", "Phong tr\u00e0o sinh vi\u00ean", "Ch\u00f3B", "'\u627e\u5c11\u5987\u4f5c\u7231'",
            "L\u00e0m \u0111\u1eb9p ", "D\u00e2m Oa", "N\u1eef di\u1ec5n vi\u00ean", "18\u7981",
            "t\u00ecm ki\u1ebfm \u0110\u1ed9i", "\u0110\u1ea3ng C\u1ed9ng s\u1ea3n",
            "Cu\u1ed9c \u0111\u1ea5u tranh ch\u00ednh tr\u1ecb", "\u96d9\u5cf0",
            "B\u00ean trong CPC ch\u1ee9c s\u1eafc cao c\u1ea5p", "\u0110CSTQ \u72ec\u88c1",
            "C\u1ed9ng s\u1ea3n tham nh\u0169ng, n\u1ed9i b\u1ed9", "Story qu\u00e2n \u0111\u1ed9i Trung Qu\u1ed1c",
            "C\u1ecf liu", "Tr\u1ebb s\u01a1 ", "Plug b\u1ea1o l\u1ef1c", "\u0111am m\u00ea", "\u96d9\u4e73",
            "C\u00e2\u0340m thu\u0341", "Virgin \u0111\u00e3 m\u1edf g\u00f3i", "C\u00f4 \u0111\u01b0a", "\u9634\u7f14"};
    public String[] tabNames = new String[]{"Đóng", "1", "2", "3", "4", "5", "6", "语", "Phòng", "Phòng", "Phòng",
            "Phòng", "Phòng", "Phòng"};
    /**
     * -1 means no link inserted in the chat text, 1 an item link and 2 a task link. Any value
     * above 0 blocks inserting a second link, and leaving the chat form resets it to -1.
     */
    public byte inputMode = -1;
    /**
     * One entry per detail line of the chosen deposit plan. showDepositForm sizes it, the deposit
     * OK command fills it and showDepositConfirm reads it.
     */
    public String[] depositValues = null;
    /**
     * Time of the last accepted chat or mail. Both paths share it, so a mail sent within 1000 ms
     * of a chat is throttled too.
     */
    private long lastSendTime = 0;
    /**
     * satiety, goodsId and foodStock are captured by showFeedForm and used by the Nuôi command to
     * bound the amount fed.
     */
    private int satiety = 0;
    private int goodsId = -1;
    private int foodStock = 0;
    /**
     * Labels of the channel popup. Their order matters, because the selected index 0 to 3 maps to
     * message types 5, 6, 8 and 9 in commandAction.
     */
    private String[] chatTabs;
    /**
     * Built only when showChatForm gets type -1, and read only when chatMode is -1.
     */
    private ChoiceGroup channelGroup;


    public GameInputScreens(GameCanvas gameCanvas) {
        chatTabs = new String[]{"Nhóm Chat", "Hội Chat", "Chat all", "Chat tp"};
        this.gameCanvas = gameCanvas;
    }

    /**
     * Switches back to the canvas only when something else is shown; in every case it clears
     * needRepaint and resets pageIndex to 0 on the canvas.
     */
    private void returnToGame() {
        if (!Display.getDisplay(gameCanvas.midlet).getCurrent().equals(gameCanvas))
            Display.getDisplay(gameCanvas.midlet).setCurrent(gameCanvas);
        gameCanvas.needRepaint = false;
        gameCanvas.pageIndex = 0;
    }

    /**
     * The OK command for this form is checked against bannedWords before the nickname is stored.
     */
    public final void showNicknameForm() {
        form = new Form("输入昵称");
        // LCDUI throws IllegalArgumentException when the initial text exceeds maxSize, so the
        // stored nickname must be 6 characters or fewer for this form to open.
        inputField = new TextField("Biệt danh", gameCanvas.playerData.nickname, 6, TextField.PLAIN);
        infoItem = new StringItem(null, "(昵称长度不要超过6个字)");
        form.append(inputField);
        form.append(infoItem);
        form.addCommand(new Command("OK", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    /**
     * Same layout as the nickname form but with a 10 character limit; OK stores the text in
     * playerData.account without further checks.
     */
    public final void showAccountForm() {
        form = new Form("输入账号");
        inputField = new TextField("账号", gameCanvas.playerData.account, 10, TextField.PLAIN);
        infoItem = new StringItem(null, "(账号长度不要超过10个字)");
        form.append(inputField);
        form.append(infoItem);
        form.addCommand(new Command("OK", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    /**
     * Prefilled from playerData.account, and OK writes the code back into that same field; only
     * the form title separates it from the account form in commandAction.
     */
    public final void showActivationForm() {
        form = new Form("输入激活码");
        inputField = new TextField("Mã kích hoạt", gameCanvas.playerData.account, 30, TextField.PLAIN);
        form.append(inputField);
        form.addCommand(new Command("OK", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    public final void showPasswordForm() {
        form = new Form("输入密码");
        // ServerConnection.mode picks which static password field is edited, and the OK branch
        // stores into the same field using the same test.
        if (ServerConnection.mode == 1) {
            inputField = new TextField("Mật khẩu(6-16chữ số)", PlayerData.passwordAlt, 16, TextField.PLAIN);
        } else {
            inputField = new TextField("Mật khẩu(6-16chữ số)", PlayerData.password, 16, TextField.PLAIN);
        }
        infoItem = new StringItem(null, "请您设置您的6-16位字符密码并记住您的游戏ID。");
        form.append(inputField);
        form.append(infoItem);
        form.addCommand(new Command("OK", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    /**
     * Both fields are prefilled from the player's own account and nickname, and the search command
     * rejects the form only when both are empty.
     */
    public final void showFriendSearchForm() {
        form = new Form("Tìm kiếm bạn bè");
        inputField = new TextField("输入好友账号", gameCanvas.playerData.account, 16, TextField.PLAIN);
        secondaryField = new TextField("输入好友昵称", gameCanvas.playerData.nickname, 6, TextField.PLAIN);
        infoItem = new StringItem(null, "（优先搜索账号，其次搜索昵称）");
        form.append(inputField);
        form.append(secondaryField);
        form.append(infoItem);
        form.addCommand(new Command("Tìm kiếm", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    /**
     * Handles every form built here. Branches are tried in order by command label, and each one
     * returns, except the last (Nuôi) branch, which falls to the end of the method. The "OK" label
     * is shared by the nickname, account, activation and password forms, so the form title decides
     * what is stored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Back serves every form, not only chat. It clears the chat form and link mode and
        // restores screenId from returnState, so a later showChatForm starts fresh.
        if (command.getLabel().equals("返回")) {
            returnToGame();
            gameCanvas.subState = 0;
            chatForm = null;
            chatField = null;
            gameCanvas.screenId = (byte) returnState;
            inputMode = -1;
            return;
        }

        // Field values are taken only here. After a branch stores its value, the form references
        // are dropped so the next show method builds new ones.
        if (command.getLabel().equals("OK")) {
            if (form.getTitle().equals("输入昵称")) {
                // On a match the field is cleared and an error alert is shown. With a plain
                // setCurrent(alert), LCDUI shows the form again once the alert is dismissed, so
                // the player can retype.
                if (containsBannedWord(inputField.getString(), bannedWords)) {
                    Alert alert = new Alert("非法昵称", "Nickname có chứa khoảng trắng hoặc ký tự k hợp lý, trở lại trò chơi và sửa đổi lại.", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                    inputField.setString("");
                    return;
                }
                gameCanvas.playerData.nickname = inputField.getString();
            }
            else if (form.getTitle().equals("输入密码")) {
                // Only the lower bound of 6 is checked, because the field itself stops input at
                // 16. A short entry also clears the stored password for the current mode.
                if (inputField.getString().length() < 6) {
                    Alert alert = new Alert("错误提示", "Mật khẩu chỉ có thể được một số hoặc ký tự tiếng Anh dài, 16/06!", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                    inputField.setString("");
                    if (ServerConnection.mode == 1) {
                        PlayerData.passwordAlt = "";
                    } else {
                        PlayerData.password = "";
                    }
                    return;
                } else {
                    if (ServerConnection.mode == 1) {
                        PlayerData.passwordAlt = inputField.getString();
                    } else {
                        PlayerData.password = inputField.getString();
                    }
                }
            }
            else if (form.getTitle().equals("输入账号")) {
                // The account and activation forms both store into playerData.account.
                gameCanvas.playerData.account = inputField.getString();
            }
            else if (form.getTitle().equals("输入激活码")) {
                gameCanvas.playerData.account = inputField.getString();
            }
            // Reached by all four OK forms once their checks pass, including the account and
            // activation forms, which have no checks.
            form = null;
            inputField = null;
            infoItem = null;
            returnToGame();
            return;
        }

        if (command.getLabel().equals("Tìm kiếm")) {
            // The form is rejected only if both fields are empty; one filled field is enough for
            // the request.
            if (inputField.getString().equals("") && secondaryField.getString().equals("")) {
                Alert alert = new Alert("Tìm kiếm k thành công", "Tìm kiếm nội dung không thể để trống.", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                return;
            } else {
                // The search terms go to the server in playerData.account and nickname, replacing
                // whatever those fields held.
                gameCanvas.playerData.account = inputField.getString();
                gameCanvas.playerData.nickname = secondaryField.getString();
                // Stage 5 and the status text stand while request 33032 is pending, and the canvas
                // moves to screen 109 for the results.
                gameCanvas.stage = 5;
                gameCanvas.connection.statusText = "Tìm kiếm...";
                gameCanvas.connection.send(33032, false);
                gameCanvas.screenId = 109;
                returnToGame();
                gameCanvas.subState = 0;
                return;
            }
        }

        // Send serves both chat and mail. Whatever the switch does, unless a check returns early,
        // the text is cleared and the chat form dropped at the end of this branch.
        if (command.getLabel().equals("Gửi")) {
            switch (chatMode) {
                case -3:
                case -1:
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    byte type = -1;
                    // Modes 1 to 6 are sent as their own type. Modes 0 and 7 match none of these
                    // tests and keep type at -1.
                    if (chatMode > 0 && chatMode <= 6) {
                        type = chatMode;
                    } else if (chatMode == -1) {
                        // Maps the popup index to a server type; for example choosing "Chat all"
                        // (index 2) sends type 8.
                        byte selType = (byte) channelGroup.getSelectedIndex();
                        if (selType == 0) {
                            type = 5;
                        } else if (selType == 1) {
                            type = 6;
                        } else if (selType == 2) {
                            type = 8;
                        } else if (selType == 3) {
                            type = 9;
                        }
                    } else if (chatMode == -3) {
                        type = 7;
                        // A whisper carries its recipient in params, next to the message put
                        // below.
                        gameCanvas.connection.params.put("playerChatID", String.valueOf(targetId));
                        gameCanvas.connection.params.put("playerChatName", targetName);
                    }
                    // The gap is checked before lastSendTime is updated, so a rejected quick send
                    // does not extend the wait.
                    if (System.currentTimeMillis() - lastSendTime < 1000L) {
                        Alert alert = new Alert("请勿刷屏", "Bạn chat quá nhanh! Hãy gửi trò chuyện lại sau.", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        return;
                    }
                    // The timestamp is taken before the duplicate and empty checks, so a send
                    // rejected by either of them still starts a new one-second window.
                    lastSendTime = System.currentTimeMillis();
                    // Rejects text equal to the last sent chat, but not when the last message was
                    // mail (msgType -2). It relies on msgType being stored whenever message is, as
                    // both send paths in this class do.
                    if (gameCanvas.connection.params.get("message") != null && Integer.parseInt((String) gameCanvas.connection.params.get("msgType")) != -2 && ((String) gameCanvas.connection.params.get("message")).equals(chatField.getString())) {
                        Alert alert = new Alert("请勿刷屏", "K gửi cùng một nội dung nhiều lần.", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        chatField.setString("");
                        return;
                    }

                    // The empty check comes after the duplicate check, so an empty field that
                    // matches an empty previous message gets the duplicate alert instead.
                    if (chatField.getString().equals("")) {
                        Alert alert = new Alert("Gửi thất bại", "Chat k thể để trống.", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        chatField.setString("");
                        return;
                    }
                    // wrap the text before the /-1 marker with the linked item's fields
                    if (inputMode == 1) {
                        // Example: text "abc/-1 hi" with chatType 3, chatZone 2, senderName "N"
                        // and senderLevel 5 becomes "/#abc^03^12^2N^35/# hi".
                        String messageContent = chatField.getString();
                        // Without "/-1" in the text, indexOf returns -1 and substring throws. The
                        // catch then leaves the typed text as it was.
                        try {
                            String link = new StringBuffer().append("/#").append(messageContent.substring(0, messageContent.indexOf("/-1"))).toString();
                            link = new StringBuffer().append(link).append("^0").append(this.chatType).toString();
                            link = new StringBuffer().append(link).append("^1").append(this.chatZone).toString();
                            link = new StringBuffer().append(link).append("^2").append(this.senderName).toString();
                            link = new StringBuffer().append(link).append("^3").append(this.senderLevel).append("/#").toString();
                            String wrappedText = new StringBuffer().append(link).append(messageContent.substring(messageContent.indexOf("/-1") + 3)).toString();
                            // the link values may outgrow the field, which is dropped once the message is sent
                            this.chatField.setMaxSize(wrappedText.length());
                            // The wrapped text drops the three-character marker but adds "/#"
                            // twice plus the fields, so it is longer than the typed text, and the
                            // limit was just raised to fit it.
                            if (messageContent.length() <= this.chatField.getMaxSize()) {
                                this.chatField.setString(wrappedText);
                            }
                        } catch (Exception e) {
                            // Fallback after a failed wrap: the original text stays in the field
                            // and is sent as typed.
                            if (messageContent.length() <= this.chatField.getMaxSize()) {
                                this.chatField.setString(messageContent);
                            }
                        }
                    } else if (inputMode == 2) {
                        // same for the /-2 marker of a linked task
                        String messageContent = chatField.getString();
                        try {
                            // Example: text "go/-2" with ownerId 12 and ownerName "T" becomes
                            // "/&go^012^1[Công tác]T^24/&".
                            String link = new StringBuffer().append("/&").append(messageContent.substring(0, messageContent.indexOf("/-2"))).toString();
                            link = new StringBuffer().append(link).append("^0").append(this.ownerId).toString();
                            link = new StringBuffer().append(link).append("^1").append("[Công tác]").append(this.ownerName).toString();
                            link = new StringBuffer().append(link).append("^2").append("4").append("/&").toString();
                            String wrappedText = new StringBuffer().append(link).append(messageContent.substring(messageContent.indexOf("/-2") + 3)).toString();
                            this.chatField.setMaxSize(wrappedText.length());
                            if (messageContent.length() <= this.chatField.getMaxSize()) {
                                this.chatField.setString(wrappedText);
                            }
                        } catch (Exception e) {
                            if (messageContent.length() <= this.chatField.getMaxSize()) {
                                this.chatField.setString(messageContent);
                            }
                        }
                    }
                    // The stored message and msgType are the server request's parameters and also
                    // the reference for the next duplicate check.
                    gameCanvas.connection.params.put("message", this.chatField.getString());
                    gameCanvas.connection.params.put("msgType", new StringBuffer().append(type).toString());
                    // Request 33345 carries the chat. The canvas's pending slot and count are then
                    // cleared.
                    gameCanvas.connection.send(33345, false);
                    gameCanvas.subState = 0;
                    gameCanvas.pendingSlot = 0;
                    gameCanvas.pendingCount = 0;
                    break;
                }
                // Mail mode. The emptiness test trims the text, but the text is sent untrimmed.
                case -2: {
                    // The recipient params are stored before the throttle and duplicate checks, so
                    // they can stay in params even when the mail is then refused.
                    if (chatField.getString().trim().length() > 0) {
                        gameCanvas.connection.params.put("indexNum", String.valueOf(targetId));
                        gameCanvas.connection.params.put("selectName", targetName);
                    } else {
                        Alert alert = new Alert("Gửi thất bại", "Chat k thể để trống.", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        chatField.setString("");
                        return;
                    }
                    // Uses the same lastSendTime as chat, so mail and chat throttle each other.
                    if (System.currentTimeMillis() - lastSendTime < 1000) {
                        Alert alert = new Alert("请勿刷屏", "gửi email quá nhanh! Hãy gửi thư lại sau.\n", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        return;
                    }
                    lastSendTime = System.currentTimeMillis();

                    // Only the previous mail (msgType -2) counts as a duplicate here, the mirror
                    // image of the chat check.
                    if (gameCanvas.connection.params.get("message") != null && Integer.parseInt((String) gameCanvas.connection.params.get("msgType")) == -2 && ((String) gameCanvas.connection.params.get("message")).equals(chatField.getString())) {
                        Alert alert = new Alert("请勿刷屏", "邮件内容请勿重复发送相同内容。", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        chatField.setString("");
                        return;
                    }
                    // Mail containing a banned word is not sent and no alert is shown, yet the
                    // form is still closed and cleared below.
                    if (!containsBannedWord(this.chatField.getString(), this.bannedWords)) {
                        gameCanvas.connection.params.put("message", this.chatField.getString());
                        gameCanvas.connection.send(33342, false);
                        // Marks the last message as mail after request 33342 is sent, so the chat
                        // duplicate check skips it and the mail check applies.
                        gameCanvas.connection.params.put("msgType", "-2");
                    }
                    break;
                }
                default:
                    break;
            }
            // Common teardown for both modes: the chat state is dropped, the saved screen restored
            // and the canvas shown again.
            chatField.setString("");
            chatForm = null;
            chatField = null;
            gameCanvas.screenId = (byte) returnState;
            inputMode = -1;
            returnToGame();
            gameCanvas.menuState = 1;
            gameCanvas.subState = 0;
            return;
        }

        // Leaves the chat form without sending. It is the same as back except that menuState is
        // set to 1.
        if (command.getLabel().equals("Chat")) {
            returnToGame();
            chatForm = null;
            chatField = null;
            gameCanvas.subState = 0;
            gameCanvas.screenId = (byte) returnState;
            inputMode = -1;
            gameCanvas.menuState = 1;
            return;
        }

        // The emoji grid is drawn on the canvas. For example, a 176 pixel screen gives (176 - 12)
        // / 20 = 8 columns; the chat form stays in chatForm for restoreChatForm.
        if (command.getLabel().equals("Vào biểu thức")) {
            returnToGame();
            emojiColumns = (UiMetrics.screenWidth - 12) / cellWidth;
            gameCanvas.screenId = 32;
            gameCanvas.listMode = 4;
            gameCanvas.subState = 0;
            gameCanvas.menuState = 1;
            return;
        }

        if (command.getLabel().equals("Chèn Mã")) {
            // An empty bag is refused before the link check, and so is a second link while
            // inputMode is above 0.
            int bagCount = gameCanvas.connection.playerInfo.bagItems.size();

            if (bagCount > 0) {
                if (inputMode > 0) {
                    Alert alert = new Alert("Lời khuyên", "Bạn chỉ có thể chọn một mục!", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                    return;
                } else
                {
                    returnToGame();
                    // Asks the server for bag type 0 with request 34032, but shows the cached
                    // bagItems (limit 60) at once on screen 52.
                    gameCanvas.connection.params.put("bagType", "0");
                    gameCanvas.connection.send(34032, false);
                    gameCanvas.bagPanel.showItems(gameCanvas.connection.playerInfo.bagItems, 60);
                    gameCanvas.screenId = 52;
                    gameCanvas.openScreen(52);
                    gameCanvas.menuState = 1;
                    gameCanvas.subState = 0;
                    return;
                }
            } else {
                Alert alert = new Alert("Lời khuyên", "K có mục nào trong ba lô này!", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                return;
            }
        }

        // Same checks as item insertion, but for the quest list, and no request is sent.
        if (command.getLabel().equals("Chèn nhiệm vụ")) {
            int questCount = gameCanvas.connection.playerInfo.questItems.size();
            if (questCount > 0) {
                if (inputMode > 0) {
                    Alert alert = new Alert("Lời khuyên", "Bạn chỉ có thể chọn một mục!", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                    return;
                } else
                {
                    returnToGame();
                    gameCanvas.screenId = 32;
                    // Screen 32 is shared with the emoji grid; listMode 6 selects the quest list
                    // there instead of the emoji grid's mode 4.
                    gameCanvas.listMode = 6;
                    gameCanvas.subState = 0;
                    gameCanvas.menuState = 1;
                    return;
                }
            } else {
                Alert alert = new Alert("Lời khuyên", "Bạn k có nhiệm vụ nào!", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                return;
            }
        }

        if (command.getLabel().equals("Xác định nạp tiền")) {
            // Item 0 of the deposit form is infoItem, so detail line i is form item i + 1.
            for (int i = 0; i < depositValues.length; i++) {
                if (form.get(i + 1) instanceof TextField) {
                    if (((TextField) form.get(i + 1)).getString() == null) {
                        Alert alert = new Alert("Thao tác k thành", "Tất cả các tuỳ chọn phải được lấp đầy", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        return;
                    }
                    depositValues[i] = ((TextField) form.get(i + 1)).getString();
                } else {
                    // Entry 0 of the popup is the "choose an amount" prompt, so leaving it
                    // selected counts as an unfilled option.
                    if (((ChoiceGroup) form.get(3)).getSelectedIndex() == 0) {
                        Alert alert = new Alert("Thao tác k thành", "Tất cả các tuỳ chọn phải được lấp đầy", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        return;
                    }
                    // Stores the label text of the chosen amount, not its index.
                    depositValues[i] = ((ChoiceGroup) form.get(3)).getString(((ChoiceGroup) form.get(3)).getSelectedIndex());
                }
            }
            // All values must be collected before the summary form is built, because
            // showDepositConfirm reads every entry.
            showDepositConfirm();
            return;
        }

        if (command.getLabel().equals("Xác nhận")) {
            // Request 33045 confirms the deposit; depositValues is left as it was.
            gameCanvas.connection.send(33045, true);
            form = null;
            infoItem = null;
            returnToGame();
            return;
        }
        if (command.getLabel().equals("Gửi lên")) {
            // An empty feedback message closes the form without sending anything.
            if (secondaryField.getString() != null && secondaryField.getString().length() > 0) {
                gameCanvas.connection.params.put("messageBody", secondaryField.getString());
                gameCanvas.connection.send(33112, true);
            }
            returnToGame();
            return;
        }
        if (command.getLabel().equals("Xác định mua")) {
            // Only emptiness is tested here; the numeric constraint and 5 character limit of the
            // field bound the rest.
            if (secondaryField.getString().equals("")) {
                Alert alert = new Alert("Thao tác k thành", "请输入购买元宝数量", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                return;
            }
            gameCanvas.connection.params.put("yuanNum", secondaryField.getString());
            gameCanvas.connection.send(33046, true);
            form = null;
            returnToGame();
            return;
        }
        // Checks run in order: empty, non-digit, no stock, zero, room left under the satiety cap
        // of 100, then stock. Example: with satiety 85 and stock 10, entering 20 fails the room
        // check (20 > 15), 12 fails the stock check (12 > 10), and 8 is sent.
        if (command.getLabel().equals("Nuôi")) {
            if (inputField.getString().equals("")) {
                Alert alert = new Alert("Thao tác k thành", "请输入你要喂养的饲料数", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                inputField.setString("");
                return;
            } else if (isNotDigits(inputField.getString())) {
                Alert alert = new Alert("Thao tác k thành", "输入的狗粮数必须为整数数字。", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                inputField.setString("");
                return;
            } else
            {
                if (foodStock <= 0) {
                    Alert alert = new Alert("Thao tác k thành", "K có túi thức ăn", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                    inputField.setString("");
                    return;
                } else
                {
                    // "0" and "00" pass the digit check, so zero is refused here.
                    if (Integer.parseInt(inputField.getString()) <= 0) {
                        Alert alert = new Alert("Thao tác k thành", "Bạn k thể ăn thức ăn", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                        inputField.setString("");
                        return;
                    } else
                    {
                        if (Integer.parseInt(inputField.getString()) > 100 - satiety) {
                            Alert alert = new Alert("Thao tác k thành",
                                   new StringBuffer().append("饱食度最大为100,你最多可以喂养").append(100 - satiety).append("thức ăn tăng trưởng.").toString(),
                                    null, AlertType.ERROR);
                            alert.setTimeout(Alert.FOREVER);
                            Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                            inputField.setString("");
                            return;
                        } else
                        {
                            if (Integer.parseInt(inputField.getString()) > foodStock) {
                                Alert alert = new Alert("Thao tác k thành", "超出背包中的饲料数", null, AlertType.ERROR);
                                alert.setTimeout(Alert.FOREVER);
                                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                                inputField.setString("");
                                return;
                            } else
                            {
                                // parseInt normalizes the number, so "05" is sent as "5". foodID
                                // was put in params earlier by showFeedForm.
                                gameCanvas.connection.params.put("GoodsID", new StringBuffer().append(goodsId).toString());
                                gameCanvas.connection.params.put("GoodsNum", new StringBuffer().append(Integer.parseInt(inputField.getString())).toString());
                                gameCanvas.connection.params.put("dogType", "1");
                                gameCanvas.connection.send(34096, false);
                                form = null;
                                inputField = null;
                                returnToGame();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs chatForm to still exist. It switches only when the canvas is on screen, but it always
     * clears menuState.
     */
    public final void restoreChatForm() {
        Display display = Display.getDisplay(gameCanvas.midlet);
        if (display.getCurrent().equals(gameCanvas)) {
            display.setCurrent(chatForm);
        }
        gameCanvas.menuState = 0;
    }

    public final void appendText(String messageContent) {
        // Appends all or nothing. For example, with a limit of 28 and 26 characters typed, a 3
        // character piece is dropped entirely, yet emojiIndex is still reset.
        if ((new StringBuffer().append(this.chatField.getString()).append(messageContent).toString()).length() <= this.chatField.getMaxSize()) {
            this.chatField.setString(new StringBuffer().append(this.chatField.getString()).append(messageContent).toString());
        }
        emojiIndex = 0;
    }

    /**
     * Inserts the code of the highlighted emoji, using the same all-or-nothing length rule as
     * appendText, then resets the highlight to 0.
     */
    private void appendEmoji() {

        if ((new StringBuffer().append(this.chatField.getString()).append(EmojiSet.codes[emojiIndex]).toString()).length() <= this.chatField.getMaxSize()) {
            String emoji = EmojiSet.codes[emojiIndex];
            this.chatField.setString(new StringBuffer().append(this.chatField.getString()).append(emoji).toString());
        }
        emojiIndex = 0;
    }

    /**
     * A case-sensitive substring search that stops at the first hit, so "xadminx" matches "admin"
     * but "Admin" does not.
     */
    private static boolean containsBannedWord(String messageContent, String[] bannedWords) {
        boolean containsWord = false;
        for (int m = 0; m < bannedWords.length; m++) {
            containsWord =
                    messageContent.indexOf(bannedWords[m]) != -1;

            if (containsWord) {
                break;
            }
        }
        return containsWord;
    }

    private void showDepositConfirm() {
        String text = "Xác nhận nạp tiền ";
        form = new Form(text);

        // Relies on depositPlan.index being unchanged since showDepositForm, so that info has as
        // many lines as depositValues.
        String[] info = gameCanvas.playerData.depositDetails[gameCanvas.depositPlan.index];
        text = new StringBuffer().append(gameCanvas.playerData.depositNames[gameCanvas.depositPlan.index]).append("Hình thức nạp tiền, nhập thông tin:").toString();
        for (int i = 0; i < depositValues.length; i++) {
            String title;
            // Popup lines ("title|a|b|") show only the part before the first '|'; numeric field
            // lines are shown whole. Each line ends with CRLF.
            int index = info[i].indexOf("|");
            if (index > 0) {
                title = info[i].substring(0, index);
                text = new StringBuffer().append(text).append(title).append("Đến:").append(depositValues[i]).append(",").toString();
            } else {
                text = new StringBuffer().append(text).append(info[i]).append("Đến:").append(depositValues[i]).append(",").toString();
            }
            text = new StringBuffer().append(text).append("\r\n").toString();
        }


        // The closing notice is appended after every field line, and the whole summary goes into a
        // single StringItem.
        text = new StringBuffer().append(text).append("Nếu số tiền nạp k cùng một giá trị thẻ, tình trạng gây ra bởi sự thất bại của người chơi. ").toString();
        infoItem = new StringItem(null, text);
        form.append(infoItem);
        form.addCommand(new Command("Xác nhận", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    public final void showDepositForm() {
        // The name, description and detail lines all come from the same depositPlan.index, which
        // must be valid for all three playerData arrays.
        form = new Form(gameCanvas.playerData.depositNames[gameCanvas.depositPlan.index]);
        infoItem = new StringItem(null, gameCanvas.playerData.depositDescs[gameCanvas.depositPlan.index]);
        form.append(infoItem);

        // Sized to the number of detail lines, which also decides how many fields addDepositField
        // appends after infoItem.
        depositValues = new String[gameCanvas.playerData.depositDetails[gameCanvas.depositPlan.index].length];
        for (int i = 0; i < gameCanvas.playerData.depositDetails[gameCanvas.depositPlan.index].length; i++) {
            addDepositField(gameCanvas.playerData.depositDetails[gameCanvas.depositPlan.index][i]);
        }
        form.addCommand(new Command("Xác định nạp tiền", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    public final void showFeedForm(int id, int foodID, int satiety, int foodCount, String num) {
        // These values are kept for the Nuôi checks; foodID goes into params now and is sent with
        // the feed request later.
        this.satiety = satiety;
        goodsId = id;
        foodStock = foodCount;
        gameCanvas.connection.params.put("foodID", new StringBuffer().append(foodID).toString());
        form = new Form(new StringBuffer().append("Nuôi").append(num).toString());
        // Limited to 2 characters, so at most 99 can be typed.
        inputField = new TextField("输入要喂养的饲料数", "", 2, TextField.PLAIN);
        form.append(inputField);
        // Shows the room left under the cap; for example satiety 85 gives 15.
        infoItem = new StringItem(null, new StringBuffer().append("Tối đa có thể được cho ăn thức ăn:").append(100 - satiety).toString());
        bagInfoItem = new StringItem(null, new StringBuffer().append("Có ba lô thức ăn:").append(foodCount).toString());
        form.append(infoItem);
        form.append(bagInfoItem);
        form.addCommand(new Command("Nuôi", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    // "title|a|b|" becomes a popup of amounts, anything else a numeric field
    private void addDepositField(String s) {
        TextField field = null;

        ChoiceGroup group = null;
        // Only an index above 0 makes a popup, so a line that starts with '|' becomes a numeric
        // field titled with the whole line.
        int index = s.indexOf("|");
        if (index > 0) {
            String title = s.substring(0, index);
            group = new ChoiceGroup(title, Choice.POPUP);
            group.append("请选择正确金额", null);
            // Each segment must end in '|' to be added. "Card|10|20|" yields 10 and 20, while
            // "Card|10|20" yields only 10.
            for (String t = s.substring(index + 1); t.indexOf("|") > 0; t = t.substring(t.indexOf("|") + 1)) {
                index = t.indexOf("|");
                group.append(t.substring(0, index), null);
            }
            form.append(group);
        } else {
            // Numeric field of up to 30 characters whose label is the whole detail line.
            field = new TextField(s, null, 30, TextField.NUMERIC);
            form.append(field);
        }
    }

    public final void showBuyYuanForm() {
        form = new Form("Qxu để mua phôi");
        secondaryField = new TextField("请输入购买元宝数量", "", 5, TextField.NUMERIC);
        form.append(secondaryField);
        form.addCommand(new Command("Xác định mua", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    /**
     * Turns an amount in hundredths into decimal text with trailing zeros removed. For example
     * 1234 gives "12.34", 1230 gives "12.3" and 1200 gives "12".
     */
    public static String formatPrice(int price) {
        String sPrice = String.valueOf(price);
        // Two digits: 45 gives "0.45", and 50 loses its trailing zero to give "0.5".
        if (sPrice.length() == 2) {

            if (sPrice.charAt(sPrice.length() - 1) == '0') {
                sPrice = sPrice.substring(0, sPrice.length() - 1);
            }
            sPrice = new StringBuffer().append("0.").append(sPrice).toString();

        } else if (sPrice.length() == 1) {
            // One digit: 7 gives "0.07", and 0 gives "0.00".
            sPrice = new StringBuffer().append("0.0").append(sPrice).toString();
        } else {
            // Three or more digits split before the last two. In "12.00", the first cut gives
            // "12.0", then the second cut removes two characters, "0" and the point, to give "12".
            sPrice = new StringBuffer().append(sPrice.substring(0, sPrice.length() - 2)).append('.').append(sPrice.substring(sPrice.length() - 2, sPrice.length())).toString();
            if (sPrice.charAt(sPrice.length() - 1) == '0') {
                sPrice = sPrice.substring(0, sPrice.length() - 1);
            }
            if (sPrice.charAt(sPrice.length() - 1) == '0') {
                sPrice = sPrice.substring(0, sPrice.length() - 2);
            }
        }
        return sPrice;
    }

    public final void showFeedbackForm() {
        form = new Form("Gửi ý kiến và câu hỏi");
        infoItem = new StringItem(null, "请输入您的问题或建议，GM会尽快给您答复。");
        // Up to 120 characters; it is sent by the Gửi lên command only when not empty.
        secondaryField = new TextField("Thông báo", "", 120, TextField.PLAIN);
        form.append(infoItem);
        form.append(secondaryField);
        form.addCommand(new Command("Gửi lên", Command.OK, 0));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(gameCanvas.midlet).setCurrent(form);
    }

    public final void showChatForm(byte type, int chatId, String chatName) {
        chatForm = new Form("Chat box");
        // The 28 character limit bounds appendText, appendEmoji and emoji item inserts, until a
        // link wrap raises it.
        chatField = new TextField("Trò chuyện: (ít hơn 28 từ)", "", 28, TextField.PLAIN);

        chatForm.append(chatField);
        // The channel popup exists only in mode -1, and only that mode reads it on Send.
        if (type == -1) {
            channelGroup = new ChoiceGroup("Kênh", Choice.POPUP, chatTabs, null);
            chatForm.append(channelGroup);
        }
        chatForm.addCommand(new Command("Gửi", Command.OK, 0));
        chatForm.addCommand(new Command("返回", Command.BACK, 1));
        chatForm.addCommand(new Command("Vào biểu thức", Command.SCREEN, 2));
        chatForm.addCommand(new Command("Chèn Mã", Command.SCREEN, 3));
        chatForm.addCommand(new Command("Chèn nhiệm vụ", Command.SCREEN, 4));
        chatForm.addCommand(new Command("Chat", Command.SCREEN, 5));
        chatForm.setCommandListener(this);
        chatForm.setItemStateListener(this);
        // The target and mode are stored before the type 0 early return, so an unshown form still
        // updates chatMode.
        this.targetId = chatId;
        this.targetName = chatName;
        this.chatMode = type;
        if (type == -2) {
            chatForm.setTitle(new StringBuffer().append("邮件对象:").append(chatName).toString());
        } else if (type >= -1) {
            // Type 0 shows an alert and returns before the emoji items are added or the chat form
            // is shown; chatForm still holds the half-built form.
            if (type == 0) {
                Alert alert = new Alert("Lời khuyên", "Trong ngôn ngữ bí mật, bạn không thể sử dụng các tính năng sàn kênh!", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(gameCanvas.midlet).setCurrent(alert);
                return;
            } else {
                chatForm.setTitle("Gửi chat");
            }
        } else if (type == -3) {
            chatForm.setTitle(new StringBuffer().append("Nói thầm:").append(chatName).toString());
        }
        // Emoji images are loaded lazily on the first chat form and reused afterwards.
        if (EmojiSet.images == null) {
            EmojiSet.load();
        }
        Command cmd = new Command("选择表情", Command.OK, 2);
        for (int i = 0; i < EmojiSet.images.length; i++) {
            // The alt text carries the emoji index, which commandAction(Command, Item) parses back
            // to look up the emoji code.
            ImageItem item = new ImageItem(null, EmojiSet.images[i], Item.LAYOUT_DEFAULT, String.valueOf(i));
            item.setDefaultCommand(cmd);
            item.setItemCommandListener(this);
            chatForm.append(item);
        }
        chatField.setString("");
        Display.getDisplay(gameCanvas.midlet).setCurrent(chatForm);
    }

    public static void drawBorderRect(Graphics g, int x, int y, int w, int h) {
        // Three nested fills: a 2 pixel black rim, a 1 pixel white rim, then the fill colour. For
        // x 10 and w 20, black covers x 8 to 31, white 9 to 30 and the fill 10 to 29.
        g.setColor(0, 0, 0);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(255, 255, 255);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0x836F4B);
        g.fillRect(x, y, w, h);
    }

    /**
     * Cell i sits in column i % emojiColumns and row i / emojiColumns, with a row height of 15 +
     * lineGap. With 8 columns, cell 10 is at column 2, row 1, and its image x is 8 + 2 + 40 = 50.
     * emojiColumns must be set first.
     */
    public final void drawEmojiGrid(Graphics g, int px, int py) {
        g.setColor(255, 0, 0);
        // The 18 by 21 highlight starts 2 pixels left of and above the image, because its x leaves
        // out the +2 used for images.
        g.drawRect(8 + cellWidth * (emojiIndex % emojiColumns), py - 2 + (15 + UiMetrics.lineGap) * (emojiIndex / emojiColumns), 18, 21);
        for (int i = 0; i < EmojiSet.images.length; i++) {
            // The first twelve cells get the key labels 0 to 9, * and #, matching the direct keys
            // in handleKeyPress.
            if (i < 12) {
                // Centers the single glyph in 14 pixels, measured using the width of "0".
                int charOffsetX = (14 - UiMetrics.font.stringWidth("0")) / 2;
                if (i < 10) {
                    gameCanvas.drawText(g, String.valueOf(i), 8 + 2 + cellWidth * (i % emojiColumns) + charOffsetX, py + (15 + UiMetrics.lineGap) * (i / emojiColumns) + 15 + 1, 0xffffff, 0xff0000);
                } else {
                    if (i == 10) {
                        gameCanvas.drawText(g, "*", 8 + 2 + cellWidth * (i % emojiColumns) + charOffsetX, py + (15 + UiMetrics.lineGap) * (i / emojiColumns) + 15 + 1, 0xffffff, 0xff0000);
                    }
                    if (i == 11) {
                        gameCanvas.drawText(g, "#", 8 + 2 + cellWidth * (i % emojiColumns) + charOffsetX, py + (15 + UiMetrics.lineGap) * (i / emojiColumns) + 15 + 1, 0xffffff, 0xff0000);
                    }
                }
            }
            g.drawImage(EmojiSet.images[i], 8 + 2 + cellWidth * (i % emojiColumns), py + (15 + UiMetrics.lineGap) * (i / emojiColumns), 0 );
        }
    }

    /**
     * Registered on the chat form, but it reacts to no change.
     */
    public final void itemStateChanged(Item item) {
    }

    public final void commandAction(Command c, Item item) {
        // Selecting an emoji image in the chat form appends its code under the same length rule as
        // appendText. It does not reset emojiIndex or leave the form.
        if (item instanceof ImageItem) {
            int index = Integer.parseInt(((ImageItem) item).getAltText());
            if ((new StringBuffer().append(this.chatField.getString()).append(EmojiSet.codes[index]).toString()).length() <= this.chatField.getMaxSize()) {
                this.chatField.setString(new StringBuffer().append(this.chatField.getString()).append(EmojiSet.codes[index]).toString());
            }
        }
    }

    private static boolean isNotDigits(String str) {
        // Returns true at the first character that is not an ASCII digit. An empty string returns
        // false, which is why the feed handler tests for empty input first.
        for (int i = 0; i < str.length(); i++) {
            if ("0123456789".indexOf(new StringBuffer().append(str.charAt(i)).toString()) == -1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Handles keys while the emoji grid is shown. Digit, star and pound keys insert emoji 0 to 11
     * at once and return to the chat form; the other handled codes move the highlight or leave.
     */
    public final void handleKeyPress(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                emojiIndex = 0;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM1:
                emojiIndex = 1;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM2:
                emojiIndex = 2;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM3:
                emojiIndex = 3;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM4:
                emojiIndex = 4;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM5:
                emojiIndex = 5;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM6:
                emojiIndex = 6;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM7:
                emojiIndex = 7;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM8:
                emojiIndex = 8;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_NUM9:
                emojiIndex = 9;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_STAR:
                emojiIndex = 10;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case Canvas.KEY_POUND:
                emojiIndex = 11;
                appendEmoji();
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            case -3:
                // previous emoji, wrapping to the last
                --emojiIndex;
                // Moving left from index 0 wraps to the last emoji.
                if (emojiIndex < 0) {
                    emojiIndex = EmojiSet.images.length - 1;
                }
                return;

            case -4:
                // next emoji, wrapping to the first
                ++emojiIndex;
                if (emojiIndex > EmojiSet.images.length - 1) {
                    emojiIndex = 0;
                }
                return;

            case -1:
                // previous row
                emojiIndex -= emojiColumns;
                // Unlike left and right, the row moves clamp instead of wrapping; with 8 columns,
                // index 5 moved up becomes 0.
                if (emojiIndex < 0) {
                    emojiIndex = 0;
                }
                return;

            case -2:
                // next row
                emojiIndex += emojiColumns;
                // Moving down past the last row clamps to the last emoji, not to the same column.
                if (emojiIndex > EmojiSet.images.length - 1) {
                    emojiIndex = EmojiSet.images.length - 1;
                }
                return;

            // These codes insert the highlighted emoji and return to the chat form. The form is
            // restored first, but the text goes into chatField either way.
            case 1024:
            case 16384:
                restoreChatForm();
                appendEmoji();
                gameCanvas.listMode = -1;
                return;

            // Leaves the grid without inserting anything, and emojiIndex keeps its value.
            case 2048:
                restoreChatForm();
                gameCanvas.listMode = -1;
                return;

            default:
                return;
        }
    }

}
