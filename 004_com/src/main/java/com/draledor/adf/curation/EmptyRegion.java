/*
 * Stands in for a cache region that holds nothing. Every read answers null, false or 0, and every
 * write, invalidation, destruction, snapshot, lock or interest call does nothing. No method keeps
 * state or throws the checked exceptions it declares, so a put is never seen by a later get and
 * all instances behave the same.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.cache.AttributesMutator;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheLoaderException;
import com.gemstone.gemfire.cache.CacheStatistics;
import com.gemstone.gemfire.cache.CacheWriterException;
import com.gemstone.gemfire.cache.EntryExistsException;
import com.gemstone.gemfire.cache.EntryNotFoundException;
import com.gemstone.gemfire.cache.InterestResultPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionAttributes;
import com.gemstone.gemfire.cache.RegionExistsException;
import com.gemstone.gemfire.cache.RegionService;
import com.gemstone.gemfire.cache.StatisticsDisabledException;
import com.gemstone.gemfire.cache.TimeoutException;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.cache.snapshot.RegionSnapshotService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * Usable wherever a Region is required; callers get no data and must cope with null collections,
 * locks and names.
 */
public class EmptyRegion<K, V> implements Region<K, V> {
    /**
     * Name and full path are null rather than empty strings, so code that builds paths or log text
     * from them must allow null.
     */
    public String getName() {
        return null;
    }

    public String getFullPath() {
        return null;
    }

    /**
     * This method declares its own K and V, so the null it returns fits any requested Region type.
     */
    public <K, V> Region<K, V> getParentRegion() {
        return null;
    }

    public RegionAttributes<K, V> getAttributes() {
        return null;
    }

    public AttributesMutator<K, V> getAttributesMutator() {
        return null;
    }

    /**
     * Statistics come back null instead of raising StatisticsDisabledException.
     */
    public CacheStatistics getStatistics() throws StatisticsDisabledException {
        return null;
    }

    /**
     * Region invalidation and destruction do nothing, so isDestroyed keeps answering false
     * afterwards.
     */
    public void invalidateRegion() throws TimeoutException {

    }

    public void invalidateRegion(Object aCallbackArgument) throws TimeoutException {

    }

    public void localInvalidateRegion() {

    }

    public void localInvalidateRegion(Object aCallbackArgument) {

    }

    public void destroyRegion() throws CacheWriterException, TimeoutException {

    }

    public void destroyRegion(Object aCallbackArgument) throws CacheWriterException, TimeoutException {

    }

    public void localDestroyRegion() {

    }

    public void localDestroyRegion(Object aCallbackArgument) {

    }

    public void close() {

    }

    public RegionSnapshotService<K, V> getSnapshotService() {
        return null;
    }

    /**
     * Neither stream is read, written or closed; closing it remains the caller's job.
     */
    public void saveSnapshot(OutputStream out) throws IOException {

    }

    public void loadSnapshot(InputStream in) throws IOException, ClassNotFoundException, CacheWriterException, TimeoutException {

    }

    /**
     * Subregion lookup, creation and listing return null. Nothing is registered, so a created
     * subregion cannot be found later.
     */
    public <K, V> Region<K, V> getSubregion(String aPath) {
        return null;
    }

    public <K, V> Region<K, V> createSubregion(String subregionName, RegionAttributes<K, V> aRegionAttributes) throws RegionExistsException, TimeoutException {
        return null;
    }

    public Set<Region<?, ?>> subregions(boolean recursive) {
        return null;
    }

    /**
     * A null entry or value looks the same as a missing key, and no loader is consulted.
     */
    public Entry<K, V> getEntry(Object key) {
        return null;
    }

    public V get(Object key) throws CacheLoaderException, TimeoutException {
        return null;
    }

    public V get(Object key, Object aCallbackArgument) throws TimeoutException, CacheLoaderException {
        return null;
    }

    /**
     * The value is discarded, and the null return reads as "no previous value".
     */
    public V put(K key, V value) throws TimeoutException, CacheWriterException {
        return null;
    }

    public V put(K key, V value, Object aCallbackArgument) throws TimeoutException, CacheWriterException {
        return null;
    }

    /**
     * Repeated create calls on the same key never raise EntryExistsException, since nothing is
     * stored.
     */
    public void create(K key, V value) throws TimeoutException, EntryExistsException, CacheWriterException {

    }

    public void create(K key, V value, Object aCallbackArgument) throws TimeoutException, EntryExistsException, CacheWriterException {

    }

    /**
     * Invalidating or destroying a missing key raises no EntryNotFoundException.
     */
    public void invalidate(Object key) throws TimeoutException, EntryNotFoundException {

    }

    public void invalidate(Object key, Object aCallbackArgument) throws TimeoutException, EntryNotFoundException {

    }

    public void localInvalidate(Object key) throws EntryNotFoundException {

    }

    public void localInvalidate(Object key, Object aCallbackArgument) throws EntryNotFoundException {

    }

    public V destroy(Object key) throws TimeoutException, EntryNotFoundException, CacheWriterException {
        return null;
    }

    public V destroy(Object key, Object aCallbackArgument) throws TimeoutException, EntryNotFoundException, CacheWriterException {
        return null;
    }

    public void localDestroy(Object key) throws EntryNotFoundException {

    }

    public void localDestroy(Object key, Object aCallbackArgument) throws EntryNotFoundException {

    }

    /**
     * Key, value and entry views are null, not empty collections, so iterating them directly
     * throws NullPointerException.
     */
    public Set<K> keys() {
        return null;
    }

    public Set<K> keySet() {
        return null;
    }

    public Collection<V> values() {
        return null;
    }

    public Set<Entry<?, ?>> entries(boolean recursive) {
        return null;
    }

    public Set<Entry<?, ?>> entrySet(boolean recursive) {
        return null;
    }

    public Cache getCache() {
        return null;
    }

    public RegionService getRegionService() {
        return null;
    }

    /**
     * The setter drops its value, so the getter always returns null.
     */
    public Object getUserAttribute() {
        return null;
    }

    public void setUserAttribute(Object value) {

    }

    public boolean isDestroyed() {
        return false;
    }

    /**
     * Every key tests absent, both here and in containsKeyOnServer.
     */
    public boolean containsValueForKey(Object key) {
        return false;
    }

    public boolean containsKey(Object key) {
        return false;
    }

    /**
     * Lock getters return null, so calling lock() on the result throws NullPointerException.
     */
    public Lock getRegionDistributedLock() throws IllegalStateException {
        return null;
    }

    public Lock getDistributedLock(Object key) throws IllegalStateException {
        return null;
    }

    public void writeToDisk() {

    }

    /**
     * The predicate is never parsed, so no query exception is thrown; existsValue answers false
     * and the other two methods answer null.
     */
    public boolean existsValue(String predicate) throws FunctionDomainException, TypeMismatchException, NameResolutionException, QueryInvocationTargetException {
        return false;
    }

    public <E> SelectResults<E> query(String predicate) throws FunctionDomainException, TypeMismatchException, NameResolutionException, QueryInvocationTargetException {
        return null;
    }

    public Object selectValue(String predicate) throws FunctionDomainException, TypeMismatchException, NameResolutionException, QueryInvocationTargetException {
        return null;
    }

    public void forceRolling() {

    }

    public void becomeLockGrantor() {

    }

    public void localClear() {

    }

    public void clear() {

    }

    public boolean containsValue(Object value) {
        return false;
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return null;
    }

    /**
     * Reports false, so a caller testing isEmpty treats the region as holding entries, even though
     * size answers 0.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Incoming maps are ignored and nothing is copied.
     */
    public void putAll(Map<? extends K, ? extends V> map) {

    }

    public void putAll(Map<? extends K, ? extends V> map, Object callback) {

    }

    public void removeAll(Collection<? extends K> keys) {

    }

    public void removeAll(Collection<? extends K> keys, Object aCallbackArgument) {

    }

    /**
     * Returns null, not a map of the requested keys to null values.
     */
    public Map<K, V> getAll(Collection<?> keys) {
        return null;
    }

    public <T extends K> Map<T, V> getAll(Collection<T> keys, Object aCallbackArgument) {
        return null;
    }

    public V remove(Object key) {
        return null;
    }

    /**
     * Always 0, whatever was put before.
     */
    public int size() {
        return 0;
    }

    /**
     * Every interest registration variant is a no-op, so no server events are requested, and both
     * interest lists read back as null.
     */
    public void registerInterest(K key) {

    }

    public void registerInterest(K key, InterestResultPolicy policy) {

    }

    public void registerInterestRegex(String regex) {

    }

    public void registerInterestRegex(String regex, InterestResultPolicy policy) {

    }

    public void unregisterInterest(K key) {

    }

    public void unregisterInterestRegex(String regex) {

    }

    public List<K> getInterestList() {
        return null;
    }

    public void registerInterest(K key, boolean isDurable) {

    }

    public void registerInterest(K key, boolean isDurable, boolean receiveValues) {

    }

    public void registerInterest(K key, InterestResultPolicy policy, boolean isDurable, boolean receiveValues) {

    }

    public void registerInterest(K key, InterestResultPolicy policy, boolean isDurable) {

    }

    public void registerInterestRegex(String regex, boolean isDurable) {

    }

    public void registerInterestRegex(String regex, boolean isDurable, boolean receiveValues) {

    }

    public void registerInterestRegex(String regex, InterestResultPolicy policy, boolean isDurable) {

    }

    public void registerInterestRegex(String regex, InterestResultPolicy policy, boolean isDurable, boolean receiveValues) {

    }

    public List<String> getInterestListRegex() {
        return null;
    }

    /**
     * The server-side key set is null as well.
     */
    public Set<K> keySetOnServer() {
        return null;
    }

    public boolean containsKeyOnServer(Object key) {
        return false;
    }

    /**
     * Under the ConcurrentMap contract, null tells the caller no value was present, so it will
     * assume its own value was stored although nothing was kept.
     */
    @Override
    public V putIfAbsent(K key, V value) {
        return null;
    }

    /**
     * false means nothing was removed; the conditional replace below likewise reports that nothing
     * was replaced.
     */
    @Override
    public boolean remove(Object key, Object value) {
        return false;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return false;
    }

    /**
     * null signals that the key had no mapping.
     */
    @Override
    public V replace(K key, V value) {
        return null;
    }
}
