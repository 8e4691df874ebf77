/*
 * Computes a ship-date window for sales-history queries as a map of epoch-millisecond bounds under
 * the keys "startDate" and "endDate". The end is one day past the given MM/dd/yyyy date, or one
 * day past today when no date is given, and the start lies the requested number of months before
 * that end.
 */
package com.draledor.adf;

import com.draledor.adf.grid.common.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AtomShipDateUtil
{
	// exclusive end date: the day after the given date, or tomorrow when none is given
	private static Date getSalesHistoryEndDate(String endDateStr){
        Date endDate = null;
        if(!StringUtils.isBlank(endDateStr))
        {
            endDate = DateUtil.parse(endDateStr, "MM/dd/yyyy" );
        }
        
        long dayAfterEndMillis = 0;
        if( endDate == null ){
            // A blank string, or one that does not parse, leaves endDate null, so the end falls
            // back to one day past today.
            dayAfterEndMillis  = DateUtil.addDay( DateUtil.today() , 1 );
        }else{
            dayAfterEndMillis  = DateUtil.addDay( endDate.getTime() , 1 );
        }
        
        return new Date(dayAfterEndMillis);
    }
    
    private static Date minusMonths( Date endDate, int months ){
        Calendar c = Calendar.getInstance();
        c.setTime( endDate );  
        // Calendar clamps the day of month, so a May 31 end minus 3 months gives February 28 or
        // 29.
        c.add( Calendar.MONTH, -months );
        
        return c.getTime();
    }
    
	public static Map<String, Long> calcuteShipDateFilter( String endDateStr, int months )
	{
		Date endDate = getSalesHistoryEndDate( endDateStr );
		// Zero or negative months mean the 12-month default, so ("", 0) spans one year ending one
		// day past today.
		if( months <= 0 ){
		    months = 12; //default
		}
		
		Date startDate = minusMonths( endDate, months );
		
		long startDateL = startDate.getTime();
		long endDateL = endDate.getTime();
		
		Map<String, Long> resultMap = new HashMap<>();
		resultMap.put("startDate", startDateL);
		resultMap.put("endDate", endDateL);
		
		return resultMap;
	}
	
	public static void main(String[] args)
	{
		Map<String, Long> map = calcuteShipDateFilter("06/30/2017", 36);
		System.out.println(DateUtil.format(new Date(map.get("startDate")), "yyyy-MM-dd"));
		System.out.println(DateUtil.format(new Date(map.get("endDate")), "yyyy-MM-dd"));
	}
}
