/*
 * Base for records that expose an integer id and a text date and sort by that date, newest first.
 * Each comparison parses both dates again, first with a fixed pattern and then as ISO 8601.
 */
package ru.tornevio.dto;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public abstract class IData implements Comparable<IData>, Serializable
{
	public abstract Integer getId();

	public abstract void setId(Integer id);

	public abstract String getDate();


	@Override
	public int compareTo(IData another)
	{
		// Returns 1 when this record is older than the other one, so sorting puts later dates
		// ahead. A record whose date is null or cannot be parsed compares as equal to any other
		// record.
		int iReturn = 0;
		Date myDate = getDate(getDate());
		Date comparedDate = getDate(another.getDate());
		if(myDate == null || comparedDate == null)
		{
			return iReturn;
		}
		if (myDate.before(comparedDate))
		{
			Log.d("AAAAAA", myDate.toString() + "<" + comparedDate.toString());
			iReturn = 1;
		}
		else if (comparedDate.before(myDate))
		{
			Log.d("AAAAAA", myDate.toString() + ">" + comparedDate.toString());
			iReturn = -1;
		}
		else
		{
			Log.d("AAAAAA", myDate.toString() + "=" + comparedDate.toString());
			iReturn = 0;
		}

		return iReturn;
	}

	private static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

	private Date getDate(String stringDate)
	{
		Date formattedDate = null;
		if(stringDate == null)
		{
			return formattedDate;
		}
		// A new formatter on every call means no formatter state is shared between parses.
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE);
		try
		{
			formattedDate = formatter.parse(stringDate);
		}
		catch (ParseException ex)
		{
			// пробуем парсить другим способом, как дату в формате ISO 8601
			try
			{
				DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser(); // to parse the string
				DateTime dt = dtf.parseDateTime(stringDate);
				formattedDate = dt.toDate();
			}
			catch (Exception e)
			{
			}
		}
		return formattedDate;
	}
}
