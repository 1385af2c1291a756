/*
 * Checks how ScheduleExpressionInterpretor finds the next timeout after a given date. The cases
 * are the "Last" day of a leap-year February, a day-of-month and a day-of-week that are both
 * restricted, an increment counted from its start value, and an out-of-range value refused at
 * construction. Every field a test leaves unset keeps the ScheduleExpression default, which is
 * midnight for the time fields.
 */
package jeus.ejb.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.ejb.ScheduleExpression;

import org.junit.jupiter.api.Test;

class ScheduleExpressionInterpretorTest {
	/**
	 * Takes a one-based month and converts it to GregorianCalendar's zero-based month, so at(2024,
	 * 2, 29, ...) means February 29.
	 */
	private static Date at(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
	}

	private static Date next(ScheduleExpression e, Date after) {
		return new ScheduleExpressionInterpretor(e).getNextTimeout(after);
	}

	@Test
	void lastDayOfFebruaryInALeapYear() {
		// In 2024 the last day of February is the 29th, and the unset hour and minute make the
		// result midnight.
		assertEquals(at(2024, 2, 29, 0, 0), next(new ScheduleExpression().month("Feb").dayOfMonth("Last"), at(2024, 1, 10, 0, 0)));
	}

	@Test
	void aRestrictedDayOfMonthOrDayOfWeekEitherFires() {
		// 2024-01-01 is a Monday: the Friday the 5th comes before the 13th
		assertEquals(at(2024, 1, 5, 0, 0), next(new ScheduleExpression().dayOfMonth("13").dayOfWeek("Fri"), at(2024, 1, 1, 12, 0)));
	}

	@Test
	void anIncrementStartsFromItsFirstValue() {
		// The minute values 5/15 are 5, 20, 35 and 50, so after 10:07 the next one is 10:20.
		// hour("*") is needed because the default hour of 0 would otherwise exclude 10 o'clock.
		assertEquals(at(2024, 1, 1, 10, 20), next(new ScheduleExpression().hour("*").minute("5/15"), at(2024, 1, 1, 10, 7)));
	}

	@Test
	void aValueOutOfRangeIsRefused() {
		// Minutes range over 0 to 59, so the expression is rejected when the interpretor is built,
		// before any timeout is asked for.
		assertThrows(IllegalArgumentException.class, () -> new ScheduleExpressionInterpretor(new ScheduleExpression().minute("61")));
	}
}
