/*
 * Exercises OntoFuse's SPARQL jobs against one local RDF4J server, reached as a repository by
 * server URL and id (SESAM) and as an endpoint by URL (SPARQL_ENDPOINT). Each test starts with
 * both sides cleared and a small annotation graph loaded, and with System.out redirected into a
 * UTF-8 buffer so printed output can be compared exactly; tearDown restores the stream and closes
 * both instances. The tests write to the endpoint only through aoaUpdates, which targets its
 * /statements URL, while omf reads it. Tests that call the static helpers or main set system
 * properties first and clear them in finally blocks. The last test starts child JVMs to check the
 * exit status.
 */
package ch.sysatec.ontoFuse;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/****************************************************************************
 * The jobs of OntoFuse against the RDF4J Server that stubs/servers.sh starts:
 * SWICICO2 serves as the Sesame repository, AOA as the SPARQL endpoint.
 ****************************************************************************/
public class OntoFuseTest {
	static final String SERVER = "http://localhost:8080/rdf4j-server";
	/**
	 * Query URL of the endpoint; appending /statements gives the RDF4J REST URL that accepts
	 * updates.
	 */
	static final String AOA = SERVER + "/repositories/AOA";
	static final String NLP = "PREFIX nlp:<http://www.websemantique.ch/onto/ontoManageNLP#> ";
	static final String GEO = "PREFIX geo:<http://www.w3.org/2003/01/geo/wgs84_pos#> ";

	OntoFuse omf;
	/**
	 * Endpoint-only instance on the /statements URL.
	 */
	OntoFuse aoaUpdates;
	PrintStream stdout = System.out;
	/**
	 * Collects everything printed during one test; tests compare its full content.
	 */
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/*****************************
	 * Both repositories emptied, then two texts annotated in SWICICO2: anchor 世界 in both, 瑞士 in w1.
	 *****************************/
	@Before
	public void setUp() throws Exception {
		omf = new OntoFuse(SERVER, "SWICICO2", AOA);
		omf.initialize();
		aoaUpdates = new OntoFuse(AOA + "/statements");
		aoaUpdates.initialize();
		// Endpoint cleared before the repository is filled, so counts on either side start from
		// the data below.
		aoaUpdates.runSPARQLUpdate(OntoFuse.repoSrc.SPARQL_ENDPOINT, "CLEAR ALL");
		omf.runSPARQLUpdate(OntoFuse.repoSrc.SESAM, "CLEAR ALL");
		// Eleven triples: three for w1, two each for a1, a2 and a3, two for w2.
		omf.runSPARQLUpdate(OntoFuse.repoSrc.SESAM, NLP + "INSERT DATA {"
				+ "<http://ex/w1> a nlp:Text; nlp:hasTextAnnotations <http://ex/a1>, <http://ex/a2> ."
				+ "<http://ex/a1> nlp:hasLookupURI <http://ex/s1>; nlp:hasAnchorText \"世界\" ."
				+ "<http://ex/a2> nlp:hasLookupURI <http://ex/s2>; nlp:hasAnchorText \"瑞士\" ."
				+ "<http://ex/w2> a nlp:Text; nlp:hasTextAnnotations <http://ex/a3> ."
				+ "<http://ex/a3> nlp:hasLookupURI <http://ex/s1>; nlp:hasAnchorText \"世界\" . }");
		// Redirected only after setup so setup output is not captured; autoflush makes it visible
		// at once.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		omf.close();
		aoaUpdates.close();
	}

	String printed() {
		return new String(printed.toByteArray(), StandardCharsets.UTF_8);
	}

	/*****************************
	 * The first value of each row of a select, as strings
	 *****************************/
	List<String> select(OntoFuse o, OntoFuse.repoSrc src, String query) {
		List<String> values = new ArrayList<String>();
		// try-with-resources closes the result even when an assertion fails.
		try (TupleQueryResult result = o.runSPARQLSelect(src, query)) {
			while (result.hasNext())
				values.add(result.next().iterator().next().getValue().stringValue());
		}
		return values;
	}

	@Test
	public void mainDeletesTheTripleOnTheEndpoint() throws Exception {
		String graph = "GRAPH <http://datasemlab.ch/aoa/testOntoFuse> {<http://datasemlab.ch/aoa/testConcept/conceptFromOntoFuse> "
				+ "<http://www.w3.org/2004/02/skos/core#altLabel> \"un autre label\"@fr}";
		// The triple exists before main runs, so a count of 0 afterwards shows main removed it.
		aoaUpdates.runSPARQLUpdate(OntoFuse.repoSrc.SPARQL_ENDPOINT, "INSERT DATA {" + graph + "}");
		// Points main at the update URL; cleared in finally so later tests do not inherit it.
		System.setProperty("ontofuse.sparqlEndPointURL", AOA + "/statements");
		try {
			OntoFuse.main(new String[0]);
		} finally {
			System.clearProperty("ontofuse.sparqlEndPointURL");
		}
		assertTrue(printed().endsWith("Process ended!\n"));
		assertEquals(Arrays.asList("0"), select(omf, OntoFuse.repoSrc.SPARQL_ENDPOINT, "SELECT (COUNT(*) AS ?n) {" + graph + "}"));
	}

	@Test
	public void initializeOnceUntilClosedWithEitherSideOrBoth() throws Exception {
		String count = "SELECT (COUNT(*) AS ?n) { ?s ?p ?o }";
		OntoFuse both = new OntoFuse(SERVER, "SWICICO2", AOA);
		both.setSesameRepUsernameAndPassword("user", "pwd");
		both.setSPARQLEndPointUsernameAndPassword("user", "pwd");
		both.setSPARQLEndPointHeaderInfo("OntoFuseTest", "test@localhost");
		// Three setups: both sides with credentials and header info, repository only, endpoint
		// only.
		for (OntoFuse o : Arrays.asList(both, new OntoFuse(SERVER, "SWICICO2"), new OntoFuse(AOA))) {
			// Closing each instance at the end of its block is what allows a later initialize on
			// the same object.
			try (OntoFuse used = o) {
				o.initialize();
				try {
					// A second initialize without close must throw.
					o.initialize();
					fail("second initialize()");
				} catch (Exception expected) {
				}
				if (o.sesameServerURL != null)
					assertEquals(Arrays.asList("11"), select(o, OntoFuse.repoSrc.SESAM, count));
				if (o.sparqlEndPointURL != null)
					assertEquals(Arrays.asList("0"), select(o, OntoFuse.repoSrc.SPARQL_ENDPOINT, count));
			}
		}
		// After the try block closed it, the same instance initializes again.
		both.initialize();
		assertEquals(Arrays.asList("0"), select(both, OntoFuse.repoSrc.SPARQL_ENDPOINT, count));
		both.close();
	}

	@Test
	public void selectPrintsHeaderAndFullIRIsAndNothingWhenMalformed() throws Exception {
		OntoFuse.testSPARQLSelect(omf);
		aoaUpdates.runSPARQLUpdate(OntoFuse.repoSrc.SPARQL_ENDPOINT, "INSERT DATA { <http://ex/x> <http://ex/p> 7 }");
		// Literals print in full form, with quotes and their datatype IRI.
		omf.SPARQLSelectToSystemOut(OntoFuse.repoSrc.SPARQL_ENDPOINT, "SELECT ?o { ?s ?p ?o }");
		// Malformed selects print nothing, as the expected output holds only two result blocks.
		omf.SPARQLSelectToSystemOut(OntoFuse.repoSrc.SESAM, "SELECT nonsense");
		omf.SPARQLSelectToSystemOut(OntoFuse.repoSrc.SPARQL_ENDPOINT, "SELECT nonsense");
		String line = "\n---------------------------------------------\n";
		// One row from testSPARQLSelect: w1 with its two anchors, while w2 has only one
		// annotation.
		assertEquals("Results: \nweibo\tanchor2\tanchor1\t" + line + "http://ex/w1\t\"瑞士\"\t\"世界\"\t\n"
				+ "Results: \no\t" + line + "\"7\"^^<http://www.w3.org/2001/XMLSchema#integer>\t\n", printed());
		// A failed select returns null instead of throwing.
		assertNull(omf.runSPARQLSelect(OntoFuse.repoSrc.SESAM, "SELECT nonsense"));
	}

	@Test
	public void selectToJSONOutputStream() {
		OntoFuse.testRunSPARQLSelectToJSONOutputStream(omf);
		// Pretty-printed SPARQL JSON with one variable, synset, and both lookup URIs as values.
		assertTrue(printed().contains("\"vars\" : [\n      \"synset\"\n    ]"));
		assertTrue(printed().contains("\"value\" : \"http://ex/s1\""));
		assertTrue(printed().contains("\"value\" : \"http://ex/s2\""));
	}

	@Test
	public void updatesLandAndMalformedUpdateIsRethrown() throws Exception {
		OntoFuse.testSPARQLInsert(omf);
		// ORDER BY fixes the order the list is compared in.
		assertEquals(Arrays.asList("http://ex/w1", "http://ex/w2"), select(omf, OntoFuse.repoSrc.SESAM,
				"SELECT ?w { GRAPH <http://OntoFuseTest.org/TestINSERT> { ?w a <http://www.websemantique.ch/onto/ontoManageNLP#NewClass> } } ORDER BY ?w"));
		aoaUpdates.runSPARQLUpdate(OntoFuse.repoSrc.SPARQL_ENDPOINT, "INSERT DATA { <http://ex/x> <http://ex/p> 7 }");
		// omf reads through the query URL what aoaUpdates wrote through the update URL.
		assertEquals(Arrays.asList("http://ex/x"), select(omf, OntoFuse.repoSrc.SPARQL_ENDPOINT, "SELECT ?s { ?s ?p ?o }"));
		for (OntoFuse o : Arrays.asList(omf, aoaUpdates)) {
			// Each instance is sent to the side it was set up for.
			OntoFuse.repoSrc src = o == omf ? OntoFuse.repoSrc.SESAM : OntoFuse.repoSrc.SPARQL_ENDPOINT;
			try {
				// A malformed update must reach the caller as an exception, unlike a malformed
				// select.
				o.runSPARQLUpdate(src, "INSERT nonsense");
				fail("malformed update on " + src);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void selectListToFileOnlyWhenTheQuerySucceeds() throws Exception {
		File file = new File("testSPARQLSelectListToFile.txt");
		// A leftover file from an earlier run would make the exists check meaningless.
		file.delete();
		// A failing query must not create the file.
		omf.SPARQLSelectListToFile(OntoFuse.repoSrc.SESAM, "SELECT nonsense", "synset", file.getName());
		assertFalse(file.exists());
		OntoFuse.testSPARQLSelectListToFile(omf);
		List<String> lines = Files.readAllLines(file.toPath());
		// Sorted because the query leaves row order open.
		lines.sort(null);
		assertEquals(Arrays.asList("http://ex/s1", "http://ex/s2"), lines);
	}

	@Test
	public void exportRanksAnchorsByTextsAsTurtle() throws Exception {
		// a4 is attached to all three texts, and its anchor holds a space, a comma and angle
		// brackets to test IRI escaping.
		omf.runSPARQLUpdate(OntoFuse.repoSrc.SESAM, NLP + "INSERT DATA { <http://ex/w3> a nlp:Text . <http://ex/a4> nlp:hasLookupURI <http://ex/s3>;"
				+ " nlp:hasAnchorText \"Alps, 2 <x>\" . <http://ex/w1> nlp:hasTextAnnotations <http://ex/a4> ."
				+ " <http://ex/w2> nlp:hasTextAnnotations <http://ex/a4> . <http://ex/w3> nlp:hasTextAnnotations <http://ex/a4> . }");
		omf._exportDataToTurtleFile();
		File file = new File("SWICICO_Babelfy_kw_details.ttl");
		// Three keywords with a type and a ranking each give 6 statements.
		assertEquals(6, Rio.parse(new FileInputStream(file), "", RDFFormat.TURTLE).size());
		// Space and angle brackets are percent-encoded, while the comma and the CJK characters
		// stay as they are.
		String kw = "<http://www.websemantic.ch/SWICICO/keywords#", alps = kw + "Alps,%202%20%3Cx%3E>";
		assertEquals(Arrays.asList(alps + " a swicicoOnto:BabekfyKeyword .",
				alps + " swicicoOnto:hasBabelfyRanking \"1\"^^xsd:integer .",
				kw + "世界> a swicicoOnto:BabekfyKeyword .",
				kw + "世界> swicicoOnto:hasBabelfyRanking \"2\"^^xsd:integer .",
				kw + "瑞士> a swicicoOnto:BabekfyKeyword .",
				kw + "瑞士> swicicoOnto:hasBabelfyRanking \"3\"^^xsd:integer ."),
				Files.readAllLines(file.toPath()).subList(3, 9));
	}

	@Test
	public void constructToModelAndTheEndpointTests() throws Exception {
		aoaUpdates.runSPARQLUpdate(OntoFuse.repoSrc.SPARQL_ENDPOINT, GEO + "INSERT DATA {"
				+ "<http://sws.geonames.org/102358/> geo:lat 24; geo:long 45 ."
				+ "<http://www.wikidata.org/entity/Q346989> rdfs:label \"fractal\"@en, \"fractale\"@fr . }");
		// Only the geo:lat triple matches, so the model has one statement.
		Model model = omf.remoteConstructToModel(GEO + "CONSTRUCT WHERE { ?s geo:lat ?lat }");
		assertEquals(1, model.size());
		assertEquals("http://sws.geonames.org/102358/", model.subjects().iterator().next().stringValue());
		// The static test helpers build their own instances, configured from these properties.
		System.setProperty("ontofuse.sesameServerURL", SERVER);
		System.setProperty("ontofuse.sparqlEndPointURL", AOA);
		try {
			OntoFuse.testFactForge();
			OntoFuse.testWikidata();
		} finally {
			System.clearProperty("ontofuse.sesameServerURL");
			System.clearProperty("ontofuse.sparqlEndPointURL");
		}
		String out = printed();
		// testFactForge's model holds both the latitude and the longitude, hence size 2.
		assertTrue(out, out.contains("Returned model size: 2\n(http://sws.geonames.org/102358/, http://www.w3.org/2003/01/geo/wgs84_pos#lat, \"24\""));
		assertTrue(out, out.contains("(http://www.wikidata.org/entity/Q346989, http://www.w3.org/2000/01/rdf-schema#label, \"fractale\"@fr)"));
	}

	@Test
	public void constructToLocalRepAndModelLandInTheirContext() throws Exception {
		aoaUpdates.runSPARQLUpdate(OntoFuse.repoSrc.SPARQL_ENDPOINT,
				GEO + "INSERT DATA { <http://dbpedia.org/resource/Switzerland> geo:lat 46; geo:long 8 }");
		// Copies the lat and long triples into the TestCONSTRUCTToLocalRep graph of the
		// repository.
		OntoFuse.testRemoteConstructToLocalRep(omf);
		Model model = new LinkedHashModel();
		model.add(omf.vf.createIRI("http://ex/x"), omf.vf.createIRI("http://ex/p"), omf.vf.createLiteral(1));
		omf.localRepAddModel(omf.vf.createIRI("http://ex/model"), model);
		// DESC ordering of the numeric values puts 46 before 8.
		assertEquals(Arrays.asList("46", "8"), select(omf, OntoFuse.repoSrc.SESAM,
				"SELECT ?o { GRAPH <http://OntoFuseTest.org/TestCONSTRUCTToLocalRep> { ?s ?p ?o } } ORDER BY DESC(?o)"));
		assertEquals(Arrays.asList("http://ex/x"), select(omf, OntoFuse.repoSrc.SESAM, "SELECT ?s { GRAPH <http://ex/model> { ?s ?p ?o } }"));
		omf.sesamConn.close();
		// Once the repository connection is closed, the call returns null instead of throwing.
		assertNull(omf.remoteConstructToLocalRep(GEO + "CONSTRUCT WHERE { ?s geo:lat ?lat }", omf.vf.createIRI("http://ex/lost")));
	}

	/*****************************
	 * Child JVM: args[0] failing endpoint selects, then a normal end
	 *****************************/
	public static void main(String[] args) throws Exception {
		// Closed by try-with-resources, so a run that survives its failures ends normally.
		try (OntoFuse o = new OntoFuse(AOA)) {
			o.initialize();
			for (int i = 0; i < Integer.parseInt(args[0]); i++)
				o.runSPARQLSelect(OntoFuse.repoSrc.SPARQL_ENDPOINT, "SELECT nonsense");
		}
	}

	int childExitStatus(int failures) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// Same java binary and classpath as this JVM; output goes to a log so the child's messages
		// do not mix with this test's, and waitFor yields the exit status.
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), OntoFuseTest.class.getName(), "" + failures)
				.redirectErrorStream(true).redirectOutput(new File("emergencyExit.log")).start().waitFor();
	}

	@Test
	public void sixthEndpointFailureExitsTheJVM() throws Exception {
		assertEquals(0, childExitStatus(5));
		// Five failing selects still end with status 0; a sixth makes the child exit with 255.
		assertEquals(255, childExitStatus(6));
	}
}
