package cz.telroto.galrirex.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static date helpers. A Calendar or DateFormat is created on every call, so no state is shared
 * between callers.
 */
public class DateFunction
{
	@Deprecated
	public static String toDate(int month, int day, int year)
	{
		// Callers pass a month from 1 to 12. Calendar counts months from 0.
		month = month - 1; // Adjust month to a zero-based index

		Calendar calendar = Calendar.getInstance();
		// set() only stores fields. A non-lenient calendar throws IllegalArgumentException when
		// the fields are next computed, which here is the first get() below.
		calendar.setLenient(false); // Throw IllegalArgumentExceptions errors
		calendar.set(year, month, day); // Note the zero-based index

		// The parts are not zero-padded. Month 3, day 5 gives "<year>-3-5".
		String date = Integer.toString(calendar.get(Calendar.YEAR)) + '-';
		date += Integer.toString(calendar.get(Calendar.MONTH) + 1) + '-';
		date += Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

		return date;
	}

	@Deprecated
	public static boolean isDate(int month, int day, int year)
	{ // Return true if you can create a valid Date, otherwise return false

		month = month - 1; // Adjust month to a zero-based index

		Calendar calendar = Calendar.getInstance();
		calendar.setLenient(false); // Throw IllegalArgumentExceptions errors

		try
		{
			calendar.set(year, month, day); // Note the zero-based index
			// getTime() forces the non-lenient check. Without it, set() alone would never throw
			// and every input would return true.
			calendar.getTime();
			return true;
		}
		catch(IllegalArgumentException iae)
		{
			return false;
		}
	}

	/**
	 * Nastaví v Date hodiny a minuty podle limitu a pokud není po víkendech, tak najde do týdne LastTimeOrder
	 * @param sat_sun true, pokud jsou povolena jídla o víkendech (víkendy se nepřeskakují)
	 * @return Vrátí datum posledního povoleného času pro zadané jídlo (manuálně, nebo z jídelníčku)
	 */
	public static Date getLastTimeOrderRelative(int daysToRouterLimit,
			Date routerLimit, Date matchDate, boolean sat_sun)
	{
		//Nastaví datum podle matchDate a hodiny a minuty podle limitu routeru
	    Calendar cal = Calendar.getInstance();
	    // Monday as first day of week must be set before setTime() so that week fields are
	    // computed with it.
	    cal.setFirstDayOfWeek(Calendar.MONDAY);
	    cal.setTime(matchDate);

	    cal.set(Calendar.HOUR_OF_DAY, routerLimit.getHours());
	    cal.set(Calendar.MINUTE, routerLimit.getMinutes());
		// Only seconds are cleared. Hours and minutes come from routerLimit and the day from
		// matchDate.
		cal.set(Calendar.SECOND,0);

		int weekendDays = 0;
		if (sat_sun)
		{
			// Weekends allowed: step back exactly daysToRouterLimit calendar days. add() on
			// DAY_OF_WEEK rolls over into earlier months and years.
			cal.add(Calendar.DAY_OF_WEEK,-daysToRouterLimit);
		} else
		{
			//první týden
			int firstWeek = daysToRouterLimit/5*2;
			cal.add(Calendar.DAY_OF_WEEK,-firstWeek);

			//-- zbytek auto naskládání
			cal.add(Calendar.DAY_OF_WEEK,-daysToRouterLimit);

			//-- Mazaní soboty a neděle RELATIVE
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			{
				// A result on Sunday or Saturday is moved back two more days.
				weekendDays += 2;
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			{
				weekendDays += 2;
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
				&& daysToRouterLimit%5 > 2 && daysToRouterLimit%5 > 0)
			{
				// For Friday down to Monday, the extra two days apply only for the remainders
				// tested in each branch.
				weekendDays += 2;
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY
				&& daysToRouterLimit%5 > 3 && daysToRouterLimit%5 > 1)
			{
				weekendDays += 2;
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY
				&& daysToRouterLimit%5 > 4 && daysToRouterLimit%5 > 2)
			{
				weekendDays += 2;
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY
				&& daysToRouterLimit > 5 && daysToRouterLimit%5 > 3)
			{
				weekendDays += 2;
			} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
				&& daysToRouterLimit > 6 && daysToRouterLimit%5 > 4)
			{
				weekendDays += 2;
			}
			cal.add(Calendar.DAY_OF_WEEK, -weekendDays);
			weekendDays = 0;
		}

		return cal.getTime();
	}

	//TODO: zkontrolovat funknosti a použít jako univerzální funkcí
	public static Date getLastTimeOrderAbsolute(int daysToRouterLimit,
			Date routerLimit, Date matchDate)
	{
		//Nastaví datum podle matchDate a hodiny a minuty podle limitu routeru
	    Calendar cal = Calendar.getInstance();
	    // With Monday as first day, set(DAY_OF_WEEK, SUNDAY) resolves to the end of the week, not
	    // its start.
	    cal.setFirstDayOfWeek(Calendar.MONDAY);
	    cal.setTime(matchDate);

	    cal.set(Calendar.HOUR_OF_DAY, routerLimit.getHours());
	    cal.set(Calendar.MINUTE, routerLimit.getMinutes());
		cal.set(Calendar.SECOND,0);

		int dayInWeek = -1;
		// Maps the day count to a weekday: 1 is Monday, 6 is Saturday, and 0 or 7 is Sunday.
		switch (daysToRouterLimit % 7)
		{
			case 1: dayInWeek = Calendar.MONDAY; break;
			case 2: dayInWeek = Calendar.TUESDAY; break;
			case 3: dayInWeek = Calendar.WEDNESDAY; break;
			case 4: dayInWeek = Calendar.THURSDAY; break;
			case 5: dayInWeek = Calendar.FRIDAY; break;
			case 6: dayInWeek = Calendar.SATURDAY; break;
			case 0: dayInWeek = Calendar.SUNDAY; break;
		}

		// Goes back one week, then picks the weekday inside that week. For daysToRouterLimit 3,
		// the result is Wednesday of the week before matchDate.
		cal.add(Calendar.DAY_OF_WEEK, -7);
		cal.set(Calendar.DAY_OF_WEEK, dayInWeek); //nastaví den v týdnu podle počtu dnů
		return cal.getTime();
	}

	//TODO: zkontrolovat funknosti a použít jako univerzální funkcí
	public static String getLastTimeOrderAbsoluteAsString(int daysToRouterLimit,
			Date routerLimit, Date matchDate)
    {
		// A new formatter per call, because a SimpleDateFormat keeps mutable state and is not safe
		// to share between threads.
		DateFormat formatter = new SimpleDateFormat(dateFormat);
	    return formatter.format(getLastTimeOrderAbsolute(daysToRouterLimit, routerLimit, matchDate));
    }

	/**
	 * Day.month.year with a 24-hour clock, the pattern shared by all string variants here.
	 */
	public final static String dateFormat = "dd.MM.yyyy HH:mm:ss";

	/**
	 * Pouzivane, kde se nepotrebuje posledni datum. Dan danemu formatu tj.: dd.MM.yyyy HH:mm:ss
	 * @param date
	 * @return  String
	 */
	public static String getLastTimeOrderAsString(Date date)
	{
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		return formatter.format(date);
	}

	/**
	 * 1000 * 60 * 60 * 24 = 86 400 000 ms.
	 */
	private final static long msPerDay = 1000L * 60 * 60 * 24;

	/**
	 * Nastaví v Date hodiny a minuty podle limitu a pokud není po víkendech, tak najde do týdne LastTimeOrder
	 * @param sat_sun true, pokud jsou povolena jídla o víkendech (víkendy se nepřeskakují)
	 * @return Vrátí datum posledního povoleného času pro zadané jídlo (manuálně, nebo z jídelníčku) jako text
	 */
	public static String getLastTimeOrderAsString(int daysToRouterLimit,
			Date routerLimit, Date matchDate, boolean sat_sun)
    {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	    return formatter.format(getLastTimeOrderRelative(daysToRouterLimit, routerLimit, matchDate, sat_sun));
    }
}
