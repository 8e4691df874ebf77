/*
 * Rebuilds new PDX values before a create or update so that they carry reserved audit fields: a
 * deleted flag, insert and update times, and insert and update user names. For updates and
 * destroys it also stores the old value's serialized bytes in the ADFCallbakParam tied to the
 * event. Regions switched off through CacheWriterSwitch are skipped, and so are values that are
 * not PdxInstance.
 */
package com.draledor.adf.grid.support.listener;

import com.gemstone.gemfire.cache.CacheWriterException;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.util.CacheWriterAdapter;
import com.gemstone.gemfire.internal.cache.EntryEventImpl;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.gemstone.gemfire.pdx.internal.PdxType;
import com.gemstone.gemfire.pdx.internal.PdxWriterImplExt;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.manager.hotdeploy.ADFHotDeploy;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.commons.lang.StringUtils;

@ADFHotDeploy
public class ADFCacheWriterImpl extends CacheWriterAdapter {
	
	/**
	 * True when every field name of newType also exists in oldType; with old {a,b,c}, new {a,b}
	 * gives true and new {a,d} gives false.
	 */
	public boolean compatible(PdxType oldType, PdxType newType) {
		Boolean result = new Boolean(oldType.getFieldNames().containsAll(newType.getFieldNames()));
		return result;
	}
	
	public void beforeCreate(EntryEvent event) throws CacheWriterException {
		addExtraField(event);
	}

	private void addExtraField(EntryEvent event) {
		if (CacheWriterSwitch.disableWrite(event.getRegion().getFullPath()) ) {
			return;
		}
		if (! (event.getNewValue()  instanceof PdxInstance) ) {
			return;
		}
		try {
			// An empty or null user id becomes "", so both user-name fields are always written as
			// strings.
			ADFCallbakParam param = ADFCallbakParam.getADFCallbakParam(event.getCallbackArgument());
			LogUtil.getCoreLog().debug("adf cache writer, callback arguments: {}", param.getCallbackArgs());
			String userName = StringUtils.defaultIfEmpty(param.getUserId(), "");
			PdxInstanceImpl newPdx =  (PdxInstanceImpl) event.getNewValue();
			// Null on a create, or when the stored value is not PDX; reservedValue then falls back
			// to its defaults.
			PdxInstance oldPdx = event.getOldValue() instanceof PdxInstance ? (PdxInstance) event.getOldValue() : null;
			PdxWriterImplExt w = PdxWriterImplExt.create();
			if (w != null){
				// an update keeps a deleted flag the new value itself carries; a put without it is live again
				w.addField(ReservedFields.DELETED_FLAG, oldPdx == null ? Boolean.FALSE : reservedValue(newPdx, ReservedFields.DELETED_FLAG, Boolean.FALSE));
				// One timestamp feeds both fields, so on a create INSERT_TIME equals UPDATE_TIME.
				long time = System.currentTimeMillis();
				// An existing non-null insert time and insert user are carried over from the old
				// value. For example, old INSERT_TIME 1000 with now 2000 yields INSERT_TIME 1000
				// and UPDATE_TIME 2000.
				w.addField(ReservedFields.INSERT_TIME, reservedValue(oldPdx, ReservedFields.INSERT_TIME, Long.valueOf(time)));
				
				w.addField(ReservedFields.UPDATE_TIME, time);
				w.addField(ReservedFields.INSERT_USER_NAME, reservedValue(oldPdx, ReservedFields.INSERT_USER_NAME, userName));
				w.addField(ReservedFields.UPDATE_USER_NAME, userName);
				EntryEventImpl e = (EntryEventImpl) event;
				w.makePdxInstance(null, newPdx);
				// Swapping the event's new value is what makes the region store the augmented
				// instance; it relies on the event being an EntryEventImpl.
				e.setNewValue(w.getPdxInstance());
				LogUtil.getCoreLog().debug("Before create add DELETED_FLAG,INSERT_TIME,INSERT_UNAME fields.");
			} else {
				LogUtil.getCoreLog().error("Failed to add DELETED_FLAG,INSERT_TIME fields before create.");
			}
		} catch(Exception e){
			LogUtil.getCoreLog().warn(e);
			// Logged and rethrown, so a failure here reaches the cache operation instead of
			// storing a value without the audit fields.
			throw e;
		}
	}
	
	/**
	 * Returns the field's value only when pdx is non-null, declares the field and holds a non-null
	 * value there; otherwise it returns defaultValue.
	 */
	private static Object reservedValue(PdxInstance pdx, ReservedFields field, Object defaultValue) {
		String name = field.fieldName();
		return pdx != null && pdx.hasField(name) && pdx.getField(name) != null ? pdx.getField(name) : defaultValue;
	}
	
	/**
	 * Audit fields are added before the old value is captured, so the new value is already
	 * rewritten when the old bytes are stored.
	 */
	public void beforeUpdate(EntryEvent event) throws CacheWriterException {
		addExtraField(event);
		ADFCallbakParam param = ADFCallbakParam.getADFCallbakParam(event);
		if (event.getSerializedOldValue() != null) {
			param.setSerializedOldValue(event.getSerializedOldValue().getSerializedValue());
		} else if (event.getOldValue() != null) {
			byte[] bytes = EntryEventImpl.serialize(event.getOldValue());
			param.setSerializedOldValue(bytes);
		}
		return;
	}
	
	public void beforeDestroy (EntryEvent event) throws CacheWriterException {
		ADFCallbakParam param = ADFCallbakParam.getADFCallbakParam(event);
		if (event.getSerializedOldValue() != null) {
			param.setSerializedOldValue(event.getSerializedOldValue().getSerializedValue());
		} else if (event.getOldValue() != null) {
			byte[] bytes = EntryEventImpl.serialize(event.getOldValue());
			param.setSerializedOldValue(bytes);
		}
		return;
	}

}
