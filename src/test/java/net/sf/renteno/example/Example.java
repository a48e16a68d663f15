/*
 * Runs the library twice as a caller would. The first query uses named params and has only its
 * byKind fragment ignored; the generated text and param map are printed. The second query, built
 * through jdbcParse, uses ? placeholders and runs against an H2 in-memory person table. Its params
 * are bound onto a PreparedStatement prepared from the generated text.
 */
package net.sf.renteno.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sf.renteno.DynamicQResult;
import net.sf.renteno.jdbc.JdbcDynamicQResult;
import net.sf.renteno.provider.QueryTool;

/**
 * Plays a caller of the library: named params first, then ? params bound on an H2 in-memory table.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		QueryTool tool = new QueryTool();

		// A default QueryTool keeps every fragment not ignored, so the name and age fragments stay
		// while byKind goes, taking its kind param with it.
		DynamicQResult named = tool.parse("select * from person where 1=1"
				+ " <!byName and name=:name byName!> <!byAge and age>:age byAge!> <!byKind and kind=:kind byKind!>")
				.setParam("name", "bob").setParam("age", new Integer(18)).setParam("kind", "a")
				.ignoreTag("byKind").generate();
		System.out.println(named.getQueryStr());
		System.out.println(named.getParams());

		Connection con = personTable();
		// Indexes 1 to 3 follow the ? order in the pattern; ignoring byName drops "cy", and 50
		// becomes index 2, so the query reads age>10 and age<50 and returns ann and bob.
		JdbcDynamicQResult result = tool.jdbcParse("select name, age from person where age>?"
				+ " <!byName and name=? byName!> <!byMaxAge and age<? byMaxAge!> order by name")
				.setInt(1, 10).setString(2, "cy").setInt(3, 50).ignoreTag("byName").generate();
		System.out.println(result.getQueryStr());
		System.out.println(result.getParams());
		// The statement must be prepared from the generated text, not the pattern, so its
		// placeholders match the renumbered params that setParams binds.
		PreparedStatement pst = con.prepareStatement(result.getQueryStr());
		result.setParams(pst);
		ResultSet rs = pst.executeQuery();
		while (rs.next())
			System.out.println(rs.getString(1) + " " + rs.getInt(2));
		con.close();
	}

	/**
	 * An H2 in-memory table person(name, age) holding ann 20, bob 40 and cy 60.
	 */
	public static Connection personTable() throws Exception {
		// An unnamed mem URL gives a database private to this connection, so closing the
		// connection discards the table.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:");
		con.createStatement().execute("create table person(name varchar(20), age int)");
		PreparedStatement insert = con.prepareStatement("insert into person values(?, ?)");
		String[] names = { "ann", "bob", "cy" };
		for (int i = 0; i < names.length; i++) {
			insert.setString(1, names[i]);
			// i = 0, 1, 2 give ages 20, 40 and 60.
			insert.setInt(2, 20 * (i + 1));
			insert.executeUpdate();
		}
		return con;
	}
}
