/*
 * Renders the month and week calendar tags for one logged-in diner over seeded menu and order
 * rows, then reads each day cell's class by matching the cell's link. The month tag is checked
 * with a chosen day, the week tag with week 0, and the week tag again with no week parameter.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.tortalin.zw.icant.IcantTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.TagSupport;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Mesicni a tydenni kalendar (main.jsp, week.jsp): tridy dnu podle jidelnicku, objednavky a zvoleneho dne. */
class CalendarTagTest extends IcantTestBase {

    /**
     * Runs the tag's start and end on a mock page context over the shared request and response;
     * the flush moves the tag's output into the response body before it is read.
     */
    private String render(TagSupport tag) throws Exception {
        MockPageContext pc = new MockPageContext(new MockServletContext(), request, response);
        tag.setPageContext(pc);
        tag.doStartTag();
        tag.doEndTag();
        pc.getOut().flush();
        return response.getContentAsString();
    }

    /** Trida bunky dne s odkazem link (napr. main.jsp?day=2025-3-7). */
    private static String cls(String html, String link) {
        // Finds the class of the first single-word td whose attributes hold the link in single
        // quotes; Pattern.quote keeps the ? and . of the link literal.
        Matcher m = Pattern.compile("<td class=\"(\\w+)\"[^>]*'" + Pattern.quote(link) + "'").matcher(html);
        return m.find() ? m.group(1) : "bez odkazu";
    }

    @Test
    void monthAndWeekMarkMenuOrderAndChosenDay() throws Exception {
        diner(1, "novak", 0);
        // Approved menus go on day(2), day(3), day(5) and today; day(4) has only an unapproved
        // one, so it gets no link.
        jdbc.update("INSERT INTO jidlo (datum, id_misto, cid, schvaleno) VALUES (?, 1, 1, 1), (?, 1, 1, 1), (?, 1, 1, 1),"
                + " (?, 1, 1, 0), (CURDATE(), 1, 1, 1)", day(2), day(3), day(5), day(4));
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Platne) VALUES"
                + " (1, 1, ?, 1, 1, 1), (1, 1, ?, 1, 0, 1), (1, 1, CURDATE(), 1, 1, 1)", day(1), day(2));
        login("novak:heslo");
        request.setParameter("day", day(3));
        String month = render(new dbCalendarMonthTag());
        // day(1) has an order but no menu (Kal6), day(2) has a menu with a zero-piece order
        // (Kal1), and day(3) is the chosen day (Kal5).
        assertEquals("Kal6", cls(month, "main.jsp?day=" + day(1)));
        assertEquals("Kal1", cls(month, "main.jsp?day=" + day(2)));
        assertEquals("Kal5", cls(month, "main.jsp?day=" + day(3)));
        assertEquals("bez odkazu", cls(month, "main.jsp?day=" + day(4)));
        assertEquals("KalDnes", cls(month, "main.jsp?day=" + day(0)));

        faces();
        login("novak:heslo");
        request.setParameter("week", "0");
        request.setParameter("day", day(5));
        String week = render(new dbCalendarWeekTag());
        assertEquals("Kal6", cls(week, "week.jsp?week=0&day=" + day(1)));
        assertEquals("Kal1", cls(week, "week.jsp?week=0&day=" + day(2)));
        assertEquals("Kal5", cls(week, "week.jsp?week=0&day=" + day(5)));
        assertEquals("bez odkazu", cls(week, "week.jsp?week=0&day=" + day(4)));
        assertEquals("KalDnes", cls(week, "week.jsp?week=0&day=" + day(0)));
        // The week has seven div cells; split gives one more piece than there are matches.
        assertEquals(7, week.split("<div class=").length - 1);

        faces(); // tyden bez parametru week: odkaz dne nese cislo tydne, ne text null
        login("novak:heslo");
        assertEquals("Kal1", cls(render(new dbCalendarWeekTag()), "week.jsp?week=0&day=" + day(2)));
    }
}
