/*
 * Every public method follows the same order. It picks the connection (the transaction's or the
 * repository's own) and calls prepare so the column mappings exist. It then builds and runs one
 * statement and calls end, which commits only when no transaction was given. Any SQLException goes
 * through failed, which rolls back in that case and wraps it. Read properties may map to columns
 * of joined tables, while write properties and keys map only to the table's own columns. The
 * mapping lists are shared by all calls and built once under the object's lock.
 */
package welredex.qanywhere.client.j2se.repos;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import welredex.qanywhere.dbi.QAConnection;

/**
 * Reads and writes beans in one table or view of the message store with SQL built from the bean
 * class and a SchemaHelper. A bean property maps to the column of the same name, in any case,
 * where the table has one; the columns are read once, from a query that returns no rows. Values
 * are always bound as parameters. A call given no transaction runs on the repository's own
 * connection and commits at once.
 */
class BeanRepositoryDB implements BeanRepository {

    /**
     * A column (or select expression) with the bean property it maps to and its SQL type.
     */
    private static class Mapping {
        /**
         * The column as written in SQL; for reads it may carry the correlation name as a prefix.
         */
        final String column;
        final PropertyDescriptor prop;
        /**
         * A java.sql.Types code from the column metadata for writes and keys, or Types.NULL for
         * reads, where it is not used.
         */
        final int type;

        Mapping(String column, PropertyDescriptor prop, int type) {
            this.column = column;
            this.prop = prop;
            this.type = type;
        }
    }

    /**
     * The repository's own connection, committed or rolled back only for calls that pass no
     * transaction.
     */
    private final QAConnection conn;

    private SchemaHelper helper;
    /**
     * The FROM clause of every select and of the column probes in prepare, fixed in initialize.
     */
    private String from;
    /**
     * Used by toBean to create each result bean.
     */
    private Constructor readConstructor;
    private PropertyDescriptor[] readBeanProps;
    /**
     * Both the write mappings and the key mappings are chosen from these, and each needs a getter.
     */
    private PropertyDescriptor[] writeBeanProps;

    // Set by prepare once the columns are known.
    private ArrayList ownColumns;
    /**
     * Null until prepare finishes, and prepare's guard tests it, so it is assigned last. Its order
     * matches selectList: column i+1 of a row read feeds mapping i.
     */
    private ArrayList reads;
    private String selectList;
    /**
     * The columns add and updateBean may write, taken only from the table's own columns, each with
     * its SQL type for binding nulls.
     */
    private ArrayList writes;
    /**
     * Key columns in the order of helper.getKeys(); they form the WHERE clause of updateBean and
     * remove.
     */
    private ArrayList keys;

    BeanRepositoryDB(QAConnection conn) {
        this.conn = conn;
    }

    /**
     * Maps readClass (built for reads) and writeClass (read for writes) with helper;
     * NoSuchMethodException when readClass has no public no-argument constructor or a class
     * cannot be introspected.
     */
    public void initialize(SchemaHelper helper, Class readClass, Class writeClass)
            throws NoSuchMethodException {
        this.helper = helper;
        // Example: table name MSG, correlation name m and no join give "MSG m".
        from = helper.getTableName() + " " + helper.getCorrelationName()
                + (helper.getJoin() == null ? "" : " " + helper.getJoin());
        // getConstructor finds only a public constructor, so a read class without one fails here
        // rather than on the first read.
        readConstructor = readClass.getConstructor(new Class[0]);
        try {
            readBeanProps = Introspector.getBeanInfo(readClass).getPropertyDescriptors();
            writeBeanProps = Introspector.getBeanInfo(writeClass).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            // An introspection failure is reported as NoSuchMethodException too, keeping the
            // method's single checked exception.
            throw new NoSuchMethodException(e.getMessage());
        }
    }

    public Object getFirstByFilter(Filter filter, Object[] params)
            throws BeanRepositoryException {
        return getFirstByFilter(filter, params, null);
    }

    public Object getFirstByFilter(Filter filter, Object[] params, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            prepare(c);
            Object bean = null;
            try (PreparedStatement ps = select(c, selectList, filter, params, true)) {
                // Only the first row in the filter's order is wanted, so the driver may stop after
                // one.
                ps.setMaxRows(1);
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    bean = toBean(rs);
            }
            // Commit comes before the not-found check, so a missing row still ends the call's own
            // transaction normally instead of rolling it back.
            end(txn);
            if (bean == null)
                throw new NotFoundException("No row found in " + helper.getTableName());
            return bean;
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    public Enumeration getValues(String name, Filter filter, Object[] params, boolean distinct,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            prepare(c);
            Vector values = new Vector();
            // A bare column of the table is qualified with the correlation name, so it stays
            // unambiguous when a join brings a column of the same name.
            try (PreparedStatement ps = select(c, (distinct ? "DISTINCT " : "") + qualify(name),
                    filter, params, true)) {
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    values.addElement(rs.getObject(1));
            }
            end(txn);
            // All values are copied into the Vector before commit, so the enumeration stays usable
            // after the result set is closed.
            return values.elements();
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    /**
     * The filter's order is left out: the expression is an aggregate.
     */
    public Object getScalar(String expr, Filter filter, Object[] params,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            prepare(c);
            Object value = null;
            try (PreparedStatement ps = select(c, expr, filter, params, false)) {
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    value = rs.getObject(1);
            }
            end(txn);
            // Drivers differ in the Java type they return for counts, so Long, Short and Byte are
            // narrowed and callers can cast to Integer. Example: a count returned as Long 5 comes
            // back as Integer 5.
            if (value instanceof Long || value instanceof Short || value instanceof Byte)
                value = new Integer(((Number) value).intValue());
            return value;
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    public long getBytes(String column, Filter filter, Object[] params, long start, int length,
            byte[] buffer, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            prepare(c);
            int count = 0;
            try (PreparedStatement ps = select(c, qualify(column), filter, params, true)) {
                ps.setMaxRows(1);
                ResultSet rs = ps.executeQuery();
                InputStream in = rs.next() ? rs.getBinaryStream(1) : null;
                if (in != null) {
                    long skipped = 0;
                    // skip may skip fewer bytes than asked, so it loops until start is reached or
                    // the stream stops advancing.
                    while (skipped < start) {
                        long n = in.skip(start - skipped);
                        if (n <= 0)
                            break;
                        skipped += n;
                    }
                    // Reading happens only once the whole offset is skipped, so a start past the
                    // end of the data leaves count at 0. read may return fewer bytes than asked,
                    // hence the loop. Example: start 0, length 4096 and a 1000-byte column give
                    // count 1000.
                    while (skipped == start && count < length) {
                        int n = in.read(buffer, count, length - count);
                        if (n < 0)
                            break;
                        count += n;
                    }
                    in.close();
                }
            } catch (IOException e) {
                // Stream errors become SQLException so the one catch below rolls back and wraps
                // them.
                throw new SQLException(e.getMessage());
            }
            end(txn);
            // Zero bytes read is reported as -1, the end signal callers loop on.
            return count == 0 ? -1 : count;
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    /**
     * Properties whose value is null are left out, so that their columns get their defaults.
     */
    public void add(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            prepare(c);
            ArrayList columns = new ArrayList();
            ArrayList values = new ArrayList();
            for (int i = 0; i < writes.size(); i++) {
                Mapping m = (Mapping) writes.get(i);
                // A property whose getter belongs to a class the given bean is not an instance of
                // is treated like a null value and left out.
                Object value = applies(m, bean) ? get(m, bean) : null;
                if (value != null) {
                    columns.add(m);
                    values.add(value);
                }
            }
            // Columns and markers are built side by side, so the i-th column lines up with the
            // i-th marker and with the i-th value and mapping passed to execute.
            StringBuffer sql = new StringBuffer("INSERT INTO ").append(helper.getTableName())
                    .append(" (");
            StringBuffer marks = new StringBuffer();
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(((Mapping) columns.get(i)).column);
                marks.append(i == 0 ? "?" : ", ?");
            }
            sql.append(") VALUES (").append(marks).append(")");
            execute(c, sql.toString(), values, columns);
            end(txn);
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    public void update(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        updateBean(bean, txn);
    }

    public void upsert(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        // Zero rows changed means no row has the bean's keys, so the bean is inserted instead.
        // With a null transaction the update attempt and the insert each commit separately.
        if (updateBean(bean, txn) == 0)
            add(bean, txn);
    }

    public void remove(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            prepare(c);
            ArrayList values = new ArrayList();
            // Key values are bound in the order of keys, the same list passed to execute for their
            // types.
            StringBuffer sql = new StringBuffer("DELETE FROM ").append(helper.getTableName())
                    .append(whereKeys(bean, values));
            execute(c, sql.toString(), values, keys);
            end(txn);
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    public void update(String[] columns, String[] expressions, Object[] expressionParams,
            Filter filter, Object[] params) throws BeanRepositoryException {
        update(columns, expressions, expressionParams, filter, params, null);
    }

    public void update(String[] columns, String[] expressions, Object[] expressionParams,
            Filter filter, Object[] params, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            // This bulk form builds its SQL from the caller's columns and expressions and never
            // calls prepare, so it needs no bean mappings. The correlation name is kept so the
            // filter's condition can refer to it.
            StringBuffer sql = new StringBuffer("UPDATE ").append(helper.getTableName())
                    .append(" ").append(helper.getCorrelationName()).append(" SET ");
            for (int i = 0; i < columns.length; i++)
                sql.append(i == 0 ? "" : ", ").append(columns[i]).append(" = ")
                        .append(expressions[i]);
            if (filter != null)
                sql.append(" WHERE ").append(filter.getCondition());
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                // The inner bind returns the position after the expression parameters, so the
                // filter parameters follow them. Example: two expression parameters take positions
                // 1 and 2, and the first filter parameter goes to 3.
                bind(ps, bind(ps, 1, expressionParams), params);
                ps.executeUpdate();
            }
            end(txn);
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    public Object getComputedValue(String statement, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        // With a null parameter array nothing is bound, and query mode returns the first column of
        // the first row, or null when there is no row.
        return customStatement(statement, null, true, txn);
    }

    public Object customStatement(String sql, Object[] params, boolean query,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            Object value = null;
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, 1, params);
                if (query) {
                    ResultSet rs = ps.executeQuery();
                    if (rs.next())
                        value = rs.getObject(1);
                } else
                    ps.execute();
            }
            end(txn);
            return value;
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    /**
     * Writes the bean's properties over the row with its keys; returns how many rows changed.
     */
    private int updateBean(Object bean, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        try {
            Connection c = connection(txn);
            prepare(c);
            ArrayList sets = new ArrayList();
            ArrayList values = new ArrayList();
            StringBuffer sql = new StringBuffer("UPDATE ").append(helper.getTableName())
                    .append(" SET ");
            for (int i = 0; i < writes.size(); i++) {
                Mapping m = (Mapping) writes.get(i);
                // Keys are only matched, never set, and a property the bean's class lacks leaves
                // the row's current value.
                if (isKey(m) || !applies(m, bean))
                    continue;
                sql.append(sets.isEmpty() ? "" : ", ").append(m.column).append(" = ?");
                sets.add(m);
                values.add(get(m, bean));
            }
            sql.append(whereKeys(bean, values));
            // whereKeys added the key values after the set values, so appending keys after the set
            // mappings keeps each value paired with its mapping's type.
            sets.addAll(keys);
            int count = execute(c, sql.toString(), values, sets);
            end(txn);
            return count;
        } catch (SQLException e) {
            throw failed(e, txn);
        }
    }

    /**
     * Runs a write with values bound in the types of their mappings; returns the rows changed.
     */
    private static int execute(Connection c, String sql, List values, List mappings)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++)
                bind(ps, i + 1, values.get(i), ((Mapping) mappings.get(i)).type);
            return ps.executeUpdate();
        }
    }

    /**
     * " WHERE k1 = ? AND k2 = ?" over the keys; adds the bean's key values to values.
     */
    private String whereKeys(Object bean, ArrayList values) throws BeanRepositoryException {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            Mapping m = (Mapping) keys.get(i);
            b.append(i == 0 ? " WHERE " : " AND ").append(m.column).append(" = ?");
            values.add(get(m, bean));
        }
        return b.toString();
    }

    /**
     * SELECT list FROM the table, the filter's joins, its condition and (when ordered) its
     * order; binds the joins' parameters and then params.
     */
    private PreparedStatement select(Connection c, String list, Filter filter, Object[] params,
            boolean ordered) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT ").append(list).append(" FROM ").append(from);
        Object[] joinParams = null;
        if (filter != null) {
            // The joins follow the FROM clause, so their parameters are bound before those of the
            // WHERE condition, matching the order of the markers in the SQL.
            sql.append(filter.getJoins(helper.getCorrelationName()));
            joinParams = filter.getJoinParams();
            if (filter.getCondition() != null)
                sql.append(" WHERE ").append(filter.getCondition());
            String[] orderBy = filter.getOrderBy();
            // The ordered flag sits in the loop condition, so an unordered select, as in
            // getScalar, gets no ORDER BY.
            for (int i = 0; ordered && orderBy != null && i < orderBy.length; i++)
                sql.append(i == 0 ? " ORDER BY " : ", ").append(orderBy[i]);
        }
        PreparedStatement ps = c.prepareStatement(sql.toString());
        bind(ps, bind(ps, 1, joinParams), params);
        return ps;
    }

    /**
     * A bare name of a column of the table comes back with the correlation name; anything else
     * as it is.
     */
    private String qualify(String name) {
        String column = find(ownColumns, name);
        // Example: "seqno" with own column "Seqno" and correlation name m becomes "m.Seqno";
        // "count(Seqno)" matches no column and is kept as it is.
        return column == null ? name : helper.getCorrelationName() + "." + column;
    }

    /**
     * Reads the columns once and maps the bean properties to them.
     */
    private synchronized void prepare(Connection c) throws SQLException {
        // reads is assigned last, so a non-null reads means every other mapping field is ready.
        if (reads != null)
            return;
        ArrayList all = new ArrayList();
        ArrayList allTypes = new ArrayList();
        // The first probe sees every column of the FROM clause, joined tables included; the
        // second, run only when there is a join, sees the table's own columns.
        columns(c, "*", all, allTypes);
        ArrayList own = all;
        ArrayList ownTypes = allTypes;
        if (helper.getJoin() != null) {
            own = new ArrayList();
            ownTypes = new ArrayList();
            columns(c, helper.getCorrelationName() + ".*", own, ownTypes);
        }
        ArrayList r = new ArrayList();
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < readBeanProps.length; i++) {
            PropertyDescriptor p = readBeanProps[i];
            String column = find(all, p.getName());
            // A read property needs a setter, a column somewhere in the FROM clause, and a name
            // that passes the include and exclude lists.
            if (p.getWriteMethod() == null || column == null || !allowed(p.getName(),
                    helper.getIncludeReadableProps(), helper.getExcludeReadableProps()))
                continue;
            // The table's own columns get the correlation prefix; joined columns stay bare.
            if (find(own, column) != null)
                column = helper.getCorrelationName() + "." + column;
            list.append(r.isEmpty() ? "" : ", ").append(column);
            r.add(new Mapping(column, p, Types.NULL));
        }
        writes = new ArrayList();
        for (int i = 0; i < writeBeanProps.length; i++) {
            PropertyDescriptor p = writeBeanProps[i];
            // Writes go only to the table's own columns, never to joined ones, and need a getter.
            String column = find(own, p.getName());
            if (p.getReadMethod() != null && column != null && allowed(p.getName(),
                    helper.getIncludeWritableProps(), helper.getExcludeWritableProps()))
                writes.add(new Mapping(column, p, type(own, ownTypes, column)));
        }
        // Keys that the bean or the table lacks are skipped.
        keys = new ArrayList();
        String[] keyNames = helper.getKeys() == null ? new String[0] : helper.getKeys();
        for (int i = 0; i < keyNames.length; i++) {
            // When the table lacks the key column, the property search is skipped entirely.
            String column = find(own, keyNames[i]);
            for (int j = 0; column != null && j < writeBeanProps.length; j++) {
                PropertyDescriptor p = writeBeanProps[j];
                if (p.getReadMethod() != null && p.getName().equalsIgnoreCase(keyNames[i]))
                    keys.add(new Mapping(column, p, type(own, ownTypes, column)));
            }
        }
        ownColumns = own;
        selectList = list.toString();
        reads = r;
    }

    private static int type(List columns, List types, String column) {
        // indexOf compares exactly, which matches because column always comes from find over the
        // same list.
        return ((Integer) types.get(columns.indexOf(column))).intValue();
    }

    private boolean isKey(Mapping m) {
        // Keys are recognised by their column text, which comes from the same own-column list as
        // the write mappings.
        for (int i = 0; i < keys.size(); i++)
            if (((Mapping) keys.get(i)).column.equals(m.column))
                return true;
        return false;
    }

    private void columns(Connection c, String list, ArrayList names, ArrayList types)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT " + list + " FROM " + from
                + " WHERE 1 = 0")) {
            // The condition 1 = 0 makes the query return no rows, only the metadata.
            ResultSetMetaData md = ps.executeQuery().getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // The label is taken, so an alias counts as the column name.
                names.add(md.getColumnLabel(i));
                types.add(new Integer(md.getColumnType(i)));
            }
        }
    }

    private static boolean allowed(String name, String[] include, String[] exclude) {
        // A null or empty include list allows every name, and exclude then removes names, matched
        // in any case. Example: include {"a"} with exclude {"A"} rejects "a".
        if (include != null && include.length > 0 && find(Arrays.asList(include), name) == null)
            return false;
        return exclude == null || find(Arrays.asList(exclude), name) == null;
    }

    /**
     * The name in names that equals name in any case, or null.
     */
    private static String find(List names, String name) {
        for (int i = 0; i < names.size(); i++)
            if (((String) names.get(i)).equalsIgnoreCase(name))
                return (String) names.get(i);
        return null;
    }

    private Object toBean(ResultSet rs) throws SQLException, BeanRepositoryException {
        try {
            Object bean = readConstructor.newInstance(new Object[0]);
            for (int i = 0; i < reads.size(); i++) {
                PropertyDescriptor p = ((Mapping) reads.get(i)).prop;
                Object value = read(rs, i + 1, p.getPropertyType());
                // A SQL NULL is not passed to a primitive setter, which cannot take null; the bean
                // keeps its default value for that property.
                if (value != null || !p.getPropertyType().isPrimitive())
                    p.getWriteMethod().invoke(bean, new Object[] { value });
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new BeanRepositoryException(e.toString(), -1);
        }
    }

    private static Object read(ResultSet rs, int i, Class type) throws SQLException {
        Object value;
        // Strings, byte arrays and dates return at once, because getString and getBytes give null
        // for SQL NULL and a null timestamp stays null.
        if (type == String.class)
            return rs.getString(i);
        if (type == byte[].class)
            return rs.getBytes(i);
        if (type == java.util.Date.class) {
            Timestamp t = rs.getTimestamp(i);
            return t == null ? null : new java.util.Date(t.getTime());
        }
        if (type == int.class || type == Integer.class)
            value = new Integer(rs.getInt(i));
        else if (type == long.class || type == Long.class)
            value = new Long(rs.getLong(i));
        else
            value = rs.getObject(i);
        // getInt and getLong give 0 for SQL NULL, so wasNull decides whether the result is null.
        return rs.wasNull() ? null : value;
    }

    /**
     * Whether the bean has the property: a write may be given a bean of a superclass of the
     * write class (a DeliveryObject for a MessageObject table).
     */
    private static boolean applies(Mapping m, Object bean) {
        // Decided by whether the bean is an instance of the class that declares the property's
        // getter.
        return m.prop.getReadMethod().getDeclaringClass().isInstance(bean);
    }

    private static Object get(Mapping m, Object bean) throws BeanRepositoryException {
        try {
            return m.prop.getReadMethod().invoke(bean, new Object[0]);
        } catch (ReflectiveOperationException e) {
            throw new BeanRepositoryException(e.toString(), -1);
        }
    }

    /**
     * Binds values from position i on; returns the next position.
     */
    private static int bind(PreparedStatement ps, int i, Object[] values) throws SQLException {
        for (int j = 0; values != null && j < values.length; j++)
            bind(ps, i++, values[j], Types.NULL);
        return i;
    }

    private static void bind(PreparedStatement ps, int i, Object value, int type)
            throws SQLException {
        if (value == null)
            ps.setNull(i, type);
        else if (value instanceof java.util.Date)
            ps.setTimestamp(i, new Timestamp(((java.util.Date) value).getTime()));
        else if (value instanceof byte[])
            ps.setBytes(i, (byte[]) value);
        else
            ps.setObject(i, value);
    }

    private Connection connection(BeanRepositoryTransaction txn) {
        // A transaction supplies its own QAConnection, so all statements of one transaction share
        // one JDBC connection.
        return (txn == null ? conn : txn.getConnection()).getConnection();
    }

    /**
     * Commits a call that was given no transaction.
     */
    private void end(BeanRepositoryTransaction txn) throws SQLException {
        if (txn == null)
            conn.commit();
    }

    /**
     * Rolls back a call that was given no transaction and wraps its failure.
     */
    private BeanRepositoryException failed(SQLException e, BeanRepositoryTransaction txn) {
        if (txn == null) {
            try {
                // A rollback failure is ignored so that the original error is the one reported.
                conn.rollback();
            } catch (SQLException ignored) {
            }
        }
        // The SQL error code is kept in the wrapped exception.
        return new BeanRepositoryException(e.getMessage(), e.getErrorCode());
    }
}
