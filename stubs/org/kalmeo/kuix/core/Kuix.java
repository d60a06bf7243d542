// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.core.Kuix, written from the app's calls.
package org.kalmeo.kuix.core;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.kalmeo.kuix.util.Method;
import org.kalmeo.kuix.widget.PopupBox;
import org.kalmeo.util.frame.FrameHandler;

public final class Kuix {

    static KuixCanvas canvas;
    static FrameHandler frameHandler = new FrameHandler();
    static boolean initialized;
    static String locale;

    private Kuix() {
    }

    public static KuixCanvas getCanvas() {
        return canvas;
    }

    public static FrameHandler getFrameHandler() {
        return frameHandler;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Keeps the locale; the app's own Texts class holds the strings. */
    public static void initI18nSupport(String locale) {
        Kuix.locale = locale;
    }

    public static void callActionMethod(Method method) {
        frameHandler.processMessage(method.name, method.arguments);
    }

    /** Reads a style sheet from the jar: a relative name is looked for under /css/. */
    public static void loadCss(String name) {
        String path = name.startsWith("/") ? name : "/css/" + name;
        try {
            InputStream in = KuixMIDlet.getDefault().getClass().getResourceAsStream(path);
            if (in == null) {
                return;
            }
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer sb = new StringBuffer();
            for (int c; (c = r.read()) != -1;) {
                sb.append((char) c);
            }
            r.close();
            canvas.getDesktop().loadStyles(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a popup box above the screen. A button whose key mask matches the
     * pressed key closes the box and fires its action (a null action only closes).
     */
    public static PopupBox showPopupBox(String styleClass, int duration, Object content, int progress,
            String[] buttonTexts, int[] buttonShortcutKeyCodes, String[] buttonOnActions, String onCloseAction) {
        if (canvas == null) {
            return null;
        }
        PopupBox popupBox = new PopupBox();
        popupBox.setStyleClass(styleClass);
        popupBox.setDuration(duration);
        popupBox.setContent(content);
        popupBox.setProgress(progress);
        popupBox.setButtons(buttonTexts, buttonShortcutKeyCodes, buttonOnActions);
        popupBox.setOnAction(onCloseAction);
        canvas.getDesktop().addPopup(popupBox);
        return popupBox;
    }

    private static final int CLOSE_KEYS = KuixCanvas.KUIX_FIRE | KuixCanvas.KUIX_SOFT_LEFT | KuixCanvas.KUIX_SOFT_RIGHT;

    public static PopupBox alert(String message, Throwable throwable) {
        String text = throwable == null ? message : message + ": " + throwable.toString();
        return showPopupBox("alert", -1, text, -1, new String[] { "OK" }, new int[] { CLOSE_KEYS },
                new String[] { null }, null);
    }

    /** Option 32 shows no button; FIRE or a soft key still closes the alert. */
    public static PopupBox alert(String message, int options) {
        return showPopupBox("alert", -1, message, -1, new String[] { (options & 32) != 0 ? null : "OK" },
                new int[] { CLOSE_KEYS }, new String[] { null }, null);
    }
}
