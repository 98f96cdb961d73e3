/*
 * Reads database, table and column metadata from a Hive metastore through one HiveMetaStoreClient,
 * copies it into parallel arrays, and builds external-table DDL text for a single table.
 * getHiveConnection must run first, because every gather method and fetchExtTableDDL calls through
 * hmc. gatherDbMetadata, gatherTableMetadata and gatherColumnMetadata each walk the metastore and
 * overwrite a set of array fields, and the getters then return those fields as they stand. The
 * table and column passes write several of the same fields, so the getters reflect whichever of
 * the two ran last. closeHiveConnection releases the client.
 */
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Interface for retrieving Hive metadata. 
 * The methods which get information will first need to get the actual metadata from the hive metastore. Some of the information is kept in
 * arrays which will be returned by the getX() methods. 
 * 
 */
public class HiveMetadata {
	
  // constants
  final static BigDecimal SUCCESS = new BigDecimal(0); // used to indicate success
  
  // hive metastore client
  private HiveMetaStoreClient hmc = null;
  
  // all returned information is put into arrays holding table, database and column information
  // table information
  private String tblArray[] = null;
  /**
   * This and the other table arrays are filled in one pass, so index i in each (and in tblArray
   * above) describes the same row.
   */
  private String tblOwnerArray[] = null;
  private String tblTypeArray[] = null;
  private String pKeysArray[] = null;
  private String tbLocationArray[] = null;
  private Integer tbColCountArray[] = null;
  private Integer pKeySizeArray[] = null;
  private Integer tbCreationTimesArray[] = null;
  private Integer tbLastAccessedTimesArray[] = null;
  private String tbPartitionedArray[] = null;
  private String tbInputFormatArray[] = null;
  private String tbOutputFormatArray[] = null;
  private String tbSerdeInfoArray[] = null;
  private Integer tbCompressedArray[] = null;
  /**
   * Holds one database name per row, so a name repeats for every table or column row, unlike
   * uniqueDbArray, which has one entry per database.
   */
  private String dbNamesArray[] = null;
  
  // database information
  private String uniqueDbArray[] = null;
  /**
   * Index-aligned with uniqueDbArray, but only when gatherDbMetadata wrote both;
   * gatherTableMetadata rewrites uniqueDbArray without touching these two.
   */
  private String dbLocationArray[] = null;
  private String dbDescriptionArray[] = null;
  
  // column information
  private String colArray[] = null;
  /**
   * Index-aligned with colArray. colOraTypeArray holds the mapped type from getOracleDataType for
   * the same column.
   */
  private String colTypeArray[] = null;
  private String colOraTypeArray[] = null;
  
  // logging
  private static final Log LOG = LogFactory.getLog(HiveMetadata.class);

  // constants for ddl
  private static String ORG_EXT_STR = " ORGANIZATION EXTERNAL\n (TYPE ORACLE_HIVE\n DEFAULT DIRECTORY DEFAULT_DIR \n ACCESS PARAMETERS (\n";
  /**
   * fetchExtTableDDL appends these fragments in the order ORG_EXT_STR, CLUST_STR plus cluster,
   * TBL_STR plus db.table, then REJ_STR. The ")" after the table name closes the parenthesis that
   * ORG_EXT_STR opens.
   */
  private static String CLUST_STR = "com.oracle.bigdata.cluster=";
  private static String TBL_STR = "com.oracle.bigdata.tablename=";
  private static String REJ_STR = ") PARALLEL 2 REJECT LIMIT UNLIMITED";

  /**
    *  gets a connection to the hive metastore
    *  
    *  @param uri String containing the metastore uris to connect to
    *  
    *  @throws Throwable
    * 
    */
  public void getHiveConnection(String uri) throws Throwable {
    // Must succeed before any gather or fetch call, or those calls fail with a
    // NullPointerException on hmc. The uri is placed under hive.metastore.uris, and HiveConf is
    // built from that Configuration.
    Configuration conf = new Configuration();
    // Sets the log4j root logger to TRACE for the whole process, so debug output from this class
    // and any logger inheriting the root level is emitted.
    Logger.getRootLogger().setLevel(Level.TRACE);

    LOG.debug("Entering getHiveConnection()");
    // set the uri, the configuratino which we will use to create the connection
    conf.set ("hive.metastore.uris", uri);	
    // On failure the error is logged and the same Throwable is rethrown, and hmc keeps its
    // previous value.
    try {
       // create the connection
   	   HiveConf hiveConf = new HiveConf(conf, HiveMetadata.class);
   	   LOG.debug("Connecting to URI = " + uri);
   	   hmc = new HiveMetaStoreClient(hiveConf, null);	
    } catch (Throwable e) {
    	// return the error
   	    LOG.error("Error connecting to hive metastore",  e);
   	    throw e;
    }
  }
  
  /**
   * gets database information from the Hive metastore
   * 
   * @throws Throwable
   * 
   */
  public void gatherDbMetadata () throws Throwable {
	  // Builds three arrays aligned by database: name, location URI and description.
	  List<String> allDbs = null;
	  List<String> locations = new ArrayList<String>();
	  List<String> descriptions = new ArrayList<String>();
	  Database db = null;
	  try {
		  LOG.debug("Trying to get all databases...");
		  allDbs = hmc.getAllDatabases();
	  } catch (Throwable e) {
		  LOG.error("Error getting all databases",  e);
		  throw e;
	  }
	  // Each database is fetched again by name. Errors here propagate without the log line that
	  // the list call above gets.
	  for (String entry : allDbs) {
		    db = hmc.getDatabase(entry);
		    locations.add(db.getLocationUri());
		    descriptions.add(db.getDescription());
	  }
	  // The fields are assigned only after every database was read, so a failure part way leaves
	  // the arrays from an earlier call in place.
	  uniqueDbArray = allDbs.toArray(new String[allDbs.size()]);
	  dbLocationArray = locations.toArray(new String[locations.size()]);
	  dbDescriptionArray = descriptions.toArray(new String[descriptions.size()]);
  }
  
  /**
   * gets table information from the Hive metastore
   * 
   * @throws Throwable
   * 
   */
  public void gatherTableMetadata () throws Throwable {
	  // Each list below gets exactly one add per table inside the inner loop, which is what keeps
	  // the resulting arrays index-aligned, one row per table across all databases.
	  List<String> tableList = null;
	  List<String> allTables = new ArrayList<String>();
	  List<String> allDbNames = new ArrayList<String>();
	  List<String> allOwners = new ArrayList<String>();
	  List<String> allTypes = new ArrayList<String>();
	  List<String> allPKeys = new ArrayList<String>();
	  List<String> allLocations = new ArrayList<String>();
	  List<Integer> allNumCols = new ArrayList<Integer>();
	  List<Integer> allPksizes = new ArrayList<Integer>();
	  List<Integer> allCreations = new ArrayList<Integer>();
	  List<Integer> allAccesses = new ArrayList<Integer>();
	  List<String> allPartitioned = new ArrayList<String>();
	  List<String> allInputFormats = new ArrayList<String>();
	  List<String> allOutputFormats = new ArrayList<String>();
	  List<String> allSerdeLibs = new ArrayList<String>();
	  List<Integer> allCompressed = new ArrayList<Integer>();
	  List<String> uniqueDbNames = null;
	  Table table = null;
	  // Accumulates the partition key names of the current table and is reset after each
	  // partitioned table.
	  String holder = "";
	  try {
		  LOG.debug("Trying to get all databases...");
		  // for each database
		  uniqueDbNames = hmc.getAllDatabases();
	  } catch (Throwable e) {
		  LOG.error("Error getting all databases",  e);
		  throw e;
	  }
	  // The name used for getAllTables and getTable comes from the Database object returned by the
	  // metastore, not directly from the list entry.
	  for (String hiveDb : uniqueDbNames) {
		  String entry = hmc.getDatabase(hiveDb).getName();
		  // A failure listing tables is logged with the database name and rethrown, which abandons
		  // the whole pass and leaves the fields untouched.
		  try {
			  LOG.debug("Trying to get all tables for database " + entry);
			  tableList = hmc.getAllTables(entry); // get a list of all tables for the database
		  } catch (Throwable e) {
			  LOG.error ("Error getting tables for database " + entry);
			  throw e;
		  }
		  for (String tableName: tableList) {
			  // for each table in each database, get details about the table, get all the fields and add to the arrarys whixh will be returned
			  table = hmc.getTable(entry,  tableName);
			  // add the information to the list holders
			  allTables.add(table.getTableName());
			  allDbNames.add(table.getDbName());
			  allOwners.add(table.getOwner());
			  allTypes.add(table.getTableType());
			  // if this table is partitioned
			  if (table.getPartitionKeys().size() > 0) {
				  // Every key name is followed by the separator. For example, keys year and month
				  // give "year month ", with a trailing space.
				  String separator = " ";
				  Iterator<FieldSchema> cols = table.getPartitionKeysIterator();
				  while (cols.hasNext()) {
					  FieldSchema aCol = cols.next();
					  holder = holder + aCol.getName();
					  holder = holder + separator;
				  }
				  allPKeys.add(holder);
				  holder = ""; // reset the holder for next run in the loop
			  } else {
				  // This sentinel is "UNPARTITIONED", while isPartitioned, stored in
				  // tbPartitionedArray, writes "UN-PARTITIONED" for the same case.
				  allPKeys.add("UNPARTITIONED");
			  }
			  allLocations.add(table.getSd().getLocation());
			  // Counts the storage-descriptor columns only. Partition key columns are counted
			  // separately in allPksizes.
			  allNumCols.add(table.getSd().getColsSize());
			  allPksizes.add(table.getPartitionKeysSize());
			  allCreations.add(table.getCreateTime());
			  allAccesses.add(table.getLastAccessTime());
			  allPartitioned.add(isPartitioned(table));
			  allInputFormats.add(table.getSd().getInputFormat());
			  allOutputFormats.add(table.getSd().getOutputFormat());
			  allSerdeLibs.add(table.getSd().getSerdeInfo().getSerializationLib());
			  // The storage descriptor's compressed flag is stored as 1 for true and 0 for false.
			  allCompressed.add((table.getSd().isCompressed()?1:0));
		  }
	  }
	  // convert the lists to arrays 
	  dbNamesArray = allDbNames.toArray(new String[allDbNames.size()]);
	  // These writes replace tblArray, tblOwnerArray, dbNamesArray, tbLocationArray,
	  // tbColCountArray and tbCreationTimesArray, which gatherColumnMetadata also fills, but with
	  // one row per column.
	  tblArray = allTables.toArray(new String[allTables.size()]);
	  tblOwnerArray = allOwners.toArray(new String[allOwners.size()]);
	  tblTypeArray = allTypes.toArray(new String[allTypes.size()]);
      pKeysArray = allPKeys.toArray(new String[allPKeys.size()]);
      tbLocationArray = allLocations.toArray(new String[allLocations.size()]);
      tbColCountArray = allNumCols.toArray(new Integer[allNumCols.size()]);
      pKeySizeArray = allPksizes.toArray(new Integer[allPksizes.size()]);
      tbCreationTimesArray = allCreations.toArray(new Integer[allCreations.size()]);
      tbLastAccessedTimesArray = allAccesses.toArray(new Integer[allAccesses.size()]);
      tbPartitionedArray = allPartitioned.toArray(new String[allPartitioned.size()]);
      tbInputFormatArray = allInputFormats.toArray(new String[allInputFormats.size()]);
      tbOutputFormatArray = allOutputFormats.toArray(new String[allOutputFormats.size()]);
      tbSerdeInfoArray = allSerdeLibs.toArray(new String[allSerdeLibs.size()]);
      tbCompressedArray = allCompressed.toArray(new Integer[allCompressed.size()]);
      // Also written by gatherDbMetadata. After this method it no longer lines up with
      // dbLocationArray or dbDescriptionArray unless the database list is unchanged.
      uniqueDbArray = uniqueDbNames.toArray(new String[uniqueDbNames.size()]);
  }
  
  /**
   * Maps a Hive type name by exact, case-sensitive match. int, bigint, smallint and tinyint give
   * NUMBER, float and double give FLOAT, and boolean gives CHAR(1). Anything else, such as
   * "decimal(10,2)", "INT" or "array<string>", gives "COMPLEX". A null type throws a
   * NullPointerException.
   */
  private String getOracleDataType (String hiveDataType) {
      if (hiveDataType.equals("int"))
        return "NUMBER";
      else if (hiveDataType.equals("string"))
        return "VARCHAR2(4000)";
      else if (hiveDataType.equals("float"))
    	return "FLOAT";
      else if (hiveDataType.equals("timestamp"))
      	return "TIMESTAMP";
      else if (hiveDataType.equals("double"))
      	return "FLOAT";
      else if (hiveDataType.equals("boolean"))
          return "CHAR(1)";
      else if (hiveDataType.equals("bigint") || hiveDataType.equals("smallint") || hiveDataType.equals("tinyint"))
    	return "NUMBER";
      else
    	return "COMPLEX"; // may be array, struct, binary, etc
  }
  
  /**
   * gets column information from the Hive metastore
   * 
   * @throws Throwable
   * 
   */
  public void gatherColumnMetadata () throws Throwable {
	  // Produces one row per column rather than per table. Table-level values are repeated on each
	  // row, so a table with three columns adds three rows, each with the same table name, owner,
	  // location and column count.
	  List<String> tableList = null;
	  List<String> allTables = new ArrayList<String>();
	  List<String> allDbNames = new ArrayList<String>();
	  List<String> allOwners = new ArrayList<String>();
	  List<String> allColumns = new ArrayList<String>();
	  List<String> allColTypes = new ArrayList<String>();
	  List<String> allLocations = new ArrayList<String>();
	  List<Integer> allNumCols = new ArrayList<Integer>();
	  List<Integer> allCreations = new ArrayList<Integer>();
	  List<String> oraColTypes = new ArrayList<String>();
	  List<String> uniqueDbNames = null;
	  Table table = null;
	  try {
		  LOG.debug("Trying to get all databases...");
		  // for each database
		  uniqueDbNames = hmc.getAllDatabases();
	  } catch (Throwable e) {
		  LOG.error("Error getting all databases",  e);
		  throw e;
	  }
	  for (String hiveDb : uniqueDbNames) {
		  String entry = hmc.getDatabase(hiveDb).getName();
		  // This pass has no try block, so metastore errors propagate without logging and leave
		  // all fields unchanged.
		  tableList = hmc.getAllTables(entry);
		  for (String tableName: tableList) { 
			  table = hmc.getTable(entry,  tableName);
			  List<FieldSchema> fields = table.getSd().getCols();
			  
			  // get and add information about each column to arrays and iterate through the arrays to return both the array of columns as well as other equal sized array info
			  LOG.debug("Trying to get columns for table " + table.getTableName());
			  // A table with no columns contributes no rows and so does not appear in any of the
			  // resulting arrays.
			  for (FieldSchema field: fields) {
				  // add the information to the list holders
				  allTables.add(table.getTableName());
				  allDbNames.add(table.getDbName());
				  allOwners.add(table.getOwner());
				  allColumns.add(field.getName());
				  allColTypes.add(field.getType());
				  allLocations.add(table.getSd().getLocation());
				  allNumCols.add(table.getSd().getColsSize());
				  allCreations.add(table.getCreateTime());
				  // The mapped type is computed per column so that colOraTypeArray stays aligned
				  // with colTypeArray.
				  oraColTypes.add(getOracleDataType(field.getType()));
			  }
	      }
      }
	  // convert the lists to arrays 
      dbNamesArray = allDbNames.toArray(new String[allDbNames.size()]);
      // Overwrites the table-level fields that gatherTableMetadata also sets. After this call they
      // hold one entry per column row.
      tblArray = allTables.toArray(new String[allTables.size()]);
      tblOwnerArray = allOwners.toArray(new String[allOwners.size()]);
      colArray = allColumns.toArray(new String[allColumns.size()]);
      colTypeArray = allColTypes.toArray(new String[allColTypes.size()]);
      tbLocationArray = allLocations.toArray(new String[allLocations.size()]);
      tbColCountArray = allNumCols.toArray(new Integer[allNumCols.size()]);
      tbCreationTimesArray = allCreations.toArray(new Integer[allCreations.size()]);
      colOraTypeArray = oraColTypes.toArray(new String[oraColTypes.size()]);
  }
	  
  
  /**
   * generates the DDL by using the hive metdata to build the DDL statement
   * 
   * @param cluster
   * @param dbName
   * @param tableName
   * @return
   * @throws MetaException
   * @throws TException
   */
  public String fetchExtTableDDL (String cluster, String dbName, String tableName) throws MetaException, TException {
	    // Returns only the column list and external-organization clauses, starting at " (". The
	    // text has no leading CREATE TABLE clause.
	    hmc.getDatabase(dbName);
	    Table table = hmc.getTable (dbName, tableName);
	    Iterator<FieldSchema> cols = null;
		// Marks the first column, which gets no leading comma.
		Boolean isFirst = true; 
		String colList = ""; // accumulates the column list
	        
	    String separator = " ";
	    String values = "";
		table.getSd().getLocation();
	    // For example, columns a:int and b:string produce "  a NUMBER,  b VARCHAR2(4000)" in the
	    // loop below. The result is " (  a NUMBER,  b VARCHAR2(4000)) ". A table with no columns
	    // gives " () ".
	    values = separator + "(";
	    cols = table.getSd().getCols().iterator();
	    while(cols.hasNext()) {
	    	String colSeparator = ", ";
	    	FieldSchema col = cols.next();
		    // Later columns get ", " and the first gets a leading space. Together with the
		    // separator added before the name, that leaves two spaces before each column name.
		    if (isFirst == false) colList = colList + colSeparator;
		    else  colList = separator + colList;
		    colList = colList + separator + col.getName() + separator + getOracleDataType(col.getType());
		    isFirst = false; // later columns are preceded by a comma
	    } // end while   
	    values = values + colList;
	    values = values + ") ";
	    
	    // add the reset of the ddl
	    values = values + ORG_EXT_STR;
	    values = values + CLUST_STR;
	    values = values + cluster + "\n";
	    // The database name is the dbName argument, but the table name is taken from the fetched
	    // Table object rather than the tableName argument.
	    values = values + TBL_STR + dbName + '.';
	    values = values + table.getTableName() + ")\n";
	    values = values + REJ_STR;
	    return values;
	} // end fetchExtTableDDL
  
  /**
   * Returns the label stored in tbPartitionedArray, chosen only by whether the table has at least
   * one partition key.
   */
  private String isPartitioned (Table table) {
	  if (table.getPartitionKeysSize() > 0)
		  return "PARTITIONED";
	  else
		  return "UN-PARTITIONED";
  }
  
  

/** the remaining methods simply return arrays of information gathered from the hive metastore */
  public String[] getHiveDbNames() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	  // Like every getter below, this returns the field itself, not a copy. It is null until a
	  // gather method has set it, and it reflects the most recent gather.
	  return dbNamesArray;
  }

  public String[] getHiveTableNames() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	  return tblArray;
  }
  
  /**
   * Safe to call before or without a connection, since a null hmc is skipped. Any exception from
   * close is only logged at debug level.
   */
  public void closeHiveConnection() {
	  try {
		  if (hmc != null) hmc.close();
	  }
	  catch (Exception e) {
		  // ignore
		  LOG.debug("Error closing hive connection. Ignored the error.", e);
	  }
  }

public String[] getHiveTableOwners() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tblOwnerArray;
}

public String[] getHiveTableTypes() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tblTypeArray;
}

/**
 * Each entry is either the space-separated key list built in gatherTableMetadata or
 * "UNPARTITIONED".
 */
public String[] getHiveTablePKeys() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return pKeysArray;
}

public String[] getHiveTableLocations() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tbLocationArray;
}

/**
 * After gatherTableMetadata this has one count per table. After gatherColumnMetadata it has one
 * per column row.
 */
public Integer[] getHiveTableColCounts() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tbColCountArray;
}

/**
 * Set only by gatherTableMetadata, so it is not aligned with the column-row arrays.
 */
public Integer[] getHiveTablePKsizes() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return pKeySizeArray;
}

public Integer[] getHiveTableCreations() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tbCreationTimesArray;
}


public Integer[] getHiveTableLastAccessed() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tbLastAccessedTimesArray;
}

/**
 * Entries are "PARTITIONED" or "UN-PARTITIONED", as chosen by isPartitioned.
 */
public String[] isHiveTablePartitioned()    throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError  {
	return tbPartitionedArray;
}

public String[] getInputFormat()   throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError  {
	return tbInputFormatArray;
}

public String[] getOutputFormat()   throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError  {
	return tbOutputFormatArray;
}

public String[] getHiveTableSerdeInfo()  throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tbSerdeInfoArray;
}

/**
 * Entries are 1 for compressed and 0 otherwise.
 */
public Integer[] isHiveTableCompressed()  throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return tbCompressedArray;
}

/**
 * Written by both gatherDbMetadata and gatherTableMetadata, and the later call wins.
 */
public String[] getHiveUniqueDbNames() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return uniqueDbArray;
}

public String[] getHiveDbLocations() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return dbLocationArray;
}

public String[] getHiveDbDescriptions() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return dbDescriptionArray;
}

/**
 * Set only by gatherColumnMetadata. It aligns with the table-level arrays only if
 * gatherTableMetadata has not run since.
 */
public String[] getHiveCols() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return colArray;
}

public String[] getHiveColTypes() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return colTypeArray;
}

/**
 * Holds the getOracleDataType result for each entry of getHiveColTypes at the same index.
 */
public String[] getHiveColOraTypes() throws SQLException, MetaException, TException, NoSuchObjectException, NoClassDefFoundError {
	return colOraTypeArray;
}

}
