/*
 * A callback that binds one captured value onto a PreparedStatement.
 */
package net.sf.renteno.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface JdbcPstParamSetter {
    void setParam(PreparedStatement pst, int paramIdx) throws SQLException;
}
