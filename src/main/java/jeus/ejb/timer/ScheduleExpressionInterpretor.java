package jeus.ejb.timer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.ejb.ScheduleExpression;

/**
 * Reads a calendar schedule (EJB 3.1 section 18.2.1) and finds the times it fires. Each attribute
 * is "*", a value, a range "x-y" (wrapping round when x &gt; y), a list of these, or, for second,
 * minute and hour, an increment "x/y". Months and days of the week may be named (Jan, Sun), day
 * of the week 7 is Sunday, and the day of month may be "Last", "-n" (n days before the last) or
 * "1st".."5th"/"Last" and a day name. When both the day of month and the day of week are
 * restricted, a day matching either fires. An invalid attribute is an IllegalArgumentException.
 */
public class ScheduleExpressionInterpretor {
	private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	private static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
	private static final String[] ORDINALS = { "1st", "2nd", "3rd", "4th", "5th" };

	private final ScheduleExpression expression;
	private final TimeZone timeZone;
	private final Field second, minute, hour, dayOfMonth, month, dayOfWeek, year;

	public ScheduleExpressionInterpretor(ScheduleExpression expression) {
		this.expression = expression;
		this.timeZone = expression.getTimezone() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(expression.getTimezone());
		second = new Field("second", expression.getSecond(), 0, 59, null, true);
		minute = new Field("minute", expression.getMinute(), 0, 59, null, true);
		hour = new Field("hour", expression.getHour(), 0, 23, null, true);
		dayOfMonth = new Field("dayOfMonth", expression.getDayOfMonth(), 1, 31, null, false);
		month = new Field("month", expression.getMonth(), 1, 12, MONTHS, false);
		dayOfWeek = new Field("dayOfWeek", expression.getDayOfWeek(), 0, 7, DAYS, false);
		year = new Field("year", expression.getYear(), 1000, 9999, null, false);
	}

	public ScheduleExpression getScheduleExpression() {
		return expression;
	}

	/**
	 * The first time the schedule fires after the given time, not before its start nor after its
	 * end; null when there is none within a hundred years.
	 */
	public Date getNextTimeout(Date after) {
		Calendar c = Calendar.getInstance(timeZone);
		c.setTime(after);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.SECOND, 1);
		Date start = expression.getStart();
		if (start != null && c.getTime().before(start)) {
			c.setTime(new Date(start.getTime() + 999));
			c.set(Calendar.MILLISECOND, 0);
		}
		int lastYear = c.get(Calendar.YEAR) + 100;
		while (c.get(Calendar.YEAR) <= lastYear) {
			if (!year.matches(c.get(Calendar.YEAR), c)) {
				c.set(c.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
			} else if (!month.matches(c.get(Calendar.MONTH) + 1, c)) {
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.add(Calendar.MONTH, 1);
				startOfDay(c);
			} else if (!dayMatches(c)) {
				c.add(Calendar.DAY_OF_MONTH, 1);
				startOfDay(c);
			} else if (!hour.matches(c.get(Calendar.HOUR_OF_DAY), c)) {
				c.add(Calendar.HOUR_OF_DAY, 1);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
			} else if (!minute.matches(c.get(Calendar.MINUTE), c)) {
				c.add(Calendar.MINUTE, 1);
				c.set(Calendar.SECOND, 0);
			} else if (!second.matches(c.get(Calendar.SECOND), c)) {
				c.add(Calendar.SECOND, 1);
			} else {
				Date next = c.getTime();
				Date end = expression.getEnd();
				return end != null && next.after(end) ? null : next;
			}
		}
		return null;
	}

	private static void startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
	}

	private boolean dayMatches(Calendar c) {
		boolean dom = dayOfMonth.matches(c.get(Calendar.DAY_OF_MONTH), c);
		boolean dow = dayOfWeek.matches(c.get(Calendar.DAY_OF_WEEK) - 1, c);
		if (dayOfMonth.wildcard || dayOfWeek.wildcard) {
			return dom && dow;
		}
		return dom || dow;
	}

	/**
	 * One attribute: a list of ranges over day-dependent bounds.
	 */
	private static class Field {
		private final String name;
		private final int min, max;
		private final String[] names;
		private final boolean wildcard;
		/** Each item: {low, high, step}; low and high are tokens resolved per day. */
		private final List<String[]> items = new ArrayList<String[]>();

		Field(String name, String value, int min, int max, String[] names, boolean incrementAllowed) {
			this.name = name;
			this.min = min;
			this.max = max;
			this.names = names;
			if (value == null || value.trim().length() == 0) {
				throw invalid(value);
			}
			String v = value.trim().toLowerCase(Locale.ENGLISH);
			this.wildcard = v.equals("*");
			for (String item : v.split(",")) {
				item = item.trim();
				String step = null;
				int slash = item.indexOf('/');
				if (slash >= 0) {
					if (!incrementAllowed) {
						throw invalid(value);
					}
					step = item.substring(slash + 1).trim();
					item = item.substring(0, slash).trim();
					if (item.equals("*")) {
						item = String.valueOf(min);
					}
					if (Integer.parseInt(step) <= 0) {
						throw invalid(value);
					}
				}
				int dash = item.indexOf('-', 1);
				String low = dash > 0 ? item.substring(0, dash).trim() : item;
				String high = dash > 0 ? item.substring(dash + 1).trim() : (step != null ? String.valueOf(max) : item);
				items.add(new String[] { low, high, step });
				// every token is tried on one day to reject bad syntax now
				resolve(low, Calendar.getInstance());
				resolve(high, Calendar.getInstance());
			}
		}

		private IllegalArgumentException invalid(String value) {
			return new IllegalArgumentException("Invalid schedule " + name + ": " + value);
		}

		/**
		 * The value a token stands for on the calendar's month; -1 when it names no day there.
		 */
		private int resolve(String token, Calendar c) {
			if (token.equals("*")) {
				return -2;
			}
			try {
				if (names != null) {
					for (int i = 0; i < names.length; i++) {
						if (token.equals(names[i])) {
							return names == MONTHS ? i + 1 : i;
						}
					}
				}
				if (name.equals("dayOfMonth")) {
					int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					if (token.equals("last")) {
						return last;
					}
					if (token.startsWith("-")) {
						int n = Integer.parseInt(token.substring(1));
						if (n < 1 || n > 7) {
							throw invalid(token);
						}
						return last - n;
					}
					String[] parts = token.split("\\s+");
					if (parts.length == 2) {
						return nthWeekday(parts[0], parts[1], c, last);
					}
				}
				int n = Integer.parseInt(token);
				if (n < min || n > max) {
					throw invalid(token);
				}
				return n;
			} catch (NumberFormatException e) {
				throw invalid(token);
			}
		}

		private int nthWeekday(String ordinal, String day, Calendar c, int last) {
			int weekday = -1;
			for (int i = 0; i < DAYS.length; i++) {
				if (DAYS[i].equals(day)) {
					weekday = i;
				}
			}
			int nth = -1;
			for (int i = 0; i < ORDINALS.length; i++) {
				if (ORDINALS[i].equals(ordinal)) {
					nth = i;
				}
			}
			if (weekday < 0 || (nth < 0 && !ordinal.equals("last"))) {
				throw invalid(ordinal + " " + day);
			}
			Calendar first = (Calendar) c.clone();
			first.set(Calendar.DAY_OF_MONTH, 1);
			int firstDay = 1 + (weekday - (first.get(Calendar.DAY_OF_WEEK) - 1) + 7) % 7;
			int day0 = nth >= 0 ? firstDay + 7 * nth : firstDay + 7 * ((last - firstDay) / 7);
			return day0 <= last ? day0 : -1;
		}

		boolean matches(int value, Calendar c) {
			if (wildcard) {
				return true;
			}
			for (String[] item : items) {
				int low = resolve(item[0], c);
				int high = resolve(item[1], c);
				if (low == -1 || high == -1) {
					continue;
				}
				if (item[2] != null) {
					if (value >= low && value <= high && (value - low) % Integer.parseInt(item[2]) == 0) {
						return true;
					}
				} else if (inRange(value, low, high) || (name.equals("dayOfWeek") && value == 0 && inRange(7, low, high))) {
					return true;
				}
			}
			return false;
		}

		private static boolean inRange(int v, int low, int high) {
			return low <= high ? v >= low && v <= high : v >= low || v <= high;
		}
	}
}
