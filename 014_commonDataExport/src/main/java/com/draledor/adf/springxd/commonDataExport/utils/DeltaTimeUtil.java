/*
 * Turns a seven-part template separated by slashes (year/month/day/hour/minute/second/millisecond)
 * into epoch milliseconds relative to now. Each part either sets that calendar field of the
 * current time or, when negative, subtracts a fixed span. Any other text leaves the field
 * unchanged, and a blank or malformed template yields the current time.
 */
package com.draledor.adf.springxd.commonDataExport.utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DeltaTimeUtil{
	
	public static long formatDeltaTimeByTemplate(String templateStr){
		
		if( StringUtils.isBlank(templateStr)){
			return getNow();
		} 

		// StringUtils.split collapses adjacent slashes, so an empty part leaves fewer than seven
		// tokens and the result falls back to now.
		String[] dateList = StringUtils.split(templateStr, "/");
		long timeL = getDeltaTimeInMillis(dateList);
		return timeL;
	}
	
	public static boolean isNum(String myStr) {
        return myStr.matches("^-?\\p{Digit}+$");
	}
	
	/**
	 * Non-numeric text gives false; bounds are inclusive, so both 0 and 12 pass for min 0 and max
	 * 12.
	 */
	public static boolean isStrInRange(String myStr,int min,int max) {
		boolean isNum = myStr.matches("^-?\\p{Digit}+$");
		if(!isNum)
			return false;
		
        int myNum = Integer.parseInt(myStr);
		if(myNum >= min && myNum <= max)
			return true;
		else
			return false;
	}

	public static long getDeltaTimeInMillis(String[] dateList) {
		if(dateList != null && dateList.length == 7){
			return getDeltaTimeInMillis(dateList[0],dateList[1],
					dateList[2],dateList[3],dateList[4],dateList[5],dateList[6]);
		}else
			return getNow();
	}
	private static long getNow(){
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		return c.getTimeInMillis();
	}
	/*
	 * Values in range set the matching field of the current time;
	 * negative values move the result back by that amount.
	 */
	public static long getDeltaTimeInMillis(String year, String month, String day, String hour,
			String minute, String second, String milliSecond) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());

		// A year of -2 contributes -2*365 days of milliseconds; the long literals keep the product
		// from overflowing int.
		Long yearL = 0L;
		if( isNum(year) &&  isStrInRange(year,1970, 9999) ){ // yyyy
			c.set(Calendar.YEAR, Integer.parseInt(year));
		}else if(isNum(year) && Integer.parseInt(year)<0){
			yearL= yearL + Integer.parseInt(year)*365L*24L*60L*60L*1000L;
		}
		
		Long monthL = 0L;
		// Calendar months are zero-based, so 0 sets January.
		if(isNum(month) && isStrInRange(month,0, 12)){
			c.set(Calendar.MONTH, Integer.parseInt(month));
		}else if(isNum(month) && Integer.parseInt(month)<0){
			monthL= monthL + Integer.parseInt(month)*30L*24L*60L*60L*1000L;
		}

		Long dayL = 0L;
		// Read after year and month are applied, so the allowed day range follows the chosen
		// month.
		int performMax = c.getActualMaximum(Calendar.DATE);
		if( isNum(day) && isStrInRange(day,0, performMax) ){
			c.set(Calendar.DATE, Integer.parseInt(day));
		}else if(isNum(day) && Integer.parseInt(day)<0){
			dayL= dayL + Integer.parseInt(day)*24L*60L*60L*1000L;
		}

		Long hourL = 0L;
		if( isNum(hour) && isStrInRange(hour,0, 24) ){
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		}else if(isNum(hour) && Integer.parseInt(hour)<0){
			hourL= hourL + Integer.parseInt(hour)*60L*60L*1000L;
		}

		Long minuteL = 0L;
		if( isNum(minute) && isStrInRange(minute,0, 59) ){
			c.set(Calendar.MINUTE, Integer.parseInt(minute));
		}else if(isNum(minute) && Integer.parseInt(minute)<0){
			minuteL= minuteL + Integer.parseInt(minute)*60L*1000L;
		}

		Long secondL = 0L;
		if( isNum(second) && isStrInRange(second,0, 59) ){
			c.set(Calendar.SECOND, Integer.parseInt(second));
		}else if(isNum(second) && Integer.parseInt(second)<0){
			secondL= secondL + Integer.parseInt(second)*1000L;
		}

		Long milliSecondL = 0L;
		if( isNum(milliSecond) && isStrInRange(milliSecond,0, 999) ){
			c.set(Calendar.MILLISECOND, Integer.parseInt(milliSecond));
		}else if(isNum(milliSecond) && Integer.parseInt(milliSecond)<0){
			milliSecondL= milliSecondL + Integer.parseInt(milliSecond);
		}

		// Negative offsets are added to the adjusted calendar time; the template -1/0/1/0/0/0/0
		// gives midnight on January 1 of the current year minus 365 days.
		long timeL = c.getTimeInMillis()+yearL+monthL+dayL+hourL+minuteL+secondL+milliSecondL;

		return timeL;
	}

}
