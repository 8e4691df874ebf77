/*
 * Declares remote calls run with the ON_SERVERS invocation type: one lists senders, and the other
 * two close or remove a sender named by a string, each reporting a boolean.
 */
package com.draledor.adf.connector.adf.client;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

import java.util.List;

@RemoteServiceApi("/adf/connector/adf/AdfSenderService")
public interface IAdfSenderService {

    String ID = "/adf/connector/adf/AdfSenderService";

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    List<String> getAllSender();

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    boolean closeSender(String sender);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    boolean removeSender(String sender);

}
