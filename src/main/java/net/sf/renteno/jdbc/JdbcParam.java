/*
 * Pairs one captured parameter value with the callback that binds it and with the placeholder
 * index used for binding. JdbcDynamicQ.generate() may reset that index before JdbcDynamicQResult
 * binds it.
 */
package net.sf.renteno.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JdbcParam {

    private int parameterIndex;
    private JdbcPstParamSetter paramSetter;
    private Object value;

    public JdbcParam(int parameterIndex, Object value, JdbcPstParamSetter paramSetter) {
        this.parameterIndex = parameterIndex;
        this.paramSetter = paramSetter;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    /**
     * JdbcDynamicQ.generate() calls this with the key from the generated result before binding.
     */
    public void setParameterIndex(int parameterIndex) {
        this.parameterIndex = parameterIndex;

    }

    public JdbcPstParamSetter getParamSetter() {
        return paramSetter;
    }

    /**
     * Binds using whatever index is current at the time of the call.
     */
    public void setParam(PreparedStatement pst) throws SQLException {
        paramSetter.setParam(pst, parameterIndex);
    }

    public String toString() {
        return "{paramIdx:" + parameterIndex + " value:" + value + "}";
    }
}
