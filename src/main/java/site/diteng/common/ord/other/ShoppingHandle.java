package site.diteng.common.ord.other;

/**
 * The outcome of adding picked products to a document: its messages, whether it worked, and the
 * document's number of lines.
 */
public class ShoppingHandle {
    private final StringBuilder message = new StringBuilder();
    private boolean result;
    private int num;
    private ShoppingRecord sr;

    public void addMessage(String text) {
        // Messages are joined by <br> with nothing before the first, e.g. "a", "b" gives "a<br>b".
        if (message.length() > 0)
            message.append("<br>");
        message.append(text);
    }

    public String getMessage() {
        return message.toString();
    }

    /** The messages; null when there are none. */
    public String getMsg() {
        // Unlike getMessage, which gives "" when there is nothing.
        return message.length() == 0 ? null : message.toString();
    }

    /** The draft document the products go to. */
    public void setSr(ShoppingRecord sr) {
        this.sr = sr;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
