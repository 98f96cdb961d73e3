/*
 * Starts a Hive metastore in-process on a fresh Derby database, seeds it with two databases and
 * three tables, then drives HiveMetadata through connect, each gather pass, DDL building and
 * close. JUnit builds a new test object per test, so each test gets its own HiveMetadata,
 * connected before and closed after it. The gather passes leave index-aligned arrays in the
 * getters, so tests find a row with indexOf on names rather than relying on an order. The seeded
 * tables cover partitioned and unpartitioned, compressed and plain, many column types, and a table
 * with no columns.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs each job of HiveMetadata against the real Hive metastore, started once in-process on Derby. */
public class HiveMetadataTest {
  /**
   * Format and serde class names are used both to seed the tables and in the expected table rows.
   */
  static final String IN = "org.apache.hadoop.mapred.TextInputFormat";
  static final String OUT = "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat";
  static final String SERDE = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
  /**
   * Thrift address of the metastore started in startMetastore, shared by every test.
   */
  static String uri;
  /**
   * File URI of the warehouse directory, ending in a slash, so database and table locations can be
   * built by plain concatenation.
   */
  static String warehouse;
  HiveMetadata hm = new HiveMetadata();

  @BeforeClass
  public static void startMetastore() throws Exception {
    File target = new File("target").getAbsoluteFile();
    warehouse = target.toURI() + "warehouse/";
    HiveConf conf = new HiveConf();
    conf.set("javax.jdo.option.ConnectionURL",
        "jdbc:derby:;databaseName=" + new File(target, "metastore_db_" + System.nanoTime()) + ";create=true");
    // These two settings let DataNucleus build the schema in the empty database without a version
    // check rejecting it.
    conf.set("datanucleus.schema.autoCreateAll", "true");
    conf.set("hive.metastore.schema.verification", "false");
    conf.set("hive.metastore.expression.proxy", "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy");
    conf.set("hive.metastore.warehouse.dir", warehouse);
    // startMetaStore returns the port it chose, which becomes the URI the tests connect to.
    uri = "thrift://localhost:" + MetaStoreUtils.startMetaStore(conf);

    HiveConf clientConf = new HiveConf();
    clientConf.set("hive.metastore.uris", uri);
    HiveMetaStoreClient client = new HiveMetaStoreClient(clientConf, null);
    client.createDatabase(new Database("sales", "sales data", warehouse + "sales.db", null));
    // staff has a null description, so only sales is checked for a description text.
    client.createDatabase(new Database("staff", null, warehouse + "staff.db", null));
    client.createTable(table("sales", "orders", "ann", true,
        Arrays.asList(col("id", "int"), col("amount", "double")), Arrays.asList(col("year", "int"), col("month", "int"))));
    client.createTable(table("staff", "people", "bob", false, Arrays.asList(col("name", "string"), col("active", "boolean"),
        col("hired", "timestamp"), col("big", "bigint"), col("small", "smallint"), col("tiny", "tinyint"),
        col("ratio", "float"), col("tags", "array<string>"), col("pay", "decimal(10,2)")), Collections.emptyList()));
    // This table has no columns but one partition key, so it adds a table row but nothing to the
    // column pass: 2 + 9 + 0 gives 11 columns.
    client.createTable(table("staff", "empty", "bob", false, Collections.emptyList(), Arrays.asList(col("day", "string"))));
    client.close();
  }

  static FieldSchema col(String name, String type) {
    return new FieldSchema(name, type, null);
  }

  static Table table(String db, String name, String owner, boolean compressed, List<FieldSchema> cols, List<FieldSchema> keys) {
    // The compressed flag passed here comes back from isHiveTableCompressed as 1 or 0.
    StorageDescriptor sd = new StorageDescriptor(cols, warehouse + db + ".db/" + name, IN, OUT, compressed, -1,
        new SerDeInfo(name, SERDE, new HashMap<String, String>()), null, null, new HashMap<String, String>());
    return new Table(name, db, owner, 0, 0, 0, sd, keys, new HashMap<String, String>(), null, null, "MANAGED_TABLE");
  }

  @Before
  public void connect() throws Throwable {
    hm.getHiveConnection(uri);
  }

  @After
  public void close() {
    hm.closeHiveConnection();
  }

  @Test
  public void connectFailsWhereNoMetastoreListens() throws Exception {
    int port;
    // Binding port 0 and closing the socket yields a port that was just free, so nothing should
    // answer the connect.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    assertThrows(Throwable.class, () -> new HiveMetadata().getHiveConnection("thrift://localhost:" + port));
  }

  @Test
  public void gathersDatabasesAligned() throws Throwable {
    hm.gatherDbMetadata();
    List<String> names = Arrays.asList(hm.getHiveUniqueDbNames());
    // Only membership is checked after sorting, because the getter's order is not asserted;
    // default is the database the metastore creates itself.
    assertEquals(Arrays.asList("default", "sales", "staff"), names.stream().sorted().toList());
    int sales = names.indexOf("sales"), staff = names.indexOf("staff");
    assertEquals(warehouse + "sales.db", hm.getHiveDbLocations()[sales]);
    assertEquals("sales data", hm.getHiveDbDescriptions()[sales]);
    assertEquals(warehouse + "staff.db", hm.getHiveDbLocations()[staff]);
    assertEquals(3, hm.getHiveDbDescriptions().length);
  }

  @Test
  public void gathersOneRowPerTable() throws Throwable {
    hm.gatherTableMetadata();
    List<String> tables = Arrays.asList(hm.getHiveTableNames());
    assertEquals(3, tables.size());
    int o = tables.indexOf("orders"), p = tables.indexOf("people");
    // Partition keys are joined with a trailing space, as in "year month "; with two columns and
    // two keys the row reports PARTITIONED and compressed 1.
    assertArrayEquals(new Object[] {"orders", "sales", "ann", "MANAGED_TABLE", "year month ", warehouse + "sales.db/orders",
        2, 2, "PARTITIONED", IN, OUT, SERDE, 1}, row(o));
    // A table without keys reports UNPARTITIONED as its keys, 0 as key count and UN-PARTITIONED as
    // its flag.
    assertArrayEquals(new Object[] {"people", "staff", "bob", "MANAGED_TABLE", "UNPARTITIONED", warehouse + "staff.db/people",
        9, 0, "UN-PARTITIONED", IN, OUT, SERDE, 0}, row(p));
    assertTrue(hm.getHiveTableCreations()[o] > 0);
    assertEquals(Integer.valueOf(0), hm.getHiveTableLastAccessed()[o]);
    assertEquals("day ", hm.getHiveTablePKeys()[tables.indexOf("empty")]);
  }

  Object[] row(int i) throws Exception {
    return new Object[] {hm.getHiveTableNames()[i], hm.getHiveDbNames()[i], hm.getHiveTableOwners()[i],
        hm.getHiveTableTypes()[i], hm.getHiveTablePKeys()[i], hm.getHiveTableLocations()[i], hm.getHiveTableColCounts()[i],
        hm.getHiveTablePKsizes()[i], hm.isHiveTablePartitioned()[i], hm.getInputFormat()[i], hm.getOutputFormat()[i],
        hm.getHiveTableSerdeInfo()[i], hm.isHiveTableCompressed()[i]};
  }

  @Test
  public void gathersOneRowPerColumnWithMappedTypes() throws Throwable {
    hm.gatherColumnMetadata();
    List<String> cols = Arrays.asList(hm.getHiveCols());
    // Each column is one row, repeating its table's data at the same index.
    assertEquals(11, cols.size());
    // Each row is name, Hive type, expected mapped type; decimal and array types both map to
    // COMPLEX.
    String[][] expected = {{"id", "int", "NUMBER"}, {"amount", "double", "FLOAT"}, {"name", "string", "VARCHAR2(4000)"},
        {"active", "boolean", "CHAR(1)"}, {"hired", "timestamp", "TIMESTAMP"}, {"big", "bigint", "NUMBER"},
        {"small", "smallint", "NUMBER"}, {"tiny", "tinyint", "NUMBER"}, {"ratio", "float", "FLOAT"},
        {"tags", "array<string>", "COMPLEX"}, {"pay", "decimal(10,2)", "COMPLEX"}};
    for (String[] e : expected) {
      int i = cols.indexOf(e[0]);
      assertEquals(e[1], hm.getHiveColTypes()[i]);
      assertEquals(e[2], hm.getHiveColOraTypes()[i]);
      // Only id and amount belong to orders; every other column belongs to people.
      boolean orders = e[0].equals("id") || e[0].equals("amount");
      assertEquals(orders ? "orders" : "people", hm.getHiveTableNames()[i]);
      assertEquals(orders ? "sales" : "staff", hm.getHiveDbNames()[i]);
      assertEquals(orders ? "ann" : "bob", hm.getHiveTableOwners()[i]);
      assertEquals(warehouse + (orders ? "sales.db/orders" : "staff.db/people"), hm.getHiveTableLocations()[i]);
      assertEquals(Integer.valueOf(orders ? 2 : 9), hm.getHiveTableColCounts()[i]);
    }
  }

  @Test
  public void buildsExternalTableDdl() throws Throwable {
    // The DDL is built straight from the connection with no gather pass first, listing columns
    // with mapped types and putting the cluster and db.table into the access parameters.
    assertEquals(" (  id NUMBER,  amount FLOAT)  ORGANIZATION EXTERNAL\n (TYPE ORACLE_HIVE\n DEFAULT DIRECTORY DEFAULT_DIR \n"
        + " ACCESS PARAMETERS (\ncom.oracle.bigdata.cluster=c1\ncom.oracle.bigdata.tablename=sales.orders)\n"
        + ") PARALLEL 2 REJECT LIMIT UNLIMITED", hm.fetchExtTableDDL("c1", "sales", "orders"));
    // A missing table surfaces as the metastore's own NoSuchObjectException.
    assertThrows(NoSuchObjectException.class, () -> hm.fetchExtTableDDL("c1", "sales", "missing"));
  }

  @Test
  public void closeReleasesTheClient() throws Throwable {
    // @After closes again after this, so a second close must not throw; neither may closing an
    // instance that never connected.
    hm.closeHiveConnection();
    assertThrows(Exception.class, () -> hm.gatherDbMetadata());
    new HiveMetadata().closeHiveConnection();
  }
}
