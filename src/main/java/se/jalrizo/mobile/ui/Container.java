/*
 * Builds Kuix widgets with the "container" style class and an inline layout whose style text is
 * chosen from a vertical-flow flag and, in one constructor, an alignment flag. Every constructor
 * chains down to the no-argument one, so the style class is set before any author style is parsed.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.widget.Widget;

/**
 * Container is a widget that lays out its child widgets vertically or
 * horizontally.
 */
public class Container extends Widget {

    public Container() {
        setStyleClass("container");
    }

    public Container(String style) {
        this();
        parseAuthorStyle(style);
    }

    public Container(String style, boolean verticalFlow) {
        // The flow string ends with a semicolon so the caller's style follows as its own
        // declaration, e.g. false and "color: red" give "layout: inlinelayout(true,left);color:
        // red".
        this(getFlowLayout(verticalFlow) + style);
    }

    public Container(boolean verticalFlow) {
        this(getFlowLayout(verticalFlow));
    }

    public Container(boolean verticalFlow, boolean rightAligned) {
        // verticalFlow true maps to a first layout argument of false, and rightAligned picks right
        // over left, giving four possible strings.
        this((verticalFlow && rightAligned ? "layout: inlinelayout(false,right)"
            : verticalFlow && !rightAligned ? "layout: inlinelayout(false,left)"
            : rightAligned ? "layout: inlinelayout(true,right)" : "layout: inlinelayout(true,left)"
            ));
    }

    private static String getFlowLayout(boolean verticalFlow)
    {
        return verticalFlow ? "layout: inlinelayout(false,left);"
                            : "layout: inlinelayout(true,left);";
    }
}
