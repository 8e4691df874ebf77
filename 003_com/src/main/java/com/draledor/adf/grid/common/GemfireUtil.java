package com.draledor.adf.grid.common;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.distributed.internal.DM;
import com.gemstone.gemfire.distributed.internal.DistributionManager;
import com.gemstone.gemfire.distributed.internal.InternalDistributedSystem;
import com.gemstone.gemfire.distributed.internal.membership.InternalDistributedMember;

import java.util.Set;

/**
 * Look-ups on the GemFire distributed system of this member.
 */
public class GemfireUtil {

	/**
	 * A data member of the distributed system (a normal member that hosts no locator, so not a
	 * locator nor an admin member), or null when there is none.
	 */
	public static DistributedMember getAnyMemberOnServerSide() {
		InternalDistributedSystem ds = (InternalDistributedSystem) CacheFactory.getAnyInstance().getDistributedSystem();
		DM dm = ds.getDistributionManager();
		Set<InternalDistributedMember> locators = dm.getAllHostedLocators().keySet();
		for (Object o : dm.getNormalDistributionManagerIds()) {
			InternalDistributedMember member = (InternalDistributedMember) o;
			if (member.getVmKind() == DistributionManager.NORMAL_DM_TYPE && !locators.contains(member)) {
				return member;
			}
		}
		return null;
	}
}
