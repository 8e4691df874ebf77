/*
 * Serializable outcome of an admin call that carries a success flag, an optional message, and
 * either result data or the exception that caused a failure. No constructor fills both data and
 * exception.
 */
package com.draledor.adf.grid.support.management.function;

import java.io.Serializable;

public class FunctionResult implements Serializable {
    private boolean success;
    private String message;
    private Object resultData=null;
    private Throwable ex;

    public FunctionResult(boolean success, String msg,Object resultData) {
        if(resultData!=null)
            this.resultData=resultData;
        this.success = success;
        this.message = msg;
    }

    public FunctionResult(boolean success) {
        // With a null third argument Java picks the more specific Throwable overload, so the
        // result has a null message, data and exception.
        this(success, null,null);
    }

    public FunctionResult(boolean success, String msg) {
        // This also resolves to the Throwable constructor, which leaves resultData null.
        this(success, msg,null);
    }

    public FunctionResult(boolean success, String msg, Throwable e) {
        this.success = success;
        this.message = msg;
        this.ex = e;
    }

    public FunctionResult(boolean success, Throwable e) {
        this(success, null, e);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getResultData(){
        return resultData;
    }

    public Throwable exception() {
        return ex;
    }
}
