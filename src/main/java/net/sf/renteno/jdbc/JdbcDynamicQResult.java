/*
 * Holds the generated query text and its JdbcParam list, and binds each parameter onto a
 * PreparedStatement prepared from that text.
 */
package net.sf.renteno.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import net.sf.renteno.Util;

public class JdbcDynamicQResult {
    private String queryStr;
    private List params;
    public JdbcDynamicQResult(String queryStr, List params) {
        this.queryStr = queryStr;
        this.params = params;
    }

    public List getParams() {
        return params;
    }

    public String getQueryStr() {
        return queryStr;
    }

    /**
     * Calls each JdbcParam's setter, which binds at that parameter's own index.
     */
    public void setParams(PreparedStatement pst) throws SQLException {
        for (Iterator iter = params.iterator(); iter.hasNext();) {
            ((JdbcParam)iter.next()).setParam(pst);
        }
    }


    /**
     * Replaces the stored text in place and returns this, so the call can be chained before
     * getQueryStr.
     */
    public JdbcDynamicQResult chopQueryStr() {
        this.queryStr = Util.chopQueryStr(queryStr);
        return this;
    }

}
