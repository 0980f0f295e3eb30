/*
 * Checks two MySQL jobs of OntoFuse against fixed rows: the Turtle export of picture counts per
 * hashtag and the update that sets the lexical-entry flag. Each test opens its own JDBC connection
 * with the database settings of an OntoFuse built from three nulls, and setUp rewrites both tables
 * so the expected counts are known.
 */
package ch.sysatec.ontoFuse;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/****************************************************************************
 * The MySQL jobs of OntoFuse against the MariaDB that stubs/servers.sh starts.
 * Hashtags 1 and 2 are lexical entries with 3 and 1 pictures, 3 is none with 2 pictures, 43 has none.
 ****************************************************************************/
public class OntoFuseMySQLTest {
	OntoFuse omf = new OntoFuse(null, null, null);
	Connection conn;

	@Before
	public void setUp() throws Exception {
		// The URL is dbUrl followed directly by dbName, so dbUrl must end where a database name
		// can be appended.
		conn = DriverManager.getConnection(omf.dbUrl + omf.dbName, omf.dbUserName, omf.dbPassword);
		Statement st = conn.createStatement();
		// Both tables are emptied so each test sees only the rows inserted below.
		st.executeUpdate("DELETE FROM pictures_hashtag");
		st.executeUpdate("DELETE FROM hashtag");
		st.executeUpdate("INSERT INTO hashtag VALUES (1, 'http://ex/tag1', 1), (2, 'http://ex/tag2', 1), (3, 'http://ex/tag3', 0), (43, 'http://ex/tag43', 0)");
		// Pairs are (picture, hashtag): tag 1 gets pictures 10, 11 and 12, tag 2 gets 10, tag 3
		// gets 10 and 11, and tag 43 gets none.
		st.executeUpdate("INSERT INTO pictures_hashtag VALUES (10, 2), (10, 1), (11, 1), (12, 1), (10, 3), (11, 3)");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void turtleCountsOnlyLexicalEntriesInDescendingCountAsTurtle() throws Exception {
		// Returns 0 here; tag 3 has 2 pictures but its flag is 0, so only tag 1 (3) and then tag 2
		// (1) are written, in descending count.
		assertEquals(0, omf._mySQLToTurtle());
		String prop = " <http://www.websemantic.ch/SoDA/hashTagOnto#hasDBCount> ";
		assertEquals(Arrays.asList("@prefix xsd:<http://www.w3.org/2001/XMLSchema#> .",
				"<http://ex/tag1>" + prop + "\"3\"^^xsd:integer .",
				"<http://ex/tag2>" + prop + "\"1\"^^xsd:integer ."),
				Files.readAllLines(new File("SoDA_hashtags_Count.ttl").toPath()));
		// Parsing the file checks it is valid Turtle; the prefix line yields no statement, so two
		// remain.
		assertEquals(2, Rio.parse(new FileInputStream("SoDA_hashtags_Count.ttl"), "", RDFFormat.TURTLE).size());
	}

	@Test
	public void updateMarksHashtag43AsLexicalEntry() throws Exception {
		omf._mySQLupdate(conn, "any");
		// The flag column is used directly as a boolean condition.
		ResultSet res = conn.createStatement().executeQuery("SELECT id FROM hashtag WHERE ontoLexicalEntry ORDER BY id");
		for (int id : new int[] {1, 2, 43}) {
			assertTrue(res.next());
			assertEquals(id, res.getInt(1));
		}
		// No further rows, so tag 3 keeps its flag at 0 while 43 gains it.
		assertFalse(res.next());
	}
}
