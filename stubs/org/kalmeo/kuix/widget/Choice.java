// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Choice, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Vector;

import org.kalmeo.kuix.core.KuixCanvas;

/** Shows the selected radio button of its group; FIRE or RIGHT selects the next, LEFT the previous. */
public class Choice extends FocusableWidget {

    private final RadioGroup radioGroup = new RadioGroup();

    public Choice() {
        super("choice");
        add(radioGroup);
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    boolean processKeyEvent(int key, char c) {
        boolean back = key == KuixCanvas.KUIX_LEFT;
        if (!back && key != KuixCanvas.KUIX_RIGHT && key != KuixCanvas.KUIX_FIRE) {
            return false;
        }
        RadioButton current = radioGroup.getSelectedRadioButton();
        Widget w = current == null ? null : back ? current.previous : current.next;
        if (w == null) {
            w = back ? radioGroup.lastChild : radioGroup.child;
        }
        if (w instanceof RadioButton) {
            radioGroup.select((RadioButton) w);
        }
        return true;
    }

    void collect(Desktop d, Vector out, Widget owner) {
        RadioButton current = radioGroup.getSelectedRadioButton();
        d.addText(this, "< " + (current == null ? "" : Desktop.textOf(current)) + " >", this, out);
    }
}
