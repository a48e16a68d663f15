package net.sf.renteno.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.renteno.DynamicQResult;
import net.sf.renteno.FilterFragment;
import net.sf.renteno.FilterTag;
import net.sf.renteno.provider.QueryTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbcDynamicQTest {

	private static final String SQL = "select name from person where age>? <!b and name=? b!> <!c and age<? c!> order by name";

	private Connection con;

	public static class Person {
		private String name;
		public Person(String name) { this.name = name; }
		public String getName() { return name; }
		public Integer getAge() { return new Integer(30); }
	}

	@Before
	public void createTable() throws Exception {
		con = DriverManager.getConnection("jdbc:h2:mem:");
		con.createStatement().execute("create table person(name varchar(20), age int)");
		PreparedStatement insert = con.prepareStatement("insert into person values(?, ?)");
		String[] names = { "ann", "bob", "cy" };
		for (int i = 0; i < names.length; i++) {
			insert.setString(1, names[i]);
			insert.setInt(2, 20 * (i + 1));
			insert.executeUpdate();
		}
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	private List names(JdbcDynamicQResult r) throws Exception {
		PreparedStatement pst = con.prepareStatement(r.getQueryStr());
		r.setParams(pst);
		ResultSet rs = pst.executeQuery();
		List names = new ArrayList();
		while (rs.next())
			names.add(rs.getString(1));
		return names;
	}

	private static String squash(String s) {
		return s.replaceAll("\\s+", " ").trim();
	}

	@Test
	public void keptPlaceholdersAreRenumberedAndBindOnAStatement() throws Exception {
		JdbcDynamicQResult r = new QueryTool().jdbcParse(SQL).setInt(1, 10).setString(2, "cy").setInt(3, 50)
				.ignoreTag("b").generate();
		assertEquals("select name from person where age>? and age<? order by name", squash(r.getQueryStr()));
		assertEquals("[{paramIdx:1 value:10}, {paramIdx:2 value:50}]", r.getParams().toString());
		assertEquals("[ann, bob]", names(r).toString());

		FilterTag tag = new FilterTag();
		tag.setDefaultBehavour("ignore");
		r = new QueryTool(tag).jdbcParse(SQL).setInt(1, 10).setString(2, "cy").setInt(3, 50).acceptTag("b").generate();
		assertEquals("select name from person where age>? and name=? order by name", squash(r.getQueryStr()));
		assertEquals("[cy]", names(r).toString());
	}

	@Test
	public void beanPropertiesFillPlaceholdersByPosition() {
		FilterTag tag = new FilterTag();
		tag.setDefaultBehavour("ignore");
		String qs = "select * from person where 1=1 <!NOTEMPTYSTR:name and name=? NOTEMPTYSTR:name!> <!NOTNULL:age and age=? NOTNULL:age!>";
		DynamicQResult r = new QueryTool(tag).parse(qs).setProperties(new Person("bob")).generate();
		assertEquals("select * from person where 1=1 and name=? and age=?", squash(r.getQueryStr()));
		assertEquals("{1=bob, 2=30}", r.getParams().toString());
		Map params = new QueryTool(tag).parse(qs).setProperties(new Person("")).generate().getParams();
		assertEquals("{1=30}", params.toString());
	}

	@Test
	public void quotedLiteralsDoNotShiftPlaceholderPositions() {
		String sql = "select name, age from person where kind='a long literal constant, really' <!b and name=? b!> <!c and age=? c!>";
		JdbcDynamicQResult r = new QueryTool().jdbcParse(sql).setString(1, "B").setInt(2, 7).ignoreTag("b").generate();
		assertEquals("select name, age from person where kind='a long literal constant, really' and age=?",
				squash(r.getQueryStr()));
		assertEquals("[{paramIdx:1 value:7}]", r.getParams().toString());

		List filters = new QueryTool().parse("select * from person where a=? and b='?x?' <!c and c=? c!>").getFilters();
		assertEquals("[2]", ((FilterFragment) filters.get(0)).getParamIds().toString());
	}
}
