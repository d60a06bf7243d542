/*
 * Widget with the "popupboxbuttonscontainer" style that lays out its children with an inline
 * layout set to fill, and asks a parent border layout to place it in the center.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.layout.BorderLayoutData;
import org.kalmeo.kuix.layout.InlineLayout;
import org.kalmeo.kuix.layout.Layout;
import org.kalmeo.kuix.layout.LayoutData;
import org.kalmeo.kuix.util.Alignment;
import org.kalmeo.kuix.widget.Widget;

public class PopupWithButtons extends Widget {

	public PopupWithButtons() {
		super("popupboxbuttonscontainer");
	}

	/* (non-Javadoc)
	 * @see org.kalmeo.kuix.widget.Widget#getLayout()
	 */
	public Layout getLayout() {
		return new InlineLayout(false, Alignment.FILL);
	}

	/* (non-Javadoc)
	 * @see org.kalmeo.kuix.widget.Widget#getLayoutData()
	 */
	public LayoutData getLayoutData() {
		return BorderLayoutData.instanceCenter;
	}

}
