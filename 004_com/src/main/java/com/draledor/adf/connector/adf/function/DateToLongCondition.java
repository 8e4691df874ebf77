/*
 * Filters a PDX record by parsing one text column as a date with the fmt pattern, and accepts the
 * record when its epoch milliseconds fall in the half-open range from min up to max.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DateToLongCondition implements ICondition {
    long min;
    long max;
    String column;
    String fmt;

    /**
     * One shared instance is handed out, so column, fmt, min and max are shared by every caller of
     * getInstance.
     */
    private static DateToLongCondition INST = new DateToLongCondition();

    public static DateToLongCondition getInstance() {
        return INST;
    }

    @Override
    public boolean filter(PdxInstanceImpl pdx) {
        // A null field logs an error and rejects the record. A blank or unparsed value rejects it
        // without logging. Example: with min=1000 and max=2000, the values 1000 and 1999 pass and
        // 2000 fails.
        Object v = pdx.getField(column);
        if (v != null) {
            if (StringUtils.isNotBlank(v.toString())) {
                Date dt = DateUtil.stringToDate(v.toString(), fmt);
                if (dt != null) {
                    long l = dt.getTime();
                    if (l >= min && l < max) {
                        return true;
                    }
                }
            }
        } else {
            LogUtil.getCoreLog().error("Column:" + column + " not exist, pdx:" + PdxUtils.toJson(pdx));
        }
        return false;
    }
}
