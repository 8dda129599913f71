package com.pririlio.common;

import java.util.Calendar;
import java.util.Date;

/**
 * Daylight saving time rule, given as a 10 character string:
 * offset in hours, switch hour, then the date on which saving time ends and
 * the date on which it starts. Each date is a month letter ('A' is January),
 * a day type ('D', 'A' or 'X') and two parameter characters.
 * A rule starting with '0' means no daylight saving time.
 */
public class Dst
{
	private String		rule;
	
	public Dst(String rule)
	{
		if (checkRule(rule))
			this.rule = rule;
		else
			clear();
	}
	
	public Dst()
	{
		clear();
	}
	
	private boolean checkRule(String r)
	{
		boolean ok = false;
		
		if (r.length() == 10)
		{
			if (r.charAt(0) == '0')
				ok = true;
			else
			{
				// A lowercase letter decodes as a negative offset, so 'a' is -1; only -3 to 3 is
				// accepted.
				int i = decodeInt(r.charAt(0));
				if (i >= -3 && i <= 3)
				{
					// switch hour
					i = decodeDay(r.charAt(1)) - 1;
					if (i < 0 || i > 24)
						ok = false;
					else
					{
						ok = true;
						// two dates, 4 characters each
						int pos = 2;
						String flags = new String ("DXA");
						for (int b = 0;b < 2;b++)
						{
							i = r.charAt(pos) - 'A';
							if (i < 0 || i > 12)
								ok = false;
							else
							{
								pos++;
								if (flags.indexOf(r.charAt(pos)) < 0)
									ok =false;
								else
								{
									pos++;
									// skip the two parameter characters
									pos += 2;
								}
							}
						}
					}
				}
			}
		}
		return ok;
	}

	//===================================================================================

	public String getRule()
	{
		return rule;
	}

	//===================================================================================
	
	public boolean isDst(Date date)
	{
		int ofs = getOffset(date);
		return ofs != 0;
	}

	private int dayOfWeek(int y,int m,int d)
	{
		int dow = 7;
		// Dates that do not exist return 0, which matches no weekday code, so callers skip them.
		if (d > 30 && (m == 4 || m == 6 || m == 9 || m == 11))		// if month is short
			dow = 0;
		else
		{
			// if month is February
			if (m == 2 && d > 28)
			{
		        if ((y % 4) != 0 || d > 29)       // year is not a leap year, or past February 29
					return 0;
		        else
				if ((y % 100) == 0 && (y % 400) != 0)		// year is a centurial not divisible by 400
		            return 0;
			}
			// Rough day count from year 1 with 30-day months, corrected below; a result divisible
			// by 7 is left as 7, so weekdays run 1 to 7.
			int days = (y - 1) * 365 + ((y - 1) / 4) + (m-1) * 30 + (d - 11);
			int t = (y - 1) / 100 - 16;
			if (t > 0)
				days -= t; 
			t = (y - 1) / 400 - 4;
			if (t > 0)
				days += t;
			int mm = 0;
			for (int j=1;j <= m-1;j++)		// for all the months prior to the given month
			{
				mm++;
				if (mm == 1 || mm == 3 || mm == 5 || mm == 7 ||		// the ones with 31 days
				    mm == 8 || mm == 10 || mm == 12)
					days++;
				else
				
				if (mm == 2)		// if February
				{
					if ((y % 4) == 0)		// and a leap year
					{
						if (y > 1752)		// Gregorian year
	           			{
							if ((y % 100) == 0)		// centurial year: leap only if divisible by 400
	               			{
								days -= 2;
								if ((y % 400) == 0)
									days++;
	               			}
							else		// leap year, one day shorter than 30
								days--;
	           			}
						else		// leap year, one day shorter than 30
							days--;
					}
					else
						days -= 2;		// not a leap year, two days shorter than 30
				}
			}
			if ((days % 7) != 0)
				dow = (days % 7);
		}
		return dow;
	}

	public static int decodeInt(char ch)
	{
		int r = 0;
		if (ch >= 'a' && ch <= 'z')
			r = (ch - 'a' + 1) * -1;
		else if (ch >= '0' && ch <= '9')
			r = ch - '0';
		return r;
	}
	
	public static int decodeDay(char ch)
	{
		int r = 0;
		if (ch >= 'a' && ch <= 'z')
			r = ch - 'a' + 1;
		else if (ch >= '0' && ch <= '4')
			r = ch - '0' + 27;
		return r;
	}
	
	private int calcDay(int y,int m, char val1,char val2,char dayOfWeek)
	{
		int day = 0;
		if (val1 == 'D')
		{
			int dow = decodeInt(val2);
			// The weekday character maps '1' to 1 through '7' to 7, matching what dayOfWeek
			// returns.
			int ofw = dayOfWeek - '0';
			if (dow > 0)
			{
				// Counts matching weekdays from the 1st; with val2 '2' the second match is
				// returned. If fewer matches exist, the last day tried (31) is returned.
				for (int i = 1;i <= 31 && dow > 0;i++)
				{
					day = i;
					int dw = dayOfWeek(y,m,i);
					if (dw == ofw)
						dow--;
				}
			}
			else if (dow < 0)
			{
				dow *= -1;
				// A negative count, from a lowercase letter, searches back from the 31st, so 'a'
				// gives the last such weekday of the month.
				for (int i = 31;i > 0 && dow > 0;i--)
				{
					day = i;
					int dw = dayOfWeek(y,m,i);
					if (dw == ofw)
						dow--;
				}
			}
		}
		else if (val1 == 'A')
		{
			int dow = decodeDay(val2);
			int ofw = dayOfWeek - '0';
			// Finds the first matching weekday on or after the given day, at most seven days
			// ahead; returns 0 if none falls within the month.
			for (int i = 0;i < 8 && dow + i <= 31;i++)
			{
				if (dayOfWeek(y,m,dow + i) == ofw)
				{
					day = dow + i;
					break;
				}
			}
		}
		else if (val1 == 'X')
		{
			// Fixed date: two digits such as '1','5' give day 15.
			day = (val2 - '0') * 10 + (dayOfWeek - '0');
		}

		return day;
	}

	public int getOffset(Date date)
	{
		int offset = 0;
		if (rule.charAt(0) == '0')
			offset = 0;
		else
		{
			offset = decodeInt(rule.charAt(0));
			// The switch hour comes from decodeDay minus one, so 'a' is hour 0 and '4' gives 30;
			// checkRule accepts only 0 to 24.
			int delay = decodeDay(rule.charAt(1)) - 1;
			// Month letters become zero-based indexes to match Calendar.MONTH, with 'A' as 0.
			int moffs = rule.charAt(2) - 'A';
			int mofe = rule.charAt(6) - 'A';

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			int y = cal.get(Calendar.YEAR);
			int m = cal.get(Calendar.MONTH);
			int d = cal.get(Calendar.DATE);
			int h = cal.get(Calendar.HOUR_OF_DAY);
			
			// In a switch month the offset depends on the day and hour; every other month is
			// decided by the month alone.
			if (m == mofe || m == moffs)
			{
				if (m == mofe)	// month in which saving time starts
				{
					int day = calcDay(y,m + 1,rule.charAt(7), rule.charAt(8), rule.charAt(9));

					if (d < day)
						offset = 0;
					else if (d == day && h < delay)
						offset = 0;
				}
				else	// month in which saving time ends
				{
					int day = calcDay(y,m + 1,rule.charAt(3), rule.charAt(4), rule.charAt(5));

					if (d >= day)
					{
						if (d > day)
							offset = 0;
						else if (h >= delay)
							offset = 0;
					}
				}
			}
			else if (mofe < moffs)
			{
				if (m <= mofe || m >= moffs)
					offset = 0;
			}
			else
			{
				if (m > moffs && m < mofe)
					offset = 0;
			}
			
			
		}
		return offset;
	}

	private void clear()
	{
		// Ten characters long, so the rule keeps the length checkRule requires and its leading '0'
		// turns offsets off.
		rule = "0---------";
	}

}
