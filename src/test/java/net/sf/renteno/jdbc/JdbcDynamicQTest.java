/*
 * Checks the ? placeholder path end to end. A fresh H2 person table is made before each test and
 * closed after it. names() prepares each generated query on it and binds the result's params, so
 * the assertions cover both the text and the rows returned. The cases cover renumbering after a
 * fragment is dropped, bean properties filling placeholders by position, and question marks inside
 * quoted literals that must not count as placeholders.
 */
package net.sf.renteno.jdbc;

import static net.sf.renteno.provider.QueryToolTest.ignoreModeTool;
import static net.sf.renteno.provider.QueryToolTest.squash;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.renteno.DynamicQResult;
import net.sf.renteno.FilterFragment;
import net.sf.renteno.example.Example;
import net.sf.renteno.provider.QueryTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbcDynamicQTest {

	/**
	 * The three placeholders sit in the base text, fragment b and fragment c, so dropping b shows
	 * how the indexes after it shift.
	 */
	private static final String SQL = "select name from person where age>? <!b and name=? and 1=1 b!> <!c and age<? c!> order by name";

	private Connection con;

	public static class Person {
		private String name;
		public Person(String name) { this.name = name; }
		public String getName() { return name; }
		/**
		 * Age is fixed at 30, so the NOTNULL:age check always passes and the bound value is known.
		 */
		public Integer getAge() { return new Integer(30); }
	}

	@Before
	public void createTable() throws Exception {
		con = Example.personTable();
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	/**
	 * Prepares the generated text, binds the result's params on that statement, and collects
	 * column 1 in row order.
	 */
	private List names(JdbcDynamicQResult r) throws Exception {
		PreparedStatement pst = con.prepareStatement(r.getQueryStr());
		r.setParams(pst);
		ResultSet rs = pst.executeQuery();
		List names = new ArrayList();
		while (rs.next())
			names.add(rs.getString(1));
		return names;
	}

	@Test
	public void keptPlaceholdersAreRenumberedAndBindOnAStatement() throws Exception {
		JdbcDynamicQResult r = new QueryTool().jdbcParse(SQL).setInt(1, 10).setString(2, "cy").setInt(3, 50)
				.ignoreTag("b").generate();
		// Dropping b removes "cy" and moves 50 from index 3 to index 2.
		assertEquals("select name from person where age>? and age<? order by name", squash(r.getQueryStr()));
		assertEquals("[{paramIdx:1 value:10}, {paramIdx:2 value:50}]", r.getParams().toString());
		assertEquals("[ann, bob]", names(r).toString());

		// In ignore mode only the accepted b fragment stays. With age>10 and name=cy, the query
		// returns cy alone.
		r = ignoreModeTool().jdbcParse(SQL).setInt(1, 10).setString(2, "cy").setInt(3, 50).acceptTag("b").generate();
		assertEquals("select name from person where age>? and name=? and 1=1 order by name", squash(r.getQueryStr()));
		assertEquals("[cy]", names(r).toString());
	}

	@Test
	public void beanPropertiesFillPlaceholdersByPosition() {
		QueryTool tool = ignoreModeTool();
		String qs = "select * from person where 1=1 <!NOTEMPTYSTR:name and name=? NOTEMPTYSTR:name!> <!NOTNULL:age and age=? NOTNULL:age!>";
		DynamicQResult r = tool.parse(qs).setProperties(new Person("bob")).generate();
		assertEquals("select * from person where 1=1 and name=? and age=?", squash(r.getQueryStr()));
		// Params are keyed by placeholder position. With an empty name, the NOTEMPTYSTR fragment
		// goes and age moves from key 2 to key 1.
		assertEquals("{1=bob, 2=30}", r.getParams().toString());
		Map params = tool.parse(qs).setProperties(new Person("")).generate().getParams();
		assertEquals("{1=30}", params.toString());
	}

	@Test
	public void quotedLiteralsDoNotShiftPlaceholderPositions() {
		String sql = "select name, age from person where kind='a long literal constant, really' <!b and name=? and 1=1 b!> <!c and age=? c!>";
		JdbcDynamicQResult r = new QueryTool().jdbcParse(sql).setString(1, "B").setInt(2, 7).ignoreTag("b").generate();
		assertEquals("select name, age from person where kind='a long literal constant, really' and age=?",
				squash(r.getQueryStr()));
		assertEquals("[{paramIdx:1 value:7}]", r.getParams().toString());

		// The literal '?x?' holds two question marks that are not placeholders, so the ? in
		// fragment c is counted as position 2, after a=?.
		List filters = new QueryTool().parse("select * from person where a=? and b='?x?' <!c and c=? c!>").getFilters();
		assertEquals("[2]", ((FilterFragment) filters.get(0)).getParamIds().toString());
	}
}
