/*
 * Records a failed async-queue event in two raw-data paths. The event's value is stored under a
 * key built from its JSON key and the given path. A status record with source, timestamps and
 * exception text goes to the shared error history path.
 */
package com.draledor.adf.grid.manager.error;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.draledor.adf.client.api.remote.RawDataHelper;
import com.draledor.adf.client.api.remote.RawDataTemplate;
import com.draledor.adf.grid.utils.JsonUtils;

public class AQErrorManager implements IErrorManager<AsyncEvent> {

    private static final String AQ_ERR_PATH="/_ADF/ERRORDATAAQ";

    @Override
    public void logError(String source, String path, AsyncEvent event, Exception e) {


        ErrorDataKey<String> errorKey = new ErrorDataKey<String>();

        // The key is stored as JSON text, so keys of any type become strings inside ErrorDataKey.
        String jk = JsonUtils.objectToJson(event.getKey());

        errorKey.setOriginKey(jk);

        errorKey.setPath(path);

        RawDataTemplate tpl = RawDataHelper.getInstance().createTemplate(AQ_ERR_PATH);

        // Only the first value seen for a given key and path is kept; later events with the same
        // key leave it untouched.
        if (!tpl.containsKey(errorKey)) {
            // Log error data
            tpl.put(errorKey, event.getDeserializedValue());
        }

        ErrorStatValue value = new ErrorStatValue();
        value.setCreated(System.currentTimeMillis());
        value.setUpdated(System.currentTimeMillis());
        value.setErrorKey(jk);
        value.setPath(errorKey.getPath());
        value.setSource(source);
        value.setStatus(ErrorStatus.logged.name());

        if (e != null) {
            value.setException(e.toString());
        }


        // Unlike the data entry, the history record is overwritten each time, so it holds the
        // latest occurrence. ERR_HISTORY comes from IErrorManager.
        RawDataTemplate tplHistory = RawDataHelper.getInstance().createTemplate(ERR_HISTORY);

        tplHistory.put(errorKey, value);


    }


}
