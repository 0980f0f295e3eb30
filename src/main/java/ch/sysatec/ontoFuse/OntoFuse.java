package ch.sysatec.ontoFuse;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.URI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.query.resultio.sparqljson.SPARQLResultsJSONWriter;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.manager.RemoteRepositoryManager;
import org.eclipse.rdf4j.repository.sparql.SPARQLRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/****************************************************************************
 * OntoFuse - SPARQL client to retrieve data from a Sesame server
 * or a SPARQL endpoint.
 * See main() for example usage(s)
 *
 ****************************************************************************/
public class OntoFuse implements AutoCloseable{
	/**** SESAMESERVER ******/
	public enum repoSrc {SESAM, SPARQL_ENDPOINT};
	/* Logging */
	Logger logger = null;
	/* Sesame Access */
	// Access to the end point
	SPARQLRepository sparqlEndPointRepo = null;
	/**
	 * Set only when an endpoint URL was given. Calls made with repoSrc.SPARQL_ENDPOINT on an
	 * object built without one fail on this null reference.
	 */
	RepositoryConnection sparqlEndPointConn = null;
	
	// Endpoint URL
	String sparqlEndPointURL = null;
	
	// Header information (added if not null)
	String sparqlEndPointUserAgent = null;
	String sparqlEndPointEmailContact = null;
	
	// User and PWD for the SPARQL end point (used if non-null)
	String sparqlEndPointUser = null;
	String sparqlEndPointPwd = null;
	
	// Access to the Sesame Server
	RemoteRepositoryManager sesameRemoteRepManager = null;
	/**
	 * Set only when a Sesame server URL was given. SESAM calls and the local-repository methods
	 * need it.
	 */
	Repository sesamRepo = null;
	RepositoryConnection sesamConn = null;
	String sesameServerURL = null;
	String sesameRepId = null;
	String sesameRemoteRepUser = null;  // if non-null use this user
	String sesameRemoteRepPwd = null;  // ... and password

	// Factories
	public ValueFactory vf = null;

	// MySQL parameters
	String dbUrl = "jdbc:mysql://localhost:3306/";
	/**
	 * The JDBC URL is dbUrl followed directly by dbName, so dbUrl must end with a slash.
	 */
	String dbName = "instagram";
	String dbDriver = "com.mysql.jdbc.Driver";
	String dbUserName = "root";
	String dbPassword = "<DB_PASSWORD>";

	/**
	 *  Number of exceptions on remote calls so far, and the maximum allowed
	 *  before emergencyExit() is called (endSessionProperly(), then System.exit(-1)).
	 */
	int callRemoteExceptionsCount = 0;
	/**
	 * Failure limit for remote calls. The checks use a strict "greater than", so with 5 the sixth
	 * counted failure triggers emergencyExit(). The count is never reset, so it totals failures
	 * over the whole life of the object.
	 */
	int callRemoteExceptionsMax = 5;

	
	/*****************************
	 * Just a quick test method...
	 * @param args Standard args for main()
	 ****************************/
	public static void main(String[] args) {
		System.out.println("Starting OntoFuse main()!");
		
		testStardog();
		
		System.out.println("Process ended!");
	}

	
	/*****************************
	 * Test method running a SPARQL update on a remote end point
	 *****************************/
	public static void testStardog(){
		try (OntoFuse ontoFuse = new OntoFuse(System.getProperty("ontofuse.sparqlEndPointURL", "http://203.0.113.10:5820/AOA/update"));){
			ontoFuse.setSPARQLEndPointUsernameAndPassword("<USERNAME>", "<PASSWORD>");
			// Credentials have to be set before this call, because initialize() is the only place
			// they are applied.
			ontoFuse.initialize();
			
			
			String query = "PREFIX skos: <http://www.w3.org/2004/02/skos/core#>"
							+ "\tDELETE DATA {"
							+ "GRAPH <http://datasemlab.ch/aoa/testOntoFuse> {"
							+ "<http://datasemlab.ch/aoa/testConcept/conceptFromOntoFuse> skos:altLabel \"un autre label\"@fr . "
							+ "}"
							+ "}";
			
			System.out.println(query);
			ontoFuse.runSPARQLUpdate(OntoFuse.repoSrc.SPARQL_ENDPOINT, query);
		} catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/*****************************
	 * Test method to call the FactForge SPARQL endpoint
	 *****************************/
	public static void testFactForge(){
		try (OntoFuse ontoFuse = new OntoFuse(System.getProperty("ontofuse.sesameServerURL", "http://sesame-server.example:8082/openrdf-sesame"),
				"SWICICO2", 
				System.getProperty("ontofuse.sparqlEndPointURL", "http://factforge.net/sparql"));){
			
			// The header info has to be set before initialize(), because it is applied only there.
			ontoFuse.setSPARQLEndPointHeaderInfo("ExampleLab/OntoFuse", "contact@ontofuse.example");
			ontoFuse.initialize();
			
			String query = "PREFIX geo-pos: <http://www.w3.org/2003/01/geo/wgs84_pos#> "
					+"CONSTRUCT { <http://sws.geonames.org/102358/> geo-pos:lat ?oneLat; geo-pos:long ?oneLong . } "
					+"WHERE {"
					+ "SELECT (SAMPLE(?lat) as ?oneLat) (SAMPLE(?long) as ?oneLong) "
					+ "{ <http://sws.geonames.org/102358/> geo-pos:lat ?lat; geo-pos:long ?long }"
					+ "}";
			
			System.out.println(query);
			Model resultModel = ontoFuse.remoteConstructToModel(query);
			if (resultModel != null){
				System.out.println("Returned model size: "+resultModel.size());
				for (Statement aS: resultModel){
					System.out.println(aS.toString());
				}
			}
			else
				System.out.println("no model returned");
		} catch (Exception e) {
            e.printStackTrace();
        }
	}


	/*****************************
	 * 
	 * @param omf
	 *****************************/
	public static void testSPARQLSelect(OntoFuse omf){
		
		String query = "PREFIX nlp:<http://www.websemantique.ch/onto/ontoManageNLP#> "
		+ " SELECT DISTINCT ?weibo ?anchor1 ?anchor2 { "
		+ "?weibo a nlp:Text; nlp:hasTextAnnotations ?ann1, ?ann2 . "
		+ "?ann1 nlp:hasLookupURI ?synset1; nlp:hasAnchorText ?anchor1 ."
		+ "FILTER regex(str(?anchor1), \"世界\", \"i\")"
		+ "?ann2 nlp:hasLookupURI ?synset2; nlp:hasAnchorText ?anchor2 ."
		+ "FILTER regex(str(?anchor2), \"瑞士\")"
		+ "}";
		
		// SESAM requires an object that was created with a Sesame server URL and repository id.
		omf.SPARQLSelectToSystemOut(OntoFuse.repoSrc.SESAM, query);
	}

	
	/*****************************
	 * 
	 * @param omf
	 *****************************/
	public static void testSPARQLSelectListToFile(OntoFuse omf){
		String query = "PREFIX nlp:<http://www.websemantique.ch/onto/ontoManageNLP#> "
		+ "select DISTINCT ?synset "
		+ "{ ?weibo a nlp:Text; nlp:hasTextAnnotations ?ann . "
		+ "?ann nlp:hasLookupURI ?synset. }";
		
		omf.SPARQLSelectListToFile(OntoFuse.repoSrc.SESAM, query, "synset","testSPARQLSelectListToFile.txt");
	}

	
	
	/*****************************
	 * 
	 * @param omf
	 *****************************/
	public static void testSPARQLInsert(OntoFuse omf){
		String query = "PREFIX swicicoOnto:<http://www.websemantic.ch/SWICICO/onto#> "
				+ "PREFIX nlp:<http://www.websemantique.ch/onto/ontoManageNLP#> INSERT "
				+ "{ graph <http://OntoFuseTest.org/TestINSERT>"
				+ "{ ?weibo a nlp:NewClass . }}"
				+ " WHERE { ?weibo a nlp:Text} ";
		omf.sparqlUpdateQuery(query);
	}	
	
	/*****************************
	 * 
	 * @param omf
	 *****************************/
	public static void testRunSPARQLSelectToJSONOutputStream(OntoFuse omf){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String queryString = "PREFIX nlp:<http://www.websemantique.ch/onto/ontoManageNLP#>"
				+ "\r\n"
				+ "select DISTINCT ?synset "
		+ "{ ?weibo a nlp:Text; nlp:hasTextAnnotations ?ann . "
		+ "?ann nlp:hasLookupURI ?synset. } LIMIT 10"; 
		omf.runSPARQLSelectToJSONOutputStream(OntoFuse.repoSrc.SESAM, queryString, out);
		System.out.println(out.toString());		
	}	
	
	/*****************************
	 * 
	 * @param omf
	 *****************************/
	public static void testRemoteConstructToLocalRep(OntoFuse omf){
		// vf is only set by the Sesame branch of initialize(), so this needs an object created
		// with a Sesame server and already initialized.
		IRI destContext = omf.vf.createIRI("http://OntoFuseTest.org/TestCONSTRUCTToLocalRep");
		String query = "PREFIX geo:<http://www.w3.org/2003/01/geo/wgs84_pos#> "
						+"PREFIX dbprop:<http://dbpedia.org/property/> "
						+"PREFIX swicicoOnto:<http://www.websemantic.ch/SWICICO/onto#> "
						+"CONSTRUCT {<http://dbpedia.org/resource/Switzerland> geo:lat ?lat ; geo:long ?long . } "
						+"WHERE {<http://dbpedia.org/resource/Switzerland> geo:lat ?lat ; geo:long ?long .}";		
		try {
			Model resultModel = omf.remoteConstructToLocalRep(query, destContext);
			if (resultModel != null)
				System.out.println("testRemoteConstructToLocalRep - size of the imported model: "+ resultModel.size());
			else 
				System.out.println("testRemoteConstructToLocalRep - no model returned!");
		} catch (RepositoryException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	
	/*****************************
	 * Constructor for a connection to a Sesame server repository and a SPARQL end point
	 * @param sesameServerURL
	 * @param sesameRepId
	 * @param sparqlEndPointURL
	 *****************************/
	public OntoFuse(String sesameServerURL, String sesameRepId, String sparqlEndPointURL){
		logger = LoggerFactory.getLogger("ontoFuse");
		// A null URL means the matching side is skipped entirely by initialize().
		this.sesameServerURL = sesameServerURL;
		this.sesameRepId = sesameRepId;
		this.sparqlEndPointURL = sparqlEndPointURL;
	}

	/*****************************
	 *  Constructor, without SPARQL end point set.
	 * @param sesameServerURL
	 * @param sesameRepId
	 *****************************/
	public OntoFuse(String sesameServerURL, String sesameRepId){
		this(sesameServerURL, sesameRepId, null);
	}
	
	/*****************************
	 * Constructor, without SesameServerURL set
	 * @param sparqlEndPointURL
	 *****************************/
	public OntoFuse(String sparqlEndPointURL){
		this(null, null, sparqlEndPointURL);
	}
	
	
	/*****************************
	 * Set some information in the header: user-agent and email of contact
	 * @param sparqlEndPointUserAgent
	 * @param sparqlEndPointEmailContact
	 *****************************/
	public void setSPARQLEndPointHeaderInfo(String sparqlEndPointUserAgent, String sparqlEndPointEmailContact){
		this.sparqlEndPointUserAgent = sparqlEndPointUserAgent;
		this.sparqlEndPointEmailContact = sparqlEndPointEmailContact;
	}
	
	
	/*****************************
	 * Set username and password for SPARQL access
	 * @param userName
	 * @param pwd
	 *****************************/
	public void setSPARQLEndPointUsernameAndPassword(String userName, String pwd){
		// Read only inside initialize(), so this must be called before it to take effect. The same
		// holds for the other two setters.
		this.sparqlEndPointUser = userName;
		this.sparqlEndPointPwd = pwd;
	}
	
	/*****************************
	 * Set credentials for accessing the Sesame Server.
	 * @param userName
	 * @param pwd
	 *****************************/
	public void setSesameRepUsernameAndPassword(String userName, String pwd){
		this.sesameRemoteRepUser = userName;
		this.sesameRemoteRepPwd = pwd;
	}

	
	/********************************************
	 *  MUST be called before using OntoFuse object
	 * @throws Exception
	 ********************************************/
	public void initialize() throws Exception{
		// The Sesame side is set up only when a server URL was given. Calling initialize() a
		// second time throws rather than opening a second manager.
		if (sesameServerURL != null){
			if (sesameRemoteRepManager != null)
				throw new Exception("OntoFuse - initialize() called when object (sesameRemoteRepManager) already initialized!");
	
	
			// Create the manager
			if (sesameRemoteRepUser == null)
				sesameRemoteRepManager = new RemoteRepositoryManager(sesameServerURL);
			else
				sesameRemoteRepManager = RemoteRepositoryManager.getInstance(sesameServerURL, sesameRemoteRepUser, sesameRemoteRepPwd);
			// Initialize
			sesameRemoteRepManager.initialize();
			// Get a reference to the repository we want to connect to
			sesamRepo = sesameRemoteRepManager.getRepository(sesameRepId);
			// open a connection to the repository
			sesamConn = sesamRepo.getConnection();
			// Start ValueFactory to create URIs
			vf = sesamConn.getValueFactory();
		}

		////////////////////////////////////////////////////////////
		// SPARQL end point
		////////////////////////////////////////////////////////////
		if (sparqlEndPointURL != null){
			// Same once-only guard for the endpoint. endSessionProperly() nulls both guard fields,
			// so initialize() can run again after a close.
			if (sparqlEndPointRepo != null)
				throw new Exception("OntoFuse - initialize() called when object (sparqlEndPointRepo) already initialized!");

			// Setup connection
			sparqlEndPointRepo = new SPARQLRepository(sparqlEndPointURL);
			// Set username and pwd if needed
			if (sparqlEndPointUser != null)
				sparqlEndPointRepo.setUsernameAndPassword(sparqlEndPointUser, sparqlEndPointPwd);
			// Set additional headers if needed
			if (sparqlEndPointUserAgent != null || sparqlEndPointEmailContact != null){
				// Only the non-null values are sent: User-Agent for the agent string and From for
				// the contact email. If both are null, no extra headers are set at all.
				Map<String,String> httpHeaders = new HashMap<String, String>();
				if (sparqlEndPointUserAgent != null)
					httpHeaders.put("User-Agent", sparqlEndPointUserAgent);
				if (sparqlEndPointEmailContact != null)
					httpHeaders.put("From", sparqlEndPointEmailContact);
				sparqlEndPointRepo.setAdditionalHttpHeaders(httpHeaders);
			}
			// Main init
			sparqlEndPointRepo.initialize();
			// open a connection to the repository
			sparqlEndPointConn = sparqlEndPointRepo.getConnection();
			logger.debug("SPARQL end-point '"+sparqlEndPointURL+"' OPEN status:"+sparqlEndPointConn.isOpen());
			logger.debug("SPARQL end-point '"+sparqlEndPointURL+"' ACTIVE status:"+sparqlEndPointConn.isActive());
			// The endpoint connection is left in manual-commit mode for everything sent through it
			// afterward.
			sparqlEndPointConn.setAutoCommit(false);
			
		}
	}
	
	
	 /******************************
	  * Run a Select over the repo (local or remote), with the query given as an argument.
	  * Results are printed in the console
	  * @param src OntoFuse.repoSrc.SESAM or OntoFuse.repoSrc.SPARQL_ENDPOINT
	  * @param query The correct query expected depend on src!
	  ******************************/
	 public void SPARQLSelectToSystemOut(repoSrc src, String query){
		 // Run the query
		 TupleQueryResult result = runSPARQLSelect(src, query);
		 try{
			 // A null result means runSPARQLSelect already logged the failure; nothing is printed,
			 // not even "Results:".
			 if (result != null){
				 System.out.println("Results: ");
				 int rows = 0;
				 while (result.hasNext()) {
					 
					 BindingSet tuple = result.next();
					 
					 // Header line with the binding names, before the first row
					 if (rows++==0){
						 // The header lists only the variables bound in the first row. If a later
						 // row binds a different set of variables, its columns will not line up
						 // with this header.
						 Iterator<Binding> iter2 = tuple.iterator();
						 while(iter2.hasNext()){
							 System.out.print(iter2.next().getName());
							 System.out.print("\t");
						 }
						 System.out.println();
						 System.out.println("---------------------------------------------");
					}
					 // List all cols
					 Iterator<Binding> iter = tuple.iterator();
					 while(iter.hasNext()){
						 // A failure on one value is printed and skipped, and the rest of the row
						 // still prints. A null value makes beautifyRDFValue throw and lands here.
						 try{
							 System.out.print(beautifyRDFValue(iter.next().getValue())+"\t");
						 }catch (Exception e) {
							 e.printStackTrace();
						 }
					 }
					 System.out.println();
				 }
			 } // if (result != null)
		 } // try
		 catch (Exception ex) {
			 logger.error("Exception:"+ex.getMessage());
		 }
		 finally {
			 if (result != null){
				 try {
					 result.close();
				 } catch (QueryEvaluationException e) {
					 logger.error("Exception while closing the resultSet: "+e.getMessage());
				 }
			 }
		 }
	 }
	 
	 
	 
	 /******************************
	  * Return the results of the query to the Select clause. 
	  * @param src
	  * @param query
	  * @return
	  ******************************/
	 public TupleQueryResult runSPARQLSelect(OntoFuse.repoSrc src, String query){
		 TupleQueryResult result = null;
		 try{
			 TupleQuery tupleQuery = null;
			 if (src == OntoFuse.repoSrc.SESAM){
				 tupleQuery = sesamConn.prepareTupleQuery(QueryLanguage.SPARQL, query);
			 }
			 else{
				 tupleQuery = sparqlEndPointConn.prepareTupleQuery(QueryLanguage.SPARQL, query);
			 }
			 // On success the open result goes to the caller, who must close it. On any failure
			 // result stays null, so callers treat null as "query failed, already logged".
			 result = tupleQuery.evaluate();
		 } catch (Exception ex) {
			 logger.error("Exception:"+ex.getMessage());
			 if (src == OntoFuse.repoSrc.SPARQL_ENDPOINT){
				 callRemoteExceptionsCount++;
				 // Only SPARQL_ENDPOINT failures are counted here; SESAM failures are logged and
				 // nothing more. With count 6 and max 5 this branch runs, and System.exit() means
				 // the method does not return.
				 if (callRemoteExceptionsCount>callRemoteExceptionsMax){
					 logger.error("Fatal error: max number of exceptions reached, emergencyExit");
					 this.emergencyExit();
				 }
			 }
		 } 
		 // Logged on both success and failure; check for a null result to tell them apart.
		 logger.debug("runSPARQLQuery done!");
		 return result;
	 }
	 
	 
	 /*****************************
	  * Called on a SELECT query, output the result in JSON format to the stream passed in argument
	  * @param src Either repoSrc.SESAM or repoSrc.SPARQL_ENDPOINT
	  * @param query must match the type of repository targeted by src!
	  * @param out must be open prior to calling this method
	  *****************************/
	 public void runSPARQLSelectToJSONOutputStream(repoSrc src, String query, OutputStream out){
		 TupleQueryResult result = null;
		 
		 try{
			 TupleQuery tupleQuery = null;
			 if (src == OntoFuse.repoSrc.SESAM){
				 tupleQuery = sesamConn.prepareTupleQuery(QueryLanguage.SPARQL, query);
			 }
			 else{
				 tupleQuery = sparqlEndPointConn.prepareTupleQuery(QueryLanguage.SPARQL, query);
			 }
			 // Uses a SPARQLResultsJSONWriter to write in JSON format directly to the stream given as output
			 TupleQueryResultHandler writer = new SPARQLResultsJSONWriter(out);
			 // Rows are streamed into out as they arrive. If evaluation fails midway, out may
			 // already hold partial JSON. out is neither flushed nor closed here; the caller owns
			 // it.
			 tupleQuery.evaluate(writer);
		 } catch (Exception ex) {
			 logger.error("Exception:"+ex.getMessage());
			 if (src == OntoFuse.repoSrc.SPARQL_ENDPOINT){
				 callRemoteExceptionsCount++;
				 if (callRemoteExceptionsCount>callRemoteExceptionsMax){
					 logger.error("Fatal error: max number of exceptions reached, emergencyExit");
					 this.emergencyExit();
				 }
			 }
		 } 
		 logger.debug("runSPARQLSelectToJSONOutputStream done!");
	 }
	 
	 
	 
	 
	  /******************************
	   * Run a SPARQL update on the repo selected by src. Exceptions are logged and rethrown.
	   * @param src
	   * @param query
	   * @throws Exception
	   ******************************/
	  public void runSPARQLUpdate(repoSrc src, String query) throws Exception {
		  Update update = null;
		  try {
			  
			  if (src == OntoFuse.repoSrc.SESAM){
				  update = sesamConn.prepareUpdate(QueryLanguage.SPARQL, query);
			  }
			  else{
				  update = sparqlEndPointConn.prepareUpdate(QueryLanguage.SPARQL, query);
			  }
			  
			  update.execute();
	    } catch (Exception ex) {
	    	logger.error("Exception:"+ex.getMessage());
	    	// Rethrown to the caller. Unlike the select and construct paths, this does not
	    	// increase callRemoteExceptionsCount, so update failures never trigger
	    	// emergencyExit().
	    	throw ex;
	    }
	    logger.debug("sparqlUpdateQuery done!");
	  }

	  
	   /******************************
	    * Run a SPARQL update on the Sesame repository
	    * @param query
	    ******************************/
	   public void sparqlUpdateQuery(String query){
	     // Always targets the Sesame connection, whatever else is configured. Failures are logged
	     // and swallowed, so the caller cannot tell whether the update ran.
	     try {
	       Update update = sesamConn.prepareUpdate(QueryLanguage.SPARQL, query);
	       update.execute();
	     } catch (Exception ex) {
	       logger.error("Exception:"+ex.getMessage());
	     }
	     logger.debug("sparqlUpdateQuery done!");
	   }

	   
	    /*************************************
		 * 
		 * Test only for the moment, still working on Sesame
		 *************************************/
		  public void _exportDataToTurtleFile(){
		  String queryString = "PREFIX nlp:<http://www.websemantique.ch/onto/ontoManageNLP#> "  
		    + " select (STR(?anchor) as ?anchorTxt) "
		    + "(COUNT(DISTINCT ?weibo) as ?weiboCnt) { "
		    + "?weibo a nlp:Text; nlp:hasTextAnnotations ?ann . "
		    + "?ann nlp:hasLookupURI ?synset; "
		    + "nlp:hasAnchorText ?anchor } "
		    + "GROUP BY ?anchor ORDER BY DESC(COUNT(DISTINCT ?weibo))";

	    TupleQueryResult result = null;

	    PrintWriter turtleWriter = null;

	    
	    System.out.println("Query: "+queryString);

	    try {

	      // PrintWriter creates the file, or truncates an existing one, on every run.
	      turtleWriter = new PrintWriter("SWICICO_Babelfy_kw_details.ttl", "UTF-8");
	      turtleWriter.println("@prefix xsd:<http://www.w3.org/2001/XMLSchema#> .");
	      turtleWriter.println("@prefix swicicoOnto:<http://www.websemantic.ch/SWICICO/onto#> .");
	      turtleWriter.println("@prefix kw:<http://www.websemantic.ch/SWICICO/keywords#> .");

	      TupleQuery tupleQuery = sesamConn.prepareTupleQuery(QueryLanguage.SPARQL, queryString);
	      result = tupleQuery.evaluate();
	      System.out.println("Results: ");
	      int count = 0;
	      while (result.hasNext()) {
	    	count++;
	        BindingSet bindingSet = result.next();
	        Value anchorTxt = bindingSet.getValue("anchorTxt");
	        System.out.println(anchorTxt);

	        // The literal's quotes are stripped and the rest is escaped as the fragment of a full
	        // keyword IRI. Example: a literal printed as "a b" becomes <...keywords#a%20b>.
	        String keyWordIRI = "<http://www.websemantic.ch/SWICICO/keywords#"+new java.net.URI(null, null, anchorTxt.toString().replace("\"", "")).getRawFragment()+">";
	        turtleWriter.println(keyWordIRI+" a swicicoOnto:BabekfyKeyword .");
	        // The query sorts by descending distinct count, so count acts as the rank. The most
	        // frequent anchor gets 1, the next gets 2, and so on.
	        turtleWriter.println(keyWordIRI+" swicicoOnto:hasBabelfyRanking \""+count+"\"^^xsd:integer .");
	      }

	      System.out.println("Number of listed results: "+count);
	    } catch (Exception ex) {
	      System.out.println("Exception in exportNewGraph():"+ex.getMessage());
	    }
	    finally{
	      if (result != null){
	        try {
	          result.close();
	        } catch (QueryEvaluationException e) {
	          System.out.println("Exception in exportNewGraph() while closing the resultSet: "+e.getMessage());
	        }
	      }
	      if (turtleWriter != null)
	        turtleWriter.close();
	    }
	    System.out.println("Done!");
	  }

		 /******************************
		 * A very specialized function returning a list (like output) from a SPARQL Select.
		 ******************************/
		public void SPARQLSelectListToFile(repoSrc src, String query, String varNameForList, String fileName){
		    
			TupleQueryResult result = runSPARQLSelect(src, query);
			
			PrintWriter fileWriter = null;
			try {
		    	
		    	// The output file is only created when the query succeeded, so a failed query
		    	// leaves no file behind.
		    	if (result != null){

		    		fileWriter = new PrintWriter(fileName, "UTF-8");

		    		while (result.hasNext()) {
		    			BindingSet bindingSet = result.next();
		    			// If the named variable is unbound in a row, getValue() returns null and
		    			// the line "null" is written.
		    			Value synsetURI = bindingSet.getValue(varNameForList);
		    			fileWriter.println(synsetURI);
			      
		    		}
		    	}
		      } catch (Exception ex) {
		          System.out.println("Exception in SPARQLSelectListToFile():"+ex.getMessage());
		      }
		      finally{
		        if (result != null){
		        	try {
		        		result.close();
		        	} catch (QueryEvaluationException e) {
		        		System.out.println("Exception in SPARQLSelectListToFile() while closing the resultSet: "+e.getMessage());
		        	}
		      }
		      if (fileWriter != null){
		    	  fileWriter.close();
		      }
		    }
			logger.debug("SPARQLSelectListToFile Done!");
		}
		
	
		/*****************************
		 * Close user resources. Called by the framework when in try{}-with-resources{} 
		 *****************************/
		@Override
		public void close(){
			// Called automatically at the end of a try-with-resources block, including when
			// initialize() or the body threw.
			logger.debug("OntoFuse.close()");
			endSessionProperly();
		}
		


		/*****************************
		 * Clean exit of the OntoFuse object
		 *****************************/
		protected void endSessionProperly(){
			logger.debug("OntoFuse.endSessionProperly()");
			// Connections are closed before their repository or manager is shut down. Each
			// reference is nulled, so a second call skips what is already released.
			if (sparqlEndPointConn != null){
				try {
					sparqlEndPointConn.close();
				} catch (RepositoryException e) {
					logger.error("Exception closing BNConn: "+e.getMessage());
				}
				sparqlEndPointConn = null;
			}
			// vf comes from the Sesame connection, so it is null for an endpoint-only object even
			// before this point.
			vf = null;
			
			try {
				if (sparqlEndPointRepo != null)
					sparqlEndPointRepo.shutDown();
			} catch (RepositoryException e) {
				logger.error("Exception closing sparqlEndPointRepo: "+e.getMessage());
			}

			
			if (sesamConn != null){
				try {
					sesamConn.close();
				} catch (RepositoryException e) {
					logger.error("Exception closing sesamConn: "+e.getMessage());
				}
				sesamConn = null;
			}

			// Not wrapped in a try, so an exception from shutDown() propagates out of close() and
			// endSessionProperly().
			if (sesameRemoteRepManager != null){
				sesameRemoteRepManager.shutDown();
			}

			// Dereference
			sesameRemoteRepManager = null;
			// Nulling both guard fields lets initialize() be called again on this object.
			sparqlEndPointRepo = null;
		}

		
		/*****************************
		 * To be called in a catastrophic event, emergency exit!
		 * Call endSessionProperly();
		 * then System.exit(-1) 
		 *****************************/
		protected void emergencyExit(){
			logger.error("EMERGENCY EXIT");
			endSessionProperly();
			// Ends the whole JVM, not just this object. Any caller code after the failing call
			// never runs.
			System.exit(-1);
		}


		/********************************************
		 * Run a CONSTRUCT query on the SPARQL end point and add the resulting graph
		 * to the Sesame repository, in the given context
		 * @param query A correct SPARQL CONSTRUCT query (with all prefixes)
		 * @param destContext IRI to be used as destination graph                        
		 * @return The result as a Model object
		 * @throws RepositoryException
		 * @throws InterruptedException
		 *******************************/
		public Model remoteConstructToLocalRep(String query, IRI destContext) throws RepositoryException, InterruptedException{ 

			Model resultModel = null;

			GraphQueryResult result = null;
			long queryBegin = 0;
			long queryEnd= 0;
			try {
				GraphQuery constructQuery = sparqlEndPointConn.prepareGraphQuery(QueryLanguage.SPARQL, query);
				queryBegin = System.nanoTime();
				result = constructQuery.evaluate();
				// The measured time covers copying the triples into the Sesame repository as well,
				// not only the endpoint call.
				resultModel = localRepAddGraph(destContext, result);
				queryEnd = System.nanoTime();

			} catch (Exception ex) {
				logger.error("Exception:"+ex.getMessage());
				this.callRemoteExceptionsCount++;
				if (this.callRemoteExceptionsCount>this.callRemoteExceptionsMax){
					logger.error("Fatal error: max number of exceptions reached, emergencyExit");
					this.emergencyExit();
				}
			}
			finally{
				if (result != null){
					try {
						result.close();
					} catch (QueryEvaluationException e) {
						logger.error("Exception while closing the resultSet: "+e.getMessage());
					}
				}
			}
			// Example: 1,500,000,000 ns gives 1.5 seconds. If the call failed before queryEnd was
			// set, queryEnd is still 0 and the logged value is 0 or negative.
			double seconds = (queryEnd - queryBegin)/1000000000.0;
			logger.debug("Endpoint call took "+seconds+" seconds");
			return resultModel;
		}

		
		/********************************************
		 * Run a CONSTRUCT query on the SPARQL end point and return the resulting graph
		 * @param query A correct SPARQL CONSTRUCT query (with all prefixes)
		 * @return The result as a Model object
		 * @throws RepositoryException
		 * @throws InterruptedException
		 *******************************/
		public Model remoteConstructToModel(String query) throws RepositoryException, InterruptedException{ 
			Model resultModel = null;
			GraphQueryResult result = null;
			long queryBegin = 0;
			long queryEnd= 0;
			try {
				GraphQuery constructQuery = sparqlEndPointConn.prepareGraphQuery(QueryLanguage.SPARQL, query);
				queryBegin = System.nanoTime();
				result = constructQuery.evaluate();
				// Loads every returned triple into memory before the result is closed. On failure
				// this method returns null rather than an empty model.
				resultModel = QueryResults.asModel( result );
				queryEnd = System.nanoTime();

			} catch (Exception ex) {
				logger.error("Exception:"+ex.getMessage());
				this.callRemoteExceptionsCount++;
				if (this.callRemoteExceptionsCount>this.callRemoteExceptionsMax){
					logger.error("Fatal error: max number of exceptions reached, emergencyExit");
					this.emergencyExit();
				}
			}  finally{
				if (result != null){
					try {
						result.close();
					} catch (QueryEvaluationException e) {
						logger.error("Exception while closing the resultSet: "+e.getMessage());
					}
				}
			}
			double seconds = (queryEnd - queryBegin)/1000000000.0;
			logger.debug("Endpoint call took "+seconds+" seconds");
			return resultModel;
		}

		
		/*****************************
	     * Reads the hashtag counts from MySQL, with a Turtle output file opened.
	     *****************************/
		public int _mySQLToTurtle() {

			Connection conn = null;
			String hashTagCountProp = "<http://www.websemantic.ch/SoDA/hashTagOnto#hasDBCount>";
			String query = null;
			PrintWriter writer = null;

			try {
				// open the output file
				writer = new PrintWriter("SoDA_hashtags_Count.ttl", "UTF-8");
				writer.println("@prefix xsd:<http://www.w3.org/2001/XMLSchema#> .");
				
				// loads the JDBC driver
				Class.forName(dbDriver).newInstance();
				// makes the connection											
				conn = DriverManager.getConnection(dbUrl + dbName, dbUserName, dbPassword);

				java.sql.Statement st = conn.createStatement();
				query = "SELECT id_hashtag, count(id_picture) as cnt, hasht.*  FROM instagram.pictures_hashtag picHash, instagram.hashtag hasht "
						+ " where picHash.id_hashtag = hasht.id  AND ontoLexicalEntry = 1 group by id_hashtag order by count(id_picture) DESC";
				logger.debug("Starting hashtag loop from SQL query: "+query);

				ResultSet res = st.executeQuery(query);
				while (res.next()) {
					String hashTagCountCURIE = "\""+res.getInt("cnt")+"\"^^xsd:integer";
					writer.println("<"+res.getString("uri")+"> "+hashTagCountProp+" "+hashTagCountCURIE+" .");
				}
				
			} catch (Exception e) {
				logger.error("Exception in mySQLGenHashtagsCount(URI)(): "+e.getMessage());
			}
			finally{
				if (conn != null){
					try {
						conn.close();
					} catch (SQLException e) {
						logger.error("Exception in mySQLGenHashtagsCount() - conn.close(): "+e.getMessage());
					}
				}
			
				// closes the output file
				if (writer != null)
					writer.close();
			}
			// The result is always 0, whatever happened in the body.
			return 0;
		}

		
		/*********************************************
		 * 
		 * @param conn
		 * @param val
		 *********************************************/
		public void _mySQLupdate(Connection conn, String val){
			String query = "UPDATE hashtag SET ontoLexicalEntry = ? where id = ?";			 

			try (PreparedStatement preparedStmt = conn.prepareStatement(query)) {

				// ontoLexicalEntry is set to true for id 43
				preparedStmt.setBoolean(1, true);
				preparedStmt.setInt(2, 43);
									

				// execute the preparedstatement
				if(preparedStmt.executeUpdate()!=1){
					logger.error("Error for updating the DB: " + preparedStmt.toString());
				}

			} catch (SQLException e) {
				logger.error("Exception while updating mySQL ontoLexicalEntry for hashtag ID '"+e.getMessage());
			}
		}
		
		
		public void testSPARQLService() throws InterruptedException{
			GraphQueryResult result = null;
			String query = "PREFIX lemon:<http://www.lemon-model.net/lemon#> " 
					+"PREFIX bn-lemon:<http://babelnet.org/model/babelnet#> "
					
					+"CONSTRUCT {"
					+"?synset bn-lemon:definition ?def"
					+"} where {"
					+"<http://babelnet.org/2.0/Catogne_FR/s01052990n> lemon:reference ?synset ." 
					+"SERVICE <http://babelnet.org:8084/sparql> {"
					+"?synset bn-lemon:definition ?def "
					+" }"
					+"}";
			System.out.println(query);
			
			try {
				GraphQuery constructQuery = sesamConn.prepareGraphQuery(QueryLanguage.SPARQL, query);
				System.out.print("(calling EndPoint...");
				result = constructQuery.evaluate();
				System.out.print("done) ");
				System.out.println("Received triples:");
				int rows = 0;
				while (result.hasNext()){
					Statement statement = result.next();
					rows++;
					System.out.print(beautifyRDFValue(statement.getSubject()));
					System.out.print(" "+beautifyRDFValue(statement.getPredicate())+" ");
					System.out.print(" "+beautifyRDFValue(statement.getObject())+" ");
					// A context is only present for triples that belong to a named graph, so the
					// graph column is printed only for those.
					Resource context = statement.getContext();
					if (context != null)
						System.out.print(" "+beautifyRDFValue(context)+" ");
					System.out.println();
				}
			} catch (Exception ex) {
				System.out.println("An exception occured at some point during execution:"+ex.getMessage());
			}  finally{
				if (result != null){
					try {
						result.close();
					} catch (QueryEvaluationException e) {
						System.out.println("Exception while closing the resultSet: "+e.getMessage());
					}
				}
			}
			Thread.sleep(1000);
		}
		
		
		/****************************
		 * Add a Graph (Model) to the target repo
		 * @param destContext Content of destContext should be empty before calling addGraph 
		 *                    (there is no deletion here)
		 * @param result The result of a graph query
		 * @return The model built from result
		 ****************************/
		public Model localRepAddGraph(IRI destContext, GraphQueryResult result){
			Model resultModel = null;
			try {
				resultModel = QueryResults.asModel( result );
				// An empty result is still returned as an empty model but nothing is added. Null
				// is returned if building the model or adding it failed.
				if (resultModel.size()>0){
					sesamConn.add(resultModel, destContext);
				}
			} catch (Exception e) {
				System.out.println("Exception adding model to sesame");
				logger.error("Exception in localRepAddGraph(): "+e.getMessage());
				resultModel = null;
			}
			return resultModel;
		}
		
		/*****************************
		 * Add a Model to the target repo, in the given context
		 * @param destContext
		 * @param model
		 *****************************/
		public void localRepAddModel(IRI destContext, Model model){
			try {
				// Failures are printed and logged but not rethrown, so the caller cannot tell
				// whether the model was stored.
				sesamConn.add(model, destContext);
			} catch (Exception e) {
				System.out.println("Exception adding model to sesame");
				logger.error("Exception in localRepAddModel(): "+e.getMessage());
			}
		}
		
		/*****************************
		 * String representation of an RDF value
		 * @param value
		 * @return The full URI (namespace + local name), or for another type of
		 *         RDFValue its string representation
		 *****************************/
		public String beautifyRDFValue(Value value) throws Exception{
			if (value instanceof URI){
				URI u = (URI) value;
				return (u.getNamespace()+u.getLocalName());
			}
			// Return another type of RDFValue and its string representation
			return value.toString();
		}
		
		
		/*****************************
		 * Test method to call the Wikidata SPARQL endpoint
		 *****************************/
		public static void testWikidata(){
			try (OntoFuse ontoFuse = new OntoFuse(System.getProperty("ontofuse.sesameServerURL", "http://sesame-server.example:8082/openrdf-sesame"),
					"SWICICO2", 
					System.getProperty("ontofuse.sparqlEndPointURL", "https://query.wikidata.org/sparql"));){
				
				ontoFuse.setSPARQLEndPointHeaderInfo("ExampleLab/OntoFuse", "contact@ontofuse.example");
				ontoFuse.initialize();
				
				String aTagURI = "<http://www.wikidata.org/entity/Q346989>";

				String query = "PREFIX schema: <http://schema.org/> "
						+ "SELECT *"
						+ " { OPTIONAL {"+aTagURI+" rdfs:label ?labelEn filter (lang(?labelEn) = \"en\")} "
						+ " OPTIONAL {"+aTagURI+" rdfs:label ?labelFr filter (lang(?labelFr) = \"fr\")} "
						+ " OPTIONAL {"+aTagURI+" schema:description ?desc filter (lang(?desc) = \"en\")} "
						+ "}";

				String constructQuery = "PREFIX schema: <http://schema.org/> "
						+ "CONSTRUCT {"+aTagURI+" rdfs:label ?labelEn, ?labelFr ; "
						+ "schema:description ?desc "
						+ "} WHERE { "
						+ " OPTIONAL {"+aTagURI+" rdfs:label ?labelEn filter (lang(?labelEn) = \"en\")} "
						+ " OPTIONAL {"+aTagURI+" rdfs:label ?labelFr filter (lang(?labelFr) = \"fr\")} "
						+ " OPTIONAL {"+aTagURI+" schema:description ?desc filter (lang(?desc) = \"en\")} "
						+ "}";

				System.out.println(constructQuery);
				Model resultModel = ontoFuse.remoteConstructToModel(constructQuery);
				if (resultModel != null){
					System.out.println("Returned model size: "+resultModel.size());
					for (Statement aS: resultModel){
						System.out.println(aS.toString());
					}
				}
				else
					System.out.println("no model returned");
			} catch (Exception e) {
	            e.printStackTrace();
	        }
		}
}
