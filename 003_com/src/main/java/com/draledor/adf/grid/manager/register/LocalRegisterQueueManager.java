/*
 * Applies queued GridObjectEntry items through LocalRegisterManager.updateObject. Any exception
 * becomes false, so the base queue retries the entry. Only the RegisterEntry overload of
 * offerAndSubmit does work; the string overloads are empty and the periodic task is switched off.
 */
package com.draledor.adf.grid.manager.register;

import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

public class LocalRegisterQueueManager extends AbstractRegisterQueueManager implements RegisterQueueManager {

	@Override
	void scheduleTaskProcess() {

	}

	@Override
	boolean queueEntryProcess(RegisterEntry entry) {
		// Serializes the entry to JSON for the log before the cast, so this runs even for an entry
		// that then fails the cast.
		LogUtil.getCoreLog().debug("local register entry process , {}", JsonUtils.objectToJson(entry));
		GridObjectEntry objectEntry = (GridObjectEntry) entry;
		try {
			LocalRegisterManager.getInstance().updateObject(objectEntry.objName, objectEntry.objectType, objectEntry.valid);
            return true;
        } catch (Exception e) {
            return false;
        }
	}

	public static class GridObjectEntry extends RegisterEntry {
		protected String objName;
        protected GridObjectType objectType;
        /**
         * Defaults to VALID unless setValid is called before submission.
         */
        protected ValidStatus valid = ValidStatus.VALID;

		public GridObjectEntry(String objName, GridObjectType objectType) {
			this.objName = objName;
			this.objectType = objectType;
		}

		public void setValid(ValidStatus valid) {
			this.valid = valid;
		}

        public String getObjName() {
            return objName;
        }
    }

	@Override
	protected boolean scheduleTaskEnabled() {
		return false;
	}

	@Override
	public void offerAndSubmit(String objectName, ActiveStatus status) {
	}
	@Override
	public void offerAndSubmit(String objectName) {
	}

	@Override
	public void offerAndSubmit(RegisterEntry entry) {
		super.offerAndSubmit(entry);
	}

}
