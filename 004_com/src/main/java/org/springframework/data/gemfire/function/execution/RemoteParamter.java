package org.springframework.data.gemfire.function.execution;

/**
 * What a remote service call names: the region path, the service id, the method with its
 * parameter types and arguments, the position of the filters argument (-1 for none), and the
 * namespace and version of the caller's execution context. Clients send it Kryo-encoded, without
 * args and types, which travel beside it.
 */
public class RemoteParamter {

	private String path;
	private String serviceId;
	private String methodName;
	private Object[] args;
	private Class<?>[] paramTypes;
	private int filterPos = -1;
	private String namespace;
	private String version;

	public RemoteParamter() {
	}

	public RemoteParamter(String path, String serviceId, String methodName, Object[] args, Class<?>[] paramTypes,
			int filterPos) {
		this.path = path;
		this.serviceId = serviceId;
		this.methodName = methodName;
		this.args = args;
		this.paramTypes = paramTypes;
		this.filterPos = filterPos;
	}

	public String getPath() {
		return path;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public Class<?>[] getParamTypes() {
		return paramTypes;
	}

	public void setParamTypes(Class<?>[] paramTypes) {
		this.paramTypes = paramTypes;
	}

	public int getFilterPos() {
		return filterPos;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
