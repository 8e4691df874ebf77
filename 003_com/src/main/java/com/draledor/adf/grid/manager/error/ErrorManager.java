/*
 * Gives access to a shared async-queue error logger and turns an exception into the text of its
 * full stack trace.
 */
package com.draledor.adf.grid.manager.error;

import com.draledor.adf.grid.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ErrorManager {

    private final static ErrorManager INST = new ErrorManager();

    public final static String SOURCE = "source";

    public final static String UUIDKEY = "uuid";

    public final static String DATA = "data";

    public final static String MSG = "msg";

    /**
     * One logger instance is shared by every caller of asyncQueueError.
     */
    private static AQErrorManager aq = new AQErrorManager();


    public static final AQErrorManager asyncQueueError() {
        return aq;
    }


    /**
     * Starts from the message and replaces it with the printed stack trace; if printing fails,
     * only the message is returned. The bytes are decoded with the platform default charset.
     */
    public String getExceptionInfo(Exception e) {

        String errorMsg = e.getMessage();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream pout = new PrintStream(out);
            e.printStackTrace(pout);

            errorMsg = new String(out.toByteArray());

            pout.close();
            out.close();
        } catch (Exception ex) {
            LogUtil.getCoreLog().error("Log error:{}", ex);
        }

        return errorMsg;
    }


}
