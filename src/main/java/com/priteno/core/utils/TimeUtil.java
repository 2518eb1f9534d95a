/*
 * Estimates server time by storing a server timestamp together with the client clock at the same
 * moment, then adding the client time that has passed since. It also shifts dates from the
 * device's time zone to a stored server zone. setBaseTime must run first, because both
 * getCurrentTime and DateTimeConvertToServer read the singleton's fields.
 */
package com.priteno.core.utils;

import com.easemob.applib.utils.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {
	
	private static TimeUtil instance = null;
	private String serverTimezone;
	private long serverTime;
	public long clientTime;
	
	public static TimeUtil getInstance() {
		if (instance == null) {
			instance = new TimeUtil();
		}
		return instance;
	}
	
	public void setBaseTime(String serverTimeStamp,String serverTimeZone){
		SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  try { 
			// The timestamp is parsed in the device's default zone. If parsing fails, serverTime
			// keeps its previous value (0 at first), but clientTime is still reset.
			Date serverTime = format.parse(serverTimeStamp);
			this.serverTime = serverTime.getTime();
		  } catch (ParseException e) {
			  e.printStackTrace();
		  }
		this.serverTimezone = serverTimeZone;
		this.clientTime = System.currentTimeMillis();
	}
	
	
	public long getCurrentTime(){
		// Example: a server time of 1,000,000 ms recorded at client time 400,000, with the client
		// now at 403,000, gives 1,003,000.
		return System.currentTimeMillis() - clientTime + serverTime;
	}
	
	
	/**
	 * 将一个本地时间（调用此方法的客户端时间），转换为服务器端时间(按照距GMT时差)
	 * @param tm
	 * @return
	 */
	public Date DateTimeConvertToServer(Date tm)
	{
		if (tm == null) 
		{
			return null;
		}
		
		int offset = getDiffTimeZoneRawOffsetStd(TimeZone.getDefault().getID());
		

		// Removes the device zone's current offset and then adds the server zone's offset. For
		// example, a device at +8h and a server at +0h moves the time back by 8 hours.
		Date temp = new Date(tm.getTime() - offset);
		
		if (!CommonUtils.isNullOrEmpty(this.serverTimezone)) 
			temp = new Date (temp.getTime() + getDiffTimeZoneRawOffsetStd(serverTimezone));
		
		return temp;
	}

	private int getDiffTimeZoneRawOffsetStd(String timeZoneId)
	{
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);

		Calendar c1 = GregorianCalendar.getInstance(timeZone);

		return timeZone.getOffset(c1.getTimeInMillis());

	}
	
}
