package net.sf.renteno;

import java.util.Map;

/**
 * the result first by DynamicQ.generate();
 * 
 *
 */
public class DynamicQResult {

	private String queryStr;

	private Map params;

	/**
	 * params is stored as given, not copied.
	 */
	public DynamicQResult(String queryStr, Map params) {
		this.params = params;
		this.queryStr = queryStr;
	}

	public Map getParams() {
		return params;
	}

	public String getQueryStr() {
		return queryStr;
	}

	/**
	 * like this " select * from tbl where id>=:id and " to
	 * "select * from tbl where id>=:id", call this
	 * method after invoked DynamicQ.generate(...);
	 */
	public DynamicQResult chopQueryStr() {
		// Rewrites this result's text in place and returns this for chaining.
		queryStr = Util.chopQueryStr(queryStr);
		return this;
	}
}
