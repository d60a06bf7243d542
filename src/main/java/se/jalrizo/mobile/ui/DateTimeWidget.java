/*
 * Shows a date as a vertical stack: a bold time text first, plus a date text below it when
 * timeOnly is false and CalendarUtil says the date is not today.
 */
package se.jalrizo.mobile.ui;

import java.util.Date;

import org.kalmeo.kuix.widget.Text;

import se.jalrizo.mobile.util.CalendarUtil;

public class DateTimeWidget extends Container {

    public DateTimeWidget(Date dt, boolean timeOnly) {
        super(true);

        Text time = new Text();
        time.parseAuthorStyle("font-style: bold; ");
        add(time);

        if (dt != null) {
            try {
                time.setText(CalendarUtil.getFormattedTime(dt));

                // If a formatter throws, the bold text stays added with whatever text it already
                // had.
                if (!timeOnly && !CalendarUtil.isToday(dt)) {
                    Text date = new Text();
                    date.setText(CalendarUtil.getFormattedDate(dt));
                    add(date);
                }
            } catch(Exception ex) {
                // Formatting errors are ignored
            }
        } else {
            // A null date gets a placeholder instead of being formatted.
            time.setText("??:??");
        }
    }

    public DateTimeWidget(Date dt) {
        this(dt, false);
    }
}
