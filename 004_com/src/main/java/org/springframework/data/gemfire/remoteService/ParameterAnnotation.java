package org.springframework.data.gemfire.remoteService;

/**
 * A parameter annotation the caller's side handles (path, filters, collector, invoke type), the
 * argument types it accepts, and the position of the parameter carrying it in the method being
 * called (-1 when none does).
 */
public class ParameterAnnotation {

	private final Class<?> annotationType;
	private final Class<?>[] acceptTypes;
	public int position = -1;

	public ParameterAnnotation(Class<?> annotationType, Class<?>[] acceptTypes) {
		this.annotationType = annotationType;
		this.acceptTypes = acceptTypes;
	}

	public Class<?> getAnnotationType() {
		return annotationType;
	}

	/**
	 * True when a parameter of the given type can carry this annotation.
	 */
	public boolean accepts(Class<?> type) {
		for (Class<?> accept : acceptTypes) {
			if (accept.isAssignableFrom(type)) {
				return true;
			}
		}
		return false;
	}
}
