/*
 * Turns a condition string into an ICondition for filtering PDX records. Only the DateToLong form
 * is recognised: a date column checked against a millisecond range. main is a manual check that
 * parses two such conditions and prints whether one sample record passes each.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class ConditionHelper {
	/**
	 * Creates a cache before building the PDX instance, then tests the date 6/10/2013 against a
	 * 2013 window and a 2014 window.
	 */
	public static void main(String[] args) {

		CacheFactory cf = new CacheFactory();
		cf.create();

		JsonObject js = JsonObject.create();
		js.append("col1", "6/10/2013");
		long min = DateUtil.stringToDate("01/01/2013", "dd/MM/yyyy").getTime();
		long max = DateUtil.stringToDate("01/12/2013", "dd/MM/yyyy").getTime();
		PdxInstanceImpl pdx = (PdxInstanceImpl) PdxUtils.fromJson(js.toJson());

		ICondition ic = ConditionHelper.parse("@DateToLong,col1,dd/MM/yyyy," + min + "," + max);
		boolean bl = ic.filter(pdx);
		System.out.println(bl);

		min = DateUtil.stringToDate("01/01/2014", "dd/MM/yyyy").getTime();
		max = DateUtil.stringToDate("01/12/2014", "dd/MM/yyyy").getTime();

		ic = ConditionHelper.parse("@DateToLong,col1,dd/MM/yyyy," + min + "," + max);
		bl = ic.filter(pdx);
		System.out.println(bl);

	}

	public final static ICondition parse(String condition) {
		int i = condition.indexOf("DateToLong");
		if (i != -1) {
			String str[] = condition.split(",");
			if (str.length != 5) {
				throw new ADFException(
						"Condition " + condition + " not enough parameters,smaple:@DateToLong,column1,mm/dd/yyyy,min,max");
			}
			String column = str[1].trim();
			String fmt = str[2].trim();
			long min = NumberUtils.toLong(str[3].trim());
			long max = NumberUtils.toLong(str[4].trim());

			DateToLongCondition cond = new DateToLongCondition();
			cond.column = column;
			cond.fmt = fmt;
			cond.min = min;
			cond.max = max;
			return cond;
		}
		LogUtil.getCoreLog().warn("Only DateToLong supported for now!");
		return null;

	}
}
