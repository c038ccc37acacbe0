/*
 * Stand-in for the host's ActiveObjects service: hands each call on to net.java.ao.EntityManager
 * over the PostgreSQL database that the settings name, after migrating the entities that the
 * descriptor's <ao> module lists. Not part of the plugin.
 */
package stub;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;

public class ActiveObjectsImpl implements ActiveObjects
{
    /** net.java.ao logs every statement at INFO; the stand-in keeps warnings only. */
    private static final java.util.logging.Logger AO_LOG = java.util.logging.Logger.getLogger("net.java.ao");

    static
    {
        AO_LOG.setLevel(java.util.logging.Level.WARNING);
    }

    private final EntityManager entityManager;

    public ActiveObjectsImpl(List<Class<? extends RawEntity<?>>> entities)
    {
        entityManager = new EntityManager(Settings.get("jdbc.url"), Settings.get("jdbc.user"), Settings.get("jdbc.password"));
        try
        {
            for (Class<? extends RawEntity<?>> entity : entities)
            {
                migrate(entity);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("ActiveObjects tables could not be migrated", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void migrate(Class<? extends RawEntity<?>> entity) throws SQLException
    {
        // net.java.ao 0.8.2 writes its DDL unquoted, so PostgreSQL keeps the names in lower case.
        String table = entityManager.getTableNameConverter().getName((Class<? extends RawEntity<?>>) entity).toLowerCase();
        boolean exists;
        try (Connection connection = entityManager.getProvider().getConnection())
        {
            exists = connection.getMetaData().getTables(null, null, table, null).next();
        }
        if (!exists)
        {
            // migrate closes the connection it works on, so the ALTER takes a fresh one.
            entityManager.migrate(entity);
            // net.java.ao 0.8.2 knows no unlimited length: a created table gets TEXT for such columns.
            try (Connection connection = entityManager.getProvider().getConnection();
                 Statement statement = connection.createStatement())
            {
                for (Method method : entity.getMethods())
                {
                    StringLength length = method.getAnnotation(StringLength.class);
                    if (length != null && length.value() == StringLength.UNLIMITED && method.getName().startsWith("get"))
                    {
                        String column = entityManager.getFieldNameConverter().getName(method).toLowerCase();
                        statement.execute("ALTER TABLE " + quote(table) + " ALTER COLUMN " + quote(column) + " TYPE TEXT");
                    }
                }
            }
        }
    }

    private static String quote(String identifier)
    {
        return "\"" + identifier + "\"";
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params)
    {
        try
        {
            return entityManager.create(type, params);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K id)
    {
        return entityManager.get(type, id);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type)
    {
        try
        {
            return entityManager.find(type);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters)
    {
        try
        {
            return entityManager.find(type, criteria, parameters);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities)
    {
        try
        {
            entityManager.delete(entities);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
