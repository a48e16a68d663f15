package net.sf.renteno;

import java.util.List;

/**
 *  a filterFragment is a part of a querStr,it 
 *  may has a corresponding <strong>filterExp</strong>
 * 
 *
 */
public class FilterFragment {

	private String fragment;

	private String filterExp;
	/**
	 * Param names, or in jdbc mode numeric strings giving positions; callers cast each to String.
	 */
	private List paramIds;
    
	//is this statement using JDBCModeParams?
	private boolean jdbcModeParam=false;
	
	public String getFilterExp() {
		return filterExp;
	}

	public String getFragment() {
		return fragment;
	}

	public List getParamIds() {
		return paramIds;
	}

	public FilterFragment(String fragment, String filterExp, List paramIds) {
		// Defaults to named-param mode.
		this(fragment, filterExp, paramIds, false);
	}
	
	public FilterFragment(String fragment, String filterExp, List paramIds ,boolean jdbcModeParam) {
		this.fragment = fragment;
		this.filterExp = filterExp;
		this.paramIds = paramIds;
		this.jdbcModeParam =jdbcModeParam;
	}
	
	public boolean isJdbcModeParam(){
		return this.jdbcModeParam;
	}
	
}
