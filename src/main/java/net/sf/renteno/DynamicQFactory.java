/*
 * Holds a parsed query string, its filter fragments, filter tag and defined expressions, and
 * builds DynamicQ instances from them. Aliases given to aliasFilterExp are kept here and replayed
 * onto each DynamicQ when it is created, so aliases added later do not reach instances already
 * built. Every DynamicQ shares this factory's filters list.
 */
package net.sf.renteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * get FilterFragmentFactory's(queryStr/filters/filterTag)
 * to build the dynamic-query's queryStr.
 * 
 */
public class DynamicQFactory {

	private String queryStr;

	private List filters = new ArrayList();

	private FilterTag filterTag;

	/**
	 * Keyed by alias and valued by the filter exp, the reverse of the argument order of
	 * aliasFilterExp.
	 */
	private Map aliases = new HashMap();
	
	private Map definedExps =new HashMap();
	
	public FilterTag getFilterTag() {
		return filterTag;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public DynamicQFactory(String queryStr, List filters, FilterTag filterTag,Map definedExps) {
		this.queryStr = queryStr;
		this.filters = filters;
		this.filterTag = filterTag;
	
		this.definedExps = definedExps;
	}

	public List getFilters() {
		return filters;
	}

	
	
	/**
	 * One entry per fragment, in list order.
	 */
	public List getFilterExps(){
		List exps=new ArrayList();
		for(int i=0;i<filters.size();i++){
			FilterFragment fr=(FilterFragment)filters.get(i);
			exps.add(fr.getFilterExp());
		}
		return exps;
	}
	
	
	/**
	 * generate a <strong>new</strong> DynamicQ
	 * from the current queryStr/filterTag.
	 * 
	 * 
	 * 
	 * 
	 */
	public DynamicQ newDynamicQ() {
		
		DynamicQ q = new DynamicQ(queryStr,filters,filterTag,definedExps);

		for (Iterator it = aliases.keySet().iterator(); it.hasNext();) {
			String alias = (String) it.next();
			q.aliasFilterExp((String) aliases.get(alias), alias);
		}
		
		return q;
	}

	public DynamicQFactory aliasFilterExp(String filterExp, String alias) {
		aliases.put(alias, filterExp);
		return this;
	}

}
