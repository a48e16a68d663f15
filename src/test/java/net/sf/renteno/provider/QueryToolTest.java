/*
 * Tests the named-parameter side of QueryTool. Each case parses or patterns a query with <!tag ...
 * tag!> fragments, sets params by name, list or bean, and marks tags. It then compares the
 * whitespace-squashed text and the param map. A default QueryTool runs in accept mode: fragments
 * stay unless ignored, and acceptTag throws. ignoreModeTool reverses this: fragments drop unless
 * accepted, and ignoreTag throws. The cases also cover tag expressions and aliases, list
 * expansion, bean checks, param setters, factory-made queries and custom delimiters.
 */
package net.sf.renteno.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.renteno.DynamicQ;
import net.sf.renteno.DynamicQFactory;
import net.sf.renteno.DynamicQResult;
import net.sf.renteno.FilterTag;
import net.sf.renteno.ParamSetter;
import net.sf.renteno.beanexp.AbstractBeanExp;

import org.junit.Test;

public class QueryToolTest {

	private QueryTool tool = new QueryTool();

	public static class Person {
		public String getName() { return "bob"; }
		public String getNick() { return "  "; }
		public Integer getAge() { return new Integer(30); }
		public Integer getBalance() { return new Integer(5); }
	}

	/**
	 * Collapses runs of whitespace to one space and trims, so the blanks left where fragments were
	 * cut don't affect comparisons.
	 */
	public static String squash(String s) {
		return s.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Builds an insertion-ordered map from alternating keys and values.
	 */
	static Map map(Object[] keysAndValues) {
		Map m = new LinkedHashMap();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/**
	 * Setting the default behaviour to "ignore" makes fragments drop unless they are accepted.
	 */
	public static QueryTool ignoreModeTool() {
		FilterTag tag = new FilterTag();
		tag.setDefaultBehavour("ignore");
		return new QueryTool(tag);
	}

	@Test
	public void acceptModeDropsIgnoredFragmentsWithTheirParams() {
		String qs = "select * from person where <!byName name=:name and byName!> <!byAge age>:age and byAge!>"
				+ " <!byKind kind=:kind and byKind!> <!byId id=:id and byId!>";
		// ignoreTag with false keeps byKind, while a true condition drops byId, just as plain
		// ignoreTag drops byAge. The dropped fragments' params leave the map. chopQueryStr then
		// strips the trailing "and" left by the last kept fragment.
		DynamicQResult r = tool.parse(qs).setParam("name", "bob")
				.setParams(new Object[] { "age", "kind", "id" }, new Object[] { new Integer(3), "a", new Integer(9) })
				.ignoreTag("byAge").ignoreTag("byKind", false).ignoreTag("byId", tool.condition(true))
				.generate().chopQueryStr();
		assertEquals("select * from person where name=:name and kind=:kind", squash(r.getQueryStr()));
		assertEquals(map(new Object[] { "name", "bob", "kind", "a" }), r.getParams());

		// a 0 in a tag or param name, a $ in the text, and a trailing name ending in "or"
		r = tool.parse("select * from t where c=:color <!a0 and id=:id10 and cur='US$' a0!>").setParam("id10", "x")
				.setParam("color", "red").ignoreTag("a0").generate().chopQueryStr();
		// The chop leaves c=:color whole even though it ends in "or", and fragment a0 goes with
		// its id10 param despite the digits in both names.
		assertEquals("select * from t where c=:color", r.getQueryStr());
		assertEquals(map(new Object[] { "color", "red" }), r.getParams());

		// A null param name fails at setParam, and acceptTag is refused in accept mode.
		assertThrows(IllegalArgumentException.class, () -> tool.parse(qs).setParam(null, "x"));
		assertThrows(UnsupportedOperationException.class, () -> tool.parse(qs).acceptTag("byName"));
	}

	@Test
	public void ignoreModeKeepsOnlyAcceptedFragments() {
		QueryTool t = ignoreModeTool();
		String qs = "select * from t where 1=1 <!a and a=:a a!> <!b and b=:b b!> <!c and c=:c c!> <!d and d=:d d!>";
		// acceptTag with false leaves b out, and a true condition accepts c; d is never accepted,
		// so it drops.
		DynamicQResult r = t.parse(qs).setParams(new Object[] { "a", "b", "c", "d" }, new Object[] { "1", "2", "3", "4" })
				.acceptTag("a").acceptTag("b", false).acceptTag("c", t.condition(true)).generate();
		assertEquals("select * from t where 1=1 and a=:a and c=:c", squash(r.getQueryStr()));
		assertEquals(map(new Object[] { "a", "1", "c", "3" }), r.getParams());

		assertThrows(UnsupportedOperationException.class, () -> t.parse(qs).ignoreTag("a"));
	}

	@Test
	public void expressionsRunLeftToRightAndAliasesStandForThem() {
		String qs = "select * from t where 1=1 <!a|b&c and x=1 a|b&c!> <!a&b and y=1 a&b!> <!either and z=1 either!> <!spaced and w=1 spaced!>";
		// With a ignored and b and c not: a&b is false, so y stays. either stands for b|a, which
		// is true, so z goes. spaced shows an aliased expression may contain spaces; c | a is
		// true, so w goes.
		DynamicQResult r = tool.parse(qs).ignoreTag("a").ignoreTag("b", false).ignoreTag("c", false)
				.aliasFilterExp("b|a", "either").aliasFilterExp("c | a", "spaced").generate();
		// (a|b)&c is false, so x stays; a|(b&c) would have dropped it
		assertEquals("select * from t where 1=1 and x=1 and y=1", squash(r.getQueryStr()));
	}

	@Test
	public void listParamsExpandToOneParamEach() {
		String qs = "select * from t where 1=1 <!byIds and id in (:ids) byIds!> <!byNames and name in (:names) byNames!>";
		// Each element becomes its own param, named after the list param with a suffix counting
		// from 1, and (:ids) is replaced by the comma-joined names.
		DynamicQResult r = tool.parse(qs).setListParam("ids", new Object[] { "1", "2", "3" })
				.setListParam("names", Arrays.asList(new Object[] { "x", "y" })).generate();
		assertEquals("select * from t where 1=1 and id in (:ids1,:ids2,:ids3) and name in (:names1,:names2)",
				squash(r.getQueryStr()));
		assertEquals(map(new Object[] { "ids1", "1", "ids2", "2", "ids3", "3", "names1", "x", "names2", "y" }),
				r.getParams());

		// a name that starts another, and a tag used by two fragments
		r = tool.parse("select * from t where 1=1 <!a and id in (:id) and ids=:ids a!> <!a and 2=2 a!>")
				.setListParam("id", new Object[] { "1", "2" }).setParam("ids", "s").generate();
		// Expanding id leaves :ids untouched, and both fragments tagged a are kept.
		assertEquals("select * from t where 1=1 and id in (:id1,:id2) and ids=:ids and 2=2", squash(r.getQueryStr()));
		assertEquals(map(new Object[] { "id1", "1", "id2", "2", "ids", "s" }), r.getParams());

		// An empty list makes generate throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> tool.parse(qs).setListParam("ids", new Object[0])
				.setListParam("names", new Object[] { "x" }).generate());
	}

	@Test
	public void beanPropertiesFillParamsAndBeanChecksPickFragments() {
		// LONGSTR is a custom check that passes when the value's text is longer than three
		// characters.
		QueryTool t = ignoreModeTool().addGlobaleDefinedExp("LONGSTR", new AbstractBeanExp() {
			protected boolean isVallid(Object value) {
				return value.toString().length() > 3;
			}
		});
		String qs = "select * from person where 1=1 <!NOTNULL:name and name=:name NOTNULL:name!>"
				+ " <!NOTEMPTYSTR:nick and nick=:nick NOTEMPTYSTR:nick!> <!GTZERO and age=:age GTZERO!>"
				+ " <!LTZERO:balance and balance=:balance LTZERO:balance!> <!LONGSTR:name and long=1 LONGSTR:name!>";
		DynamicQResult r = t.parse(qs).setProperties(new Person()).generate();
		// Only name (not null) and the GTZERO fragment stay. The blank nick fails NOTEMPTYSTR,
		// balance 5 fails LTZERO, and three-letter bob fails LONGSTR, so nick and balance are
		// absent from the params.
		assertEquals("select * from person where 1=1 and name=:name and age=:age", squash(r.getQueryStr()));
		assertEquals(map(new Object[] { "name", "bob", "age", new Integer(30) }), r.getParams());
	}

	@Test
	public void paramSettersRunWhereTheirFragmentIsKept() {
		DynamicQ q = tool.parse("select * from t where who=:who <!a and x=:x a!>").ignoreTag("a");
		// A setter with a null expression always runs. In accept mode the b setter runs, since b
		// is never ignored, even though no fragment uses b. The a setter is skipped because
		// fragment a is ignored.
		q.addParamSetter(setter(null, "who")).addParamSetter(setter("a", "x")).addParamSetter(setter("b", "y"));
		assertEquals(map(new Object[] { "who", "set", "y", "set" }), q.generate().getParams());

		// In ignore mode the accepted a lets the x setter run, while the b setter is skipped
		// because b is not accepted.
		q = ignoreModeTool().parse("select * from t where who=:who <!a and x=:x a!>").acceptTag("a");
		q.addParamSetter(setter(null, "who")).addParamSetter(setter("a", "x")).addParamSetter(setter("b", "y"));
		assertEquals(map(new Object[] { "who", "set", "x", "set" }), q.generate().getParams());
	}

	/**
	 * Builds a setter that puts "set" under paramId and reports exp as its filter expression.
	 */
	private static ParamSetter setter(final String exp, final String paramId) {
		return new ParamSetter() {
			public void setParam(Map paramMap) {
				paramMap.put(paramId, "set");
			}

			public String getFilterExp() {
				return exp;
			}
		};
	}

	@Test
	public void patternGivesIndependentQueriesWithTheFactorysAliases() {
		// The factory aliases expression a as b, so ignoring a also drops the b fragment in that
		// query.
		DynamicQFactory f = tool.pattern("select * from t where 1=1 <!a and a=:a a!> <!b and b=:b b!>").aliasFilterExp("a", "b");
		DynamicQ first = f.newDynamicQ().setParam("a", "1").ignoreTag("a");
		DynamicQ second = f.newDynamicQ().setParam("b", "2");
		// The second query shows no effect from the first's ignoreTag; it keeps both fragments,
		// but only its own b param is set.
		DynamicQResult r1 = first.generate();
		DynamicQResult r2 = second.generate();
		assertEquals("select * from t where 1=1", squash(r1.getQueryStr()));
		assertEquals(map(new Object[0]), r1.getParams());
		assertEquals("select * from t where 1=1 and a=:a and b=:b", squash(r2.getQueryStr()));
		assertEquals(map(new Object[] { "b", "2" }), r2.getParams());
	}

	@Test
	public void otherDelimitersWorkAndWordCharactersAreRejected() {
		// Opening tags are written [#name] and closing tags [/name].
		QueryTool t = new QueryTool(new FilterTag("[#", "]", "[/", "]"));
		DynamicQResult r = t.parse("select * from t where 1=1 [#a] and a=:a [/a] [#b] and b=:b [/b]")
				.setParam("a", "1").setParam("b", "2").ignoreTag("b").generate();
		assertEquals("select * from t where 1=1 and a=:a", squash(r.getQueryStr()));
		assertEquals(map(new Object[] { "a", "1" }), r.getParams());

		// An x in a delimiter makes the constructor throw.
		assertThrows(IllegalArgumentException.class, () -> new FilterTag("[#", "x]", "[/", "]"));
	}
}
