package kd.bd.mpdm.common.mftorder.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalendarUtils {
	/**
	 * The org's most recent work date on or before the date: the date itself on a workday, else the
	 * nearest earlier workday. The off days are kept in the org's work calendar, mpdm_calendar, one
	 * object per day; with no org every day is a workday.
	 */
	public static Date getRecentleWorkDate(DynamicObject org, Date date) {
		if (org == null) {
			return date;
		}
		Set<LocalDate> offDays = new HashSet<LocalDate>();
		for (DynamicObject offDay : BusinessDataServiceHelper.load("mpdm_calendar", "org,date",
				new QFilter[] { new QFilter("org", "=", org.getPkValue()) })) {
			offDays.add(toDateTime(offDay.getDate("date")).toLocalDate());
		}
		LocalDateTime given = toDateTime(date);
		LocalDateTime day = given;
		while (offDays.contains(day.toLocalDate())) {
			day = day.minusDays(1);
		}
		return day.equals(given) ? date : Date.from(day.atZone(ZoneId.systemDefault()).toInstant());
	}

	private static LocalDateTime toDateTime(Date date) {
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}
}
