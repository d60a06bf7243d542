// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.TextArea, written from the app's calls.
package org.kalmeo.kuix.widget;

/** Wrapped text; when styled, <br/> breaks the line and other tags are dropped. */
public class TextArea extends TextWidget {

    private boolean styled;

    public TextArea() {
        super("textarea");
    }

    public void setStyled(boolean styled) {
        this.styled = styled;
        changed();
    }

    String displayText() {
        String s = super.displayText();
        if (!styled) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            int end = s.charAt(i) == '<' ? s.indexOf('>', i) : -1;
            if (end < 0) {
                sb.append(s.charAt(i));
            } else {
                if (s.substring(i + 1, end).trim().toLowerCase().startsWith("br")) {
                    sb.append('\n');
                }
                i = end;
            }
        }
        return sb.toString();
    }
}
