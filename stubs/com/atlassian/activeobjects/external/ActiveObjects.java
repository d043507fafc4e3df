package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.*;
import java.lang.reflect.Array;
import java.sql.*;
import java.util.*;
import java.util.stream.Collectors;

import net.java.ao.*;

/**
 * Stand-in for ActiveObjects, on H2: a table per entity type (WebHook is WEB_HOOK, getRepoName is
 * REPO_NAME), a proxy per row whose getters read it, setters change it and save() writes it.
 */
public class ActiveObjects {
    /**
     * Opens its own JDBC connection from a URL, whereas the library's ActiveObjects is an
     * interface whose instance the plug-in gets injected.
     */
    private final Connection connection;

    public ActiveObjects(String jdbcUrl) throws SQLException {
        connection = DriverManager.getConnection(jdbcUrl);
    }

    public void migrate(Class<?> type) {
        String columns = "ID INT AUTO_INCREMENT PRIMARY KEY";
        for (Method method : type.getMethods()) {
            // Every getter except getID becomes a VARCHAR column whatever its return type, whereas
            // the library derives column types from the accessors' types.
            columns += method.getName().startsWith("get") && !method.getName().equals("getID") ? ", " + column(method) + " VARCHAR" : "";
        }
        query("CREATE TABLE IF NOT EXISTS " + table(type) + " (" + columns + ")");
    }

    public <T extends RawEntity<?>> T[] find(Class<T> type) {
        return find(type, "1 = 1");
    }

    @SuppressWarnings("unchecked")
    public <T extends RawEntity<?>> T[] find(Class<T> type, String criteria, Object... values) {
        List<Map<String, Object>> rows = query("SELECT * FROM " + table(type) + " WHERE " + criteria, values);
        T[] entities = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < entities.length; i++) {
            Map<String, Object> row = rows.get(i);
            entities[i] = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                if (method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                } else if (method.getName().equals("save")) {
                    List<Object> params = new ArrayList<>(row.values());
                    params.add(row.get("ID"));
                    query("UPDATE " + table(type) + " SET " + String.join(" = ?, ", row.keySet()) + " = ? WHERE ID = ?", params.toArray());
                } else if (method.getName().startsWith("set")) {
                    row.put(column(method), args[0]);
                }
                return row.get(column(method));
            }));
        }
        return entities;
    }

    public <T extends RawEntity<?>> T get(Class<T> type, Object id) {
        T[] found = find(type, "ID = ?", id);
        return found.length == 0 ? null : found[0];
    }

    public <T extends RawEntity<?>> T create(Class<T> type, DBParam... params) {
        String columns = Arrays.stream(params).map(DBParam::field).collect(Collectors.joining(", "));
        Object[] values = Arrays.stream(params).map(DBParam::value).toArray();
        return get(type, query("INSERT INTO " + table(type) + " (" + columns + ") VALUES (?" + ", ?".repeat(params.length - 1) + ")", values).get(0).get("ID"));
    }

    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            query("DELETE FROM " + table(entity.getClass().getInterfaces()[0]) + " WHERE ID = ?", ((Entity) entity).getID());
        }
    }

    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        query("SET AUTOCOMMIT FALSE");
        try {
            T result = callback.doInTransaction();
            query("COMMIT");
            return result;
        } finally {
            query("ROLLBACK");
            query("SET AUTOCOMMIT TRUE");
        }
    }

    /** @return the rows selected, or the keys generated */
    private synchronized List<Map<String, Object>> query(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            ResultSet results = statement.execute() ? statement.getResultSet() : statement.getGeneratedKeys();
            ResultSetMetaData columns = results.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (results.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    row.put(columns.getColumnName(i), results.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String table(Class<?> type) {
        // Tables get bare names, without the AO_ prefix and hash that the library puts in front of
        // each.
        return type.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
    }

    private static String column(Method accessor) {
        return accessor.getName().substring(3).replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
    }
}
