package com.draledor.adf.client.api;

import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.Set;

/**
 * Chooses where the next call of a remote service runs. Each onXxx method returns the service
 * (T) whose method calls then execute there; withResultCollector and setHasResults configure the
 * call and return this.
 */
public interface IRemoteService<T> {

	/**
	 * One server of the grid that holds the path.
	 */
	T onServer(String path);

	T onServer(Pool pool);

	/**
	 * Every server of the grid that holds the path.
	 */
	T onServers(String path);

	T onServers(Pool pool);

	/**
	 * The servers holding the data of the region, limited to the buckets of the filter keys when
	 * any are given.
	 */
	T onRegion(String path, Object... filters);

	T onRegion(String path, Set<?> keys);

	/**
	 * Every member of the groups (server side).
	 */
	T onMembers(String... groups);

	T onMember(DistributedMember member);

	T onMember(String... groups);

	IRemoteService<T> setHasResults(boolean value);

	IRemoteService<T> withResultCollector(ResultCollector collector);

	/**
	 * The bean of the service on this member.
	 */
	<B> B getOriginBean();

	/**
	 * The results of the last call.
	 */
	<V> Iterable<V> iterableResults();

	ResultCollector<?, ?> getResultColector();
}
