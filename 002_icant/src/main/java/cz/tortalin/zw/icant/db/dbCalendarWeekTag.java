/*
 * Renders a seven-day strip of a meal-ordering calendar as HTML from a JSP custom tag, offset from
 * today by whole weeks taken from the week request parameter. doStartTag only lets the tag body
 * through, and doEndTag builds the whole table, with arrows that link to week.jsp with the offset
 * lowered or raised by one. For each day it counts approved jidlo rows at the user's vydejna and,
 * when any exist, looks for the user's tobjednavky rows. These results choose the cell's CSS class
 * and whether the cell links back to week.jsp with that day selected.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.telroto.galrirex.utility.DateFunction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

public class dbCalendarWeekTag extends TagSupport
{

    int action = 0;
    private String column;

    /**
     * Returns EVAL_BODY_INCLUDE so the tag body is written unchanged before the table, which is
     * produced entirely in doEndTag.
     */
    public int doStartTag() throws JspTagException
    {
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Opens one connection and one Statement from jdbc/CustomersDB for all queries, writes the
     * table, and returns EVAL_PAGE. The finally block closes the JDBC and naming objects on every
     * exit.
     */
    public int doEndTag() throws JspTagException
    {
        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        Statement stm = null;
        ResultSet rs = null;

        try
        {
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();

            JspWriter out = pageContext.getOut();
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            HttpSession session = req.getSession();
            // Precondition: the session must hold a SecurityFunction under this key. If it is
            // absent, sf is null and the first query build throws NullPointerException, which is
            // not wrapped but still runs the finally block.
            SecurityFunction sf = (SecurityFunction) session.getAttribute("SecurityFunction");

            // parametry objednavani
            String sweek = req.getParameter("week");
            String sday = req.getParameter("day");

            Calendar c = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            int week;
            // A missing week parameter means offset 0, the seven days starting today. A
            // non-numeric value makes Integer.parseInt throw NumberFormatException, which this
            // method does not catch.
            if (sweek != null)
            {
                week = (Integer.parseInt(sweek));
            } else
            {
                week = 0;
            }

            // Shifts by whole weeks: week=-2 moves 14 days back and week=1 moves seven forward.
            // The strip is not aligned to Monday; it starts on today's weekday.
            cal.add(Calendar.DAY_OF_MONTH, week * 7);

            out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"2\" width=\"100%\">");
            out.print("<tr>");
            // The previous and next arrows rebuild week.jsp with the offset one lower or one
            // higher, so paging is relative to today, not to any stored date.
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"week.jsp?week=" + (week - 1) + "\"><img src=\"img/l-arrow.gif\" alt=\"<<\" border=\"0\"/></a></td>");
            // Each header shows cal's weekday plus an offset, which getWeekDayName reduces modulo
            // 7. For example, a Thursday start (DAY_OF_WEEK 5) labels the columns 5 to 11, that is
            // Thursday through Wednesday.
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK)) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 1) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 2) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 3) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 4) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 5) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(Calendar.DAY_OF_WEEK) + 6) + "</td>");
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"week.jsp?week=" + (week + 1) + "\"><img src=\"img/r-arrow.gif\" alt=\">>\" border=\"0\"/></a></td>");
            out.print("</tr>");

            String calendarHref = "";
            String calendarEndHref = "";
            String calendarPage = "";
            String documentLocation = "";

            out.print("<tr>");
            // cal advances one day at the end of every iteration, so column d shows the start day
            // plus d.
            for (int d = 0; d < 7; d++)
            {
                // When DateFunction.isDate rejects the date, no td is written for that column.
                if (DateFunction.isDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR)))
                {
                    String todayColor;

                    // This is the base class before the lookup: today gets KalDnes and any other
                    // day gets KalDatum.
                    if (cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
                    {
                        todayColor = "KalDnes";
                    } else
                    {
                        todayColor = "KalDatum";
                    }

                    // Counts schvaleno=1 jidlo rows for the user's vydejna on this date; the date
                    // literal comes from DateFunction.toDate with a one-based month.
                    String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = " + sf.getUserBean().getVydejna() + " AND datum='" + DateFunction.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR)) + "'";
                    rs = stm.executeQuery(sql);

                    // The link is built before the count is known and is cleared below when no
                    // approved meal exists. It keeps the current week offset, so the reloaded page
                    // shows the same strip with this day selected.
                    calendarPage = "week.jsp?week="+week+"&day=" + DateFunction.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
                    calendarHref = "<a href=\"" + calendarPage + "\">";
                    calendarEndHref = "</a>";
                    documentLocation = "onClick=\"document.location='" + calendarPage + "'\"";

                    // COUNT(*) always yields one row, so the meal check runs for every rendered
                    // day.
                    if (rs.next())
                    {
                        if (rs.getInt("pocetJidel") > 0)
                        {
                            // The day counts as ordered if any row matches (kusu above 0, Platne
                            // not negative, this user, this date); only the presence of a first
                            // row is checked.
                            sql = "SELECT * FROM tobjednavky WHERE datum='" + DateFunction.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR)) + "' AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = " + sf.getUserBean().getId() + "";

                            // This query shares stm, so under JDBC it closes the open rs; rs must
                            // not be read after this point.
                            ResultSet rs1 = stm.executeQuery(sql);
                            if (rs1.next())
                            { // Existuje objednavka
                                todayColor = "Kal6"; // ma jidlo a obednavku
                            } else
                            {
                                todayColor = "Kal1"; // ma jidlo i nema objednavku
                            }

                        } else
                        {
                            // With no approved meals, the link parts built above are cleared, so
                            // the cell has no onClick.
                            calendarPage = "";
                            calendarHref = "";
                            calendarEndHref = "";
                            documentLocation = "";     // nema jidlo
                        }
                    }
                    // a nakonec spadne na den kdy se dotazuje
                    if ( (cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH) + 1)+"-"+ cal.get(Calendar.DAY_OF_MONTH)).equals(sday) ) {todayColor="Kal5"; }

                    // Priority order: a match with sday, compared as an unpadded year-month-day
                    // string, sets Kal5, and then today resets the class to KalDnes, so today wins
                    // even when selected.
                    if ( cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR) )  {todayColor = "KalDnes";    } // nakonec je tu zprava aktualni den
                    rs.close();

                    // The cell text is day. month. year with a one-based month, and the class is
                    // repeated on the inner div.
                    out.print("<td class=\"" + todayColor + "\" align=\"center\" valign=\"middle\" " + documentLocation + ">" + "<div class=\"" + todayColor + "\">" + cal.get(Calendar.DAY_OF_MONTH) + ". " + (cal.get(Calendar.MONTH) + 1) + ". " + cal.get(Calendar.YEAR) + "</div></td>");
                }
                // The advance sits outside the isDate check, so a rejected date still moves on to
                // the next day.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            out.print("</tr>");

            out.print("</table>");

            return EVAL_PAGE;
        } catch (IOException ex)
        {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch (SQLException e)
        {
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);
        } catch (NamingException ex)
        {
            throw new JspTagException("Error: neni mozne vyuzivat autentizaci uzivatelu" + ex);
        } finally
        {

            // Closes the objects in reverse order of opening, ignoring close failures so the
            // remaining ones are still attempted.
            if (rs != null)
            {
                try
                {
                    rs.close();
                } catch (SQLException ignore)
                {
                }
            }
            if (stm != null)
            {
                try
                {
                    stm.close();
                } catch (SQLException ignore)
                {
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                } catch (SQLException ignore)
                {
                }
            }
            if (cntx != null)
            {
                try
                {
                    cntx.close();
                } catch (Exception ignore)
                {
                }
            }

            rs = null;
            stm = null;
            ds = null;
            cntx = null;
            init_con = null;

        }
    }

    /**
     * Reduces a Calendar.DAY_OF_WEEK value, possibly raised by up to 6, modulo 7 and returns its
     * Czech day name: SUNDAY (1) stays 1, SATURDAY (7) becomes 0, and 10 becomes 3, which is
     * Tuesday's value. A negative input keeps its sign under Java % and falls to the default,
     * which appends the number.
     */
    private String getWeekDayName(int weekDay)
    {
        weekDay %= 7;
        switch (weekDay)
        {
            case 0:
                return "Sobota";
            case 1:
                return "Neděle";
            case 2:
                return "Pondělí";
            case 3:
                return "Úterý";
            case 4:
                return "Středa";
            case 5:
                return "Čtvrtek";
            case 6:
                return "Pátek";
            case 7:
                return "Sobota";
            default:
                return "Neznámý: " + weekDay;
        }
    }

    public String getColumn()
    {
        return column;
    }

    public void setColumn(String column)
    {
        this.column = column;
    }
}
