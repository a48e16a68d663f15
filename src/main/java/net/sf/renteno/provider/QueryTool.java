/*
 * Turns a query string containing tagged filter sections into DynamicQ, DynamicQFactory or
 * JdbcDynamicQ objects. parse and pattern first collect the distinct expression names from the
 * begin tags. For each name they then find every begin-to-end span and turn it into a
 * FilterFragment listing its parameter ids. The FilterTag and the map of named BeanExps are handed
 * to the result along with the fragments. Parameters that cannot be named get positional ids,
 * found by counting '?' in the query after quoted literals are blanked.
 */
package net.sf.renteno.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.renteno.BeanExp;
import net.sf.renteno.Condition;
import net.sf.renteno.DynamicQ;
import net.sf.renteno.DynamicQFactory;
import net.sf.renteno.FilterFragment;
import net.sf.renteno.FilterTag;
import net.sf.renteno.MatchRec;
import net.sf.renteno.Util;
import net.sf.renteno.beanexp.GtZeroBeanExp;
import net.sf.renteno.beanexp.LtZeroBeanExp;
import net.sf.renteno.beanexp.NotEmptyStrBeanExp;
import net.sf.renteno.beanexp.NotNullBeanExp;
import net.sf.renteno.jdbc.JdbcDynamicQ;

public class QueryTool {

	private FilterTag filterTag = new FilterTag();

	/**
	 * Built-in expressions, filled once by the no-argument constructor.
	 */
	private Map preDefinedExps = new HashMap();

	/**
	 * Caller-supplied expressions; on a name clash they override the built-ins in
	 * getAllDefinedExps.
	 */
	private Map globalDefinedExps = new HashMap();

	public Map getGlobalDefinedExps() {
		return this.globalDefinedExps;

	}

	public void setGlobalDefinedExps(Map globalDefinedExps) {
		this.globalDefinedExps = globalDefinedExps;
	}

	public QueryTool addGlobaleDefinedExp(String expName, BeanExp exp) {
		this.globalDefinedExps.put(expName, exp);
		// Returns this so several registrations can be chained.
		return this;
	}

	public FilterTag getFilterTag() {
		return filterTag;
	}

	public void setFilterTag(FilterTag filterTag) {
		this.filterTag = filterTag;
	}

	/**
	 * Builds a new map on each call. Built-ins are copied first, so a global entry with the same
	 * name, say NOTNULL, replaces the built-in one.
	 */
	public Map getAllDefinedExps() {
		Map allExps = new HashMap();
		allExps.putAll(this.preDefinedExps);
		allExps.putAll(this.globalDefinedExps);
		return allExps;
	}

	private final void addPreDefinedExps() {
		this.preDefinedExps.put("NOTNULL", new NotNullBeanExp());
		this.preDefinedExps.put("NOTEMPTYSTR", new NotEmptyStrBeanExp());
		this.preDefinedExps.put("GTZERO", new GtZeroBeanExp());
		this.preDefinedExps.put("LTZERO", new LtZeroBeanExp());
	}

	public QueryTool() {
		addPreDefinedExps();
	}

	public QueryTool(FilterTag filterTag) {
		// Runs the no-argument constructor first, so the built-ins are registered before the tag
		// is swapped.
		this();
		this.filterTag = filterTag;
	}

	public DynamicQ parse(String queryStr) {
		return new DynamicQ(queryStr, this.parseFilterFragments(queryStr),
				this.filterTag, this.getAllDefinedExps());
	}

	public DynamicQFactory pattern(String queryStr) {
		return new DynamicQFactory(queryStr, this
				.parseFilterFragments(queryStr), this.filterTag, this
				.getAllDefinedExps());
	}

	/**
	 * Fragments come out grouped by expression name, in order of each name's first appearance, and
	 * by position within each name.
	 */
	private List parseFilterFragments(String queryStr) {
		List filters = new ArrayList();
		Iterator filterExps = this.findFilterExps(queryStr).iterator();
		while (filterExps.hasNext()) {
			String exp = (String) filterExps.next();
			List filterContents = this.findFitlerFramentsByExp(exp, queryStr);
			Iterator it = filterContents.iterator();
			while (it.hasNext()) {
				MatchRec rec = (MatchRec) it.next();
				filters.add(this.parseFilterFragmentStr(queryStr, rec, exp));
			}
		}
		return filters;
	}

	private List findFilterExps(String queryStr) {
		List exps = new ArrayList();
		Matcher m = this.filterTag.getBeginFitlerPattern().matcher(queryStr);
		while (m.find()) {
			// Keeps each name once; a repeated name would have its spans found and parsed twice.
			if (!exps.contains(m.group(1)))
				exps.add(m.group(1));
		}
		return exps;
	}

	private List findFitlerFramentsByExp(String exp, String queryStr) {
		List fitlers = new ArrayList();
		Pattern filter_pattern = this.getFitlerFragmentPattern(exp);
		Matcher filter_patter_m = filter_pattern.matcher(queryStr);
		while (filter_patter_m.find()) {
			String filter = filter_patter_m.group();
			MatchRec rec = new MatchRec(filter, filter_patter_m.start(0),
					filter_patter_m.end(0));
			fitlers.add(rec);
		}
		return fitlers;
	}

	private Pattern getFitlerFragmentPattern(String exp) {
		// Escaped so that characters in the name match literally, while the tag prefixes and
		// suffixes are used as regex.
		String literalExp = Util.replaceRegexSpecifialCharactes(exp);
		String beginPattern = this.filterTag.getBeginPrefix() + literalExp
				+ this.filterTag.getBeginSubfix();
		String endPattern = this.filterTag.getEndPrefix() + literalExp
				+ this.filterTag.getEndSubfix();
		// Reluctant, and able to match line breaks, so a span ends at the first end tag carrying
		// the same name, even across lines.
		String contentPattern = "(.|\\s)*?";
		return Pattern.compile(beginPattern + contentPattern + endPattern);
	}

	private boolean isSqlWord(String paramId) {
		return "and".equalsIgnoreCase(paramId) || "or".equalsIgnoreCase(paramId)
				|| ",".equalsIgnoreCase(paramId) || ")".equalsIgnoreCase(paramId);
	}

	private boolean isAtFilterEndTag(int paramIdEndIdx,
			String cutedConstantStrFragment, String condStr) {
		// For a blanked fragment 40 chars long, a one-char end suffix and a 5-char name, frontIdx
		// is 40+1-1-5 = 35. An id ending at 35 or later is taken as running into the end tag.
		int frontIdx = cutedConstantStrFragment.length() + 1
				- this.filterTag.getEndSubfix().length() - condStr.length();

		return paramIdEndIdx >= frontIdx;
	}

	FilterFragment parseFilterFragmentStr(String queryStr,
			MatchRec fragmentRec, String condExp) {

		String fragment = fragmentRec.getContent();
		String cutedConstantStrFragment = this
				.replaceConstantStrWithEmptyStr(fragment);
		// Literals are blanked first so that text inside quotes is not taken as a parameter.
		Matcher m = FilterTag.PARAM_PATTERN.matcher(cutedConstantStrFragment);
		List paramIds = new ArrayList();
		boolean jdbcModeParam = false;

		while (m.find()) {
			String paramId = m.group(2);
			// Once set, the flag is never cleared, so every later parameter in this span also gets
			// a positional id.
			if (paramId.trim().length() == 0 || this.isSqlWord(paramId)
					|| this.isAtFilterEndTag(m.end(2),
							cutedConstantStrFragment, condExp)) {
				jdbcModeParam = true;
			}
			if (jdbcModeParam) {
				// Both offsets are taken in the text with its quoted literals blanked.
				int paramIdIdxInQueryStr = this.replaceConstantStrWithEmptyStr(
						queryStr.substring(0, fragmentRec.getStart())).length() + m.start(2);
				paramId = this.getParamIdForJdbcModeQuery(queryStr,
						paramIdIdxInQueryStr);

			}
			paramIds.add(paramId);
		}

		return new FilterFragment(fragment, condExp, paramIds, jdbcModeParam);
	}

	private String getParamIdForJdbcModeQuery(String queryStr,
			int paramIdIdxInQueryStr) {
		String cuttedConstantStrQuery = this.replaceConstantStrWithEmptyStr(queryStr)
				.substring(0, paramIdIdxInQueryStr);
		Pattern questP = Pattern.compile("(\\?)");
		Matcher m = questP.matcher(cuttedConstantStrQuery);
		int paramIdx = 0;
		// The id is the count of '?' up to the position, the placeholder itself included, so a
		// placeholder preceded by two others gets "3".
		while (m.find()) {
			paramIdx++;
		}
		return String.valueOf(paramIdx);
	}

	private String replaceConstantStrWithEmptyStr(String fragment) {
		Matcher contant_str_m = FilterTag.SINGLE_QUOTE_CONSTANT_STR_PATTERN
				.matcher(fragment);
		// Single-quoted literals go first, so any double quotes inside them are gone before the
		// second pass.
		fragment = contant_str_m.replaceAll("''");

		contant_str_m = FilterTag.DOUBLE_QUOTE_CONSTANT_STR_PATTERN
				.matcher(fragment);
		fragment = contant_str_m.replaceAll("\"\"");

		return fragment;
	}

	/**
	 * Returns a Condition whose isValid gives back the flag fixed at this call.
	 */
	public final Condition condition(final boolean flag) {
		return new Condition() {
			public boolean isValid() {
				return flag;
			}

		};
	}

	/**
	 * Parses exactly as parse does, then wraps the result for JDBC use.
	 */
	public JdbcDynamicQ jdbcParse(String sql) {
		return new JdbcDynamicQ(this.parse(sql));
	}

}
