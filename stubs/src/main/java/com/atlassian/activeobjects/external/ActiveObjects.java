/*
 * Stand-in for the host's ActiveObjects service, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; stub.ActiveObjectsImpl hands each call on to
 * net.java.ao.EntityManager.
 */
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public interface ActiveObjects
{
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<K>, K> T get(Class<T> type, K id);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    void delete(RawEntity<?>... entities);
}
