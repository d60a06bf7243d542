// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.ScrollPane, written from the app's calls.
// The plain painting scrolls the whole screen, so the pane only keeps its settings.
package org.kalmeo.kuix.widget;

public class ScrollPane extends Widget {

    private final Widget scrollBar = new Widget("scrollbar");
    private boolean useMarkers = true, showScrollBar = true;

    public ScrollPane() {
        this("scrollpane");
    }

    public ScrollPane(String tag) {
        super(tag);
    }

    public void setUseMarkers(boolean useMarkers) {
        this.useMarkers = useMarkers;
    }

    public void setShowScrollBar(boolean showScrollBar) {
        this.showScrollBar = showScrollBar;
    }

    public Widget getScrollBar() {
        return scrollBar;
    }
}
