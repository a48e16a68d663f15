/*
 * Collects typed JDBC parameter values against a DynamicQ query template, then turns the generated
 * query into a JdbcDynamicQResult that can be bound onto a PreparedStatement. Each set method
 * wraps its value in a JdbcParam together with a JdbcPstParamSetter callback, which replays the
 * matching PreparedStatement setter later, and registers it with the wrapped DynamicQ under its
 * index. The tag and alias methods pass straight through to that same DynamicQ, so every set and
 * tag call shares its state and must come before generate() to affect that result. Every mutator
 * returns this so calls can be chained.
 */
package net.sf.renteno.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.sf.renteno.Condition;
import net.sf.renteno.DynamicQ;
import net.sf.renteno.DynamicQResult;

/**
 * <p/>
 * JdbcDynamicQ.
 * Used in the same way as PreparedStatement. For example, if you would normally code:
 * <p/>
 * ps = Connection.prepareStatement("select * from MyTable where firstName = ? and lastName = ?");
 * ps.setString(1, "John");
 * ps.setString(2, "Smith");
 * ps.executeQuery();
 * <p/>
 * with JdbcDynamicQ, you'll do this:
 * <p/>
 * JdbcDynamicQ dynamicQ = new JdbcDynamicQ(new DynamicQ("Select * from MyTable where firstName = [?] [#andLastN]and lastName = ?[/andLastN]"));
 * JdbcDynamicQResult result = dynamicQ.
 * setString(1, "John").
 * acceptTag("andLastN", p).
 * setString(2, "Smith").
 * generate();
 * ps = Connection.prepareStatement(result.getQueryStr());
 * result.setParams(ps);
 * ps.executeQuery();
 */
public class JdbcDynamicQ {
    /**
     * The template that receives both the parameters and the tag decisions; generate() reads
     * everything back from it, so this wrapper keeps no state of its own.
     */
    private DynamicQ dynamicQ;

    public JdbcDynamicQ(DynamicQ dynamicQ) {
        this.dynamicQ = dynamicQ;
    }

    /**
     * All set methods follow this pattern: the arguments are captured as final locals by an
     * anonymous setter, and nothing touches a PreparedStatement until JdbcDynamicQResult.setParams
     * calls the setter with the index the JdbcParam holds at that time.
     */
    public JdbcDynamicQ setArray(final int parameterIndex, final Array x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setArray(paramIdx, x);
            }
        }));
    }

    /**
     * Boxes the index into an Integer key for DynamicQ and returns this, which lets each public
     * setter return the result of this call directly for chaining.
     */
    private JdbcDynamicQ addParam(final int parameterIndex, JdbcParam jp) {
        dynamicQ.setParam(new Integer(parameterIndex), jp);
        return this;
    }

    /**
     * Only the reference to the stream and the length are kept; the stream is not read here, so it
     * must stay open until setParams has bound it.
     */
    public JdbcDynamicQ setAsciiStream(final int parameterIndex, final InputStream x, final int length) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setAsciiStream(paramIdx, x, length);
            }
        }));

    }

    public JdbcDynamicQ setBigDecimal(final int parameterIndex, final BigDecimal x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setBigDecimal(paramIdx, x);
            }
        }));

    }

    public JdbcDynamicQ setBinaryStream(final int parameterIndex, final InputStream x, final int length) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setBinaryStream(paramIdx, x, length);
            }
        }));
    }

    public JdbcDynamicQ setBlob(final int parameterIndex, final Blob x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setBlob(paramIdx, x);
            }
        }));

    }

    /**
     * The boxed Boolean is kept only as the JdbcParam value for getValue and toString; the setter
     * binds the captured primitive, as do the other primitive setters below.
     */
    public JdbcDynamicQ setBoolean(final int parameterIndex, final boolean x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, new Boolean(x), new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setBoolean(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setByte(final int parameterIndex, final byte x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, new Byte(x), new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setByte(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setBytes(final int parameterIndex, final byte x[]) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setBytes(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setCharacterStream(final int parameterIndex, final Reader reader, final int length) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, reader, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setCharacterStream(paramIdx, reader, length);
            }
        }));
    }

    public JdbcDynamicQ setClob(final int parameterIndex, final Clob x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setClob(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setDate(final int parameterIndex, final Date x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setDate(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setDate(final int parameterIndex, final Date x, final Calendar cal) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setDate(paramIdx, x, cal);
            }
        }));
    }

    public JdbcDynamicQ setDouble(final int parameterIndex, final double x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, new Double(x), new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setDouble(paramIdx, x);
            }
        }));

    }

    public JdbcDynamicQ setFloat(final int parameterIndex, final float x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, new Float(x), new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setFloat(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setInt(final int parameterIndex, final int x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, new Integer(x), new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setInt(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setLong(final int parameterIndex, final long x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, new Long(x), new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setLong(paramIdx, x);
            }
        }));
    }

    /**
     * The stored value is null, so toString shows value:null; the SQL type is captured for the
     * later setNull call.
     */
    public JdbcDynamicQ setNull(final int parameterIndex, final int sqlType) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, null, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setNull(paramIdx, sqlType);
            }
        }));
    }

    public JdbcDynamicQ setNull(final int parameterIndex, final int sqlType, final String typeName) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, null, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setNull(paramIdx, sqlType, typeName);
            }
        }));
    }

    /**
     * The value is handed to PreparedStatement.setObject unchanged, so the driver picks the SQL
     * type from the Java type at bind time.
     */
    public JdbcDynamicQ setObject(final int parameterIndex, final Object x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setObject(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setObject(final int parameterIndex, final Object x, final int targetSqlType) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setObject(paramIdx, x, targetSqlType);
            }
        }));
    }

    /**
     * The target type and scale are captured together and passed on only when the result binds the
     * parameter.
     */
    public JdbcDynamicQ setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scale) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setObject(paramIdx, x, targetSqlType, scale);
            }
        }));
    }

    public JdbcDynamicQ setRef(final int parameterIndex, final Ref x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setRef(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setShort(final int parameterIndex, final short x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, new Short(x), new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setShort(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setString(final int parameterIndex, final String x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setString(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setTime(final int parameterIndex, final Time x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setTime(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setTime(final int parameterIndex, final Time x, final Calendar cal) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setTime(paramIdx, x, cal);
            }
        }));
    }

    public JdbcDynamicQ setTimestamp(final int parameterIndex, final Timestamp x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setTimestamp(paramIdx, x);
            }
        }));
    }

    public JdbcDynamicQ setTimestamp(final int parameterIndex, final Timestamp x, final Calendar cal) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setTimestamp(paramIdx, x, cal);
            }
        }));
    }

    public JdbcDynamicQ setURL(final int parameterIndex, final URL x) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setURL(paramIdx, x);
            }
        }));
    }

    /**
     * Like the other stream setters, this holds the stream and length until binding and does not
     * read or validate them here.
     */
    public JdbcDynamicQ setUnicodeStream(final int parameterIndex, final InputStream x, final int length) {
        return addParam(parameterIndex, new JdbcParam(parameterIndex, x, new JdbcPstParamSetter() {
            public void setParam(PreparedStatement pst, int paramIdx) throws SQLException {
                pst.setUnicodeStream(paramIdx, x, length);
            }
        }));
    }


    /**
     * Asks DynamicQ for the final query text and its parameter map, then copies each JdbcParam
     * into a list that the result binds later.
     */
    public JdbcDynamicQResult generate() {
        DynamicQResult dq = dynamicQ.generate();
        List params = new ArrayList();
        // The list follows the key set's iteration order, but setParams binds each JdbcParam by
        // its own index, so that order does not change which placeholder gets which value.
        for (Iterator iter = dq.getParams().keySet().iterator(); iter.hasNext();) {
            Integer paramIdx = (Integer) iter.next();
            JdbcParam p = (JdbcParam) dq.getParams().get(paramIdx);
            // Overwrites the index given at set time with the key under which the generated result
            // holds the parameter, so the later setter call binds to that key. For example, a
            // value set as 2 but held under key 1 is bound to placeholder 1.
            p.setParameterIndex(paramIdx.intValue());
            params.add(p);
        }
        // The result shares these JdbcParam objects; the index change above is visible through
        // both the list and the DynamicQResult map.
        return new JdbcDynamicQResult(dq.getQueryStr(), params);
    }

    /**
     * Forwards the tag decision to DynamicQ together with the boolean condition; what ignoring a
     * tag does to the query text is up to DynamicQ.generate().
     */
    public JdbcDynamicQ ignoreTag(String tagId, boolean condition) {
        dynamicQ.ignoreTag(tagId, condition);
        return this;
    }

    /**
     * Forwards to DynamicQ's single-argument ignoreTag.
     */
    public JdbcDynamicQ ignoreTag(String tagId) {
        dynamicQ.ignoreTag(tagId);
        return this;
    }

    public JdbcDynamicQ ignoreTag(String tagId, Condition condition) {
        dynamicQ.ignoreTag(tagId, condition);
        return this;
    }

    /**
     * Pass-through to DynamicQ; it changes nothing here and only affects the text produced by the
     * next generate().
     */
    public JdbcDynamicQ aliasFilterExp(String filterExp, String alias) {
        dynamicQ.aliasFilterExp(filterExp, alias);
        return this;
    }

    /**
     * The Condition object is passed on as is, so DynamicQ decides when to evaluate it.
     */
    public JdbcDynamicQ acceptTag(String tagId, Condition cond) {
        dynamicQ.acceptTag(tagId, cond);
        return this;
    }

    public JdbcDynamicQ acceptTag(String tagId, boolean condition) {
        dynamicQ.acceptTag(tagId, condition);
        return this;
    }

    /**
     * Shorthand that forwards true as the condition to the boolean overload of DynamicQ.acceptTag.
     */
    public JdbcDynamicQ acceptTag(String tagId) {
        dynamicQ.acceptTag(tagId, true);
        return this;
    }


}
