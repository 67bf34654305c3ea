/*
 * Renders a two-month meal-ordering calendar as HTML from a JSP custom tag, starting at the
 * current month. doStartTag opens a header table and leaves a bold cell open so the tag body is
 * printed inside it. doEndTag closes that cell, then writes a Monday-first grid for this month and
 * the next. For each valid day it runs two COUNT queries through one JDBC Statement: first for
 * approved jidlo rows at the user's vydejna, then for the user's tobjednavky rows. The results
 * pick the cell's CSS class and whether the cell is clickable; the user comes from the
 * SecurityFunction session attribute and the selected day from the day request parameter.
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

/**
 * Per-render state lives in instance fields, but currYear, currMonth and currDay are reassigned at
 * the start of every doEndTag, so values left from an earlier use of the same handler do not reach
 * the output.
 */
public class dbCalendarMonthTag extends TagSupport
{

    int action = 0;

    /**
     * Holds a zero-based month (0 to 11) as Calendar reports it; every DateFunction call and the
     * day-parameter comparison add 1. doEndTag advances currMonth and currYear to the second
     * month, so after the first pass they no longer describe today.
     */
    int currYear = 0;
    int currMonth = 0;
    int currDay = 0;

    /**
     * Written as both width and height of each day cell, which makes the day cells square.
     */
    String boxSize = "42";


    /**
     * The td and b elements are deliberately left open: EVAL_BODY_INCLUDE makes the container
     * write the tag body into that bold cell, and doEndTag emits the matching closing tags, so the
     * two methods must stay paired.
     */
    public int doStartTag() throws JspTagException
    {
        try
        {
            JspWriter out = pageContext.getOut();

            out.print("<table border='0' celpadding='2' cellspacing='2'>");
            out.print("<tr>");
            out.print("<td align='right' valign='middle'></td>");
            out.print("<td align='center' valign='middle'><b>");

            return EVAL_BODY_INCLUDE;
        }
        catch (IOException ex)
        {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        }
    }

    /**
     * Closes the header opened by doStartTag, renders two months of six rows by seven columns, and
     * returns EVAL_PAGE so the rest of the page is processed. One connection and one Statement
     * from jdbc/CustomersDB serve every query, and the finally block closes them whether rendering
     * ends normally or by exception.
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

            // c stays at the current moment for the today checks, while cal is moved to the 1st of
            // each displayed month so its weekday and month can be read.
            Calendar c = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();

            currMonth = c.get(Calendar.MONTH);
            currYear = c.get(Calendar.YEAR);
            currDay = c.get(Calendar.DAY_OF_MONTH);

            // Only year, month and day change here; the DAY_OF_WEEK of this 1st decides how many
            // blank cells precede day 1.
            cal.set(currYear, currMonth, 1);

            out.print("</b></td><td align='left' valign='middle'></td>");
            out.print("</tr>");
            out.print("</table>");
            out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"2\">");
            out.print("<tr>");
            // The headers run Monday to Sunday, which is why count starts at 2, the value of
            // Calendar.MONDAY.
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Po" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Út" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "St" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Čt" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Pá" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "So" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Ne" + "</td>");
            out.print("</tr>");

            // count tracks the Calendar.DAY_OF_WEEK value of the current column; blank cells are
            // emitted while it is below the weekday of the 1st.
            int count = 2;
            int dispDay = 1;
            // Set to 1 while drawing the first month and 2 afterwards, so only the first month can
            // mark today.
            int numberOfMonthDisplaying = 1;

            String calendarHref = "";
            String calendarEndHref = "";
            String calendarPage = "";
            String documentLocation = "";

            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            HttpSession session = req.getSession();
            String sday = req.getParameter("day");
            // Precondition: the session must hold a SecurityFunction under this key. If it is
            // absent, sf is null and building the first query throws NullPointerException, which
            // is not wrapped in JspTagException but still passes through the finally block.
            SecurityFunction sf = (SecurityFunction) session.getAttribute("SecurityFunction");

            // Makes two passes: v=1 draws the current month and v=2 the following one.
            for (int v = 1; v < 3; v++)
            {
                // Sunday is DAY_OF_WEEK 1, below Monday's 2, so it needs an offset of -5: blanks
                // print for -5 through 0, six cells, and day 1 lands in the Sunday column. For a
                // Wednesday start (4), count values 2 and 3 give two blanks and day 1 falls under
                // the third header.
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                {
                    count = -5;
                } else
                {
                    count = 2;
                }

                out.print("<tr><td colspan=\"7\" nowrap class=\"KalZahlavi\">" + getMonthName(cal.get(Calendar.MONTH)) + "</td></tr>");

                // Six rows of seven cells hold 42 cells, enough for a 31-day month that starts on
                // Sunday: 6 blanks plus 31 days make 37.
                for (int w = 1; w < 7; w++)
                {
                    out.print("<tr>");

                    for (int d = 1; d < 8; d++)
                    {
                        if (count < cal.get(Calendar.DAY_OF_WEEK))
                        {
                            out.print("<td width=\"" + boxSize + "\" height=\"" + boxSize + "\" valign=\"top\" align=\"center\">&nbsp;</td>");
                            count++;
                        } else
                        {
                            // dispDay only advances when DateFunction.isDate accepts the one-based
                            // month, day and year; otherwise the else branch handles the cell.
                            if (DateFunction.isDate(currMonth + 1, dispDay, currYear))
                            {
                                String todayColor;

                                // nejdrive pokud je den dnesni tak podle nej vysavad
                                if (dispDay == c.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && numberOfMonthDisplaying == 1)
                                {
                                    // This is the base class before the database lookup: today in
                                    // the first month gets KalDnes, and any other valid day gets
                                    // KalDatum.
                                    todayColor = "KalDnes";
                                } else
                                {
                                    todayColor = "KalDatum";
                                }

                                // Counts schvaleno=1 jidlo rows for the user's vydejna on this
                                // date. A count above zero makes the day clickable and triggers
                                // the order check.
                                String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = "+sf.getUserBean().getVydejna()+" AND datum='" + DateFunction.toDate(currMonth + 1, dispDay, currYear) + "'";
                                rs = stm.executeQuery(sql);
                                // COUNT(*) returns one row even when nothing matches, so this
                                // branch runs for every valid day and the overrides further down
                                // always apply.
                                if (rs.next())
                                {
                                    if (rs.getInt("pocetJidel") > 0)
                                    {

                                        // Clicking the cell reloads main.jsp with this day, which
                                        // arrives on the next request as the day parameter read
                                        // into sday. Only documentLocation is written into the
                                        // cell markup below.
                                        calendarPage = "main.jsp?day=" + DateFunction.toDate(currMonth + 1, dispDay, currYear);
                                        calendarHref = "<a href=\"" + calendarPage + "\">";
                                        calendarEndHref = "</a>";
                                        documentLocation = "onClick=\"document.location='" + calendarPage + "'\"";

                                        // Counts the user's tobjednavky rows for this date that
                                        // have kusu above 0 and Platne not negative.
                                        sql = "SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum='" + DateFunction.toDate(currMonth + 1, dispDay, currYear) + "' AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = " + sf.getUserBean().getId() + "";

                                        // Both queries share stm, and under JDBC running a new
                                        // query on a Statement closes its open ResultSet, so rs
                                        // must not be read after this line.
                                        ResultSet rs1 = stm.executeQuery(sql);
                                        if (rs1.next() && rs1.getInt("pocetObjednavek") > 0)
                                        {
                                            todayColor = "Kal6"; // ma jidlo a obednavku
                                        } else
                                        {
                                            todayColor = "Kal1"; // ma jidlo i nema objednavku
                                        }
                                    } else
                                    {
                                        // With no approved meals, all link parts are cleared so
                                        // the cell gets no onClick; otherwise they would keep the
                                        // previous day's values.
                                        calendarPage = "";
                                        calendarHref = "";
                                        calendarEndHref = "";
                                        documentLocation = "";     // nema jidlo a obednavku

                                    }

                                    // a nakonec spadne na den kdy se dotazuje
                                    if ( ( currYear+"-"+(currMonth + 1)+"-"+dispDay ).equals(sday) ) {todayColor="Kal5"; }

                                    // The overrides run in priority order: a match with sday sets
                                    // Kal5 first, then today resets the class to KalDnes, so today
                                    // keeps its class even when selected. The sday check compares
                                    // against an unpadded year-month-day string (month 3, day 5
                                    // end in -3-5), so only that exact form matches.
                                    if (dispDay == c.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && numberOfMonthDisplaying == 1) {todayColor = "KalDnes";    } // nakonec je tu zprava aktualni den

                                }
                                // Closes the day's count result; closing a ResultSet that is
                                // already closed has no effect under JDBC.
                                rs.close();

                                // The chosen class goes on both the td and the inner div, and the
                                // onClick text, when set, is placed inside the td tag.
                                out.print("<td class=\"" + todayColor + "\" width=\"" + boxSize + "\" align=\"center\" height=\"" + boxSize + "\" valign=\"middle\" " + documentLocation + "><div class=\"" + todayColor + "\">" + dispDay + "</div></td>");
                                count++;
                                dispDay++;
                            } else
                            {
                                // For days past the month end, rows 1 to 5 get a blank filler
                                // cell, while row 6 gets none and is left with fewer than seven
                                // cells.
                                if ( w < 6 ) out.print("<td width=\"" + boxSize + "\" height=\"" + boxSize + "\" valign=\"top\" align=\"center\">&nbsp;</td>"); }
                        }
                    }
                    out.print("</tr>");
                }
                // Resets for the next month: the day counter goes back to 1, and December (11)
                // wraps to January (0) of the next year.
                dispDay = 1;
                if (currMonth < 11)
                {
                    currMonth++;
                }
                else
                {
                    currMonth = 0;
                    currYear++;
                }
                // Re-anchors cal on the 1st of the new month, so its DAY_OF_WEEK sets the leading
                // blanks on the next pass.
                cal.set(currYear, currMonth, 1);
                count = 2;
                numberOfMonthDisplaying = 2;
            }
            out.print("</table>");

            return EVAL_PAGE;
        }
        catch (IOException ex)
        {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        }
        catch (SQLException e)
        {
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);
        }
        catch (NamingException ex)
        {
            throw new JspTagException("Error: neni mozne vyuzivat autentizaci uzivatelu" + ex);
        } finally
        {

            // Closes the objects in reverse order of opening, and ignores each close failure so
            // that one failing close does not skip the rest.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException ignore)
                {
                }
            }
            if (stm != null)
            {
                try
                {
                    stm.close();
                }
                catch (SQLException ignore)
                {
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (SQLException ignore)
                {
                }
            }
            if (cntx != null)
            {
                try
                {
                    cntx.close();
                }
                catch (Exception ignore)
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
     * Maps Calendar's zero-based month (0 to 11) to the Czech name printed as the month heading;
     * any other value yields the fallback string.
     */
    private String getMonthName(int month)
    {
        switch (month)
        {
            case 0:
                return "Leden";
            case 1:
                return "Únor";
            case 2:
                return "Březen";
            case 3:
                return "Duben";
            case 4:
                return "Květen";
            case 5:
                return "Červen";
            case 6:
                return "Červenec";
            case 7:
                return "Srpen";
            case 8:
                return "Září";
            case 9:
                return "Říjen";
            case 10:
                return "Listopad";
            case 11:
                return "Prosinec";
            default:
                return "Neznámý";
        }
    }
}
