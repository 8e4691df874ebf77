package com.draledor.adf.grid.auth;

/**
 * Names of the grid security model.
 */
public class AuthKeyConstants {

	/**
	 * What a role is granted on an object: allowed, refused, or decided by the groups it belongs
	 * to.
	 */
	public enum GridPermission {
		ALLOW, NO_ALLOW, DEPENDS_ON
	}

	/**
	 * Read, write, masked (column) read, function execute.
	 */
	public enum Operations {
		OPERATION_R, OPERATION_W, OPERATION_M, FUNCTION_E
	}

	/**
	 * Functions any authenticated user may execute.
	 */
	public enum PublicFunctions {
		;

		private final String value;

		private PublicFunctions(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Region paths any authenticated user may read and write.
	 */
	public enum PublicRegions {
		;

		private final String value;

		private PublicRegions(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * MBean "service" key properties whose MBeans any authenticated user may use.
	 */
	public enum PublicMBeanServiceNames {
		;

		private final String value;

		private PublicMBeanServiceNames(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
