/*
 * Declares the server-side region operations: keyed reads, writes and removals, OQL queries and
 * index-driven select queries, each addressed by a region location string. Every generic method
 * takes the target class as its last argument. Each default overload only fills in missing
 * arguments, passing null for query args or orderBy and String.class for the result type, then
 * delegates to the generic form.
 */
package com.draledor.adf.grid.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IAdfServerOperations {

    //region服务端的简单增删改查操作
    default String get(String location, Object key) {
        return get(location, key, String.class);
    }

    <T> T get(String location, Object key, Class<T> tClass);

    default List<String> getAll(String location) {
        return getAll(location, String.class);
    }

    <T> List<T> getAll(String location, Class<T> tClass);

    void put(String location, Object key, Object val);

    void remove(String location, Object key);

    void removeAll(String location, Collection<?> keys);

    //oql查询
    default List<String> oqlQuery(String location, String queryString) {
        // Passing null for args lets the implementation run the query without bind parameters, the
        // same way it handles an empty array.
        return oqlQuery(location, queryString, null, String.class);
    }

    default List<String> oqlQuery(String location, String queryString, Object[] args) {
        return oqlQuery(location, queryString, args, String.class);
    }

    default <T> List<T> oqlQuery(String location, String queryString, Class<T> tClass) {
        return oqlQuery(location, queryString, null, tClass);
    }

    <T> List<T> oqlQuery(String location, String queryString, Object[] args, Class<T> tClass);

    //select语句
    default List<String> queryForList(String location, String whereStatement) {
        // The null orderBy is passed unchanged to the overload that accepts an ordering.
        return queryForList(location, whereStatement, null);
    }

    default List<String> queryForList(String location, String whereStatement, String orderBy) {
        return queryForList(location, whereStatement, orderBy, String.class);
    }

    <T> List<T> queryForList(String location, String whereStatement, String orderBy, Class<T> tClass);

    default List<Map.Entry<String, String>> queryForEntryList(String location, String whereStatement) {
        return queryForEntryList(location, whereStatement, null);
    }

    List<Map.Entry<String, String>> queryForEntryList(String location, String whereStatement, String orderBy);

}
