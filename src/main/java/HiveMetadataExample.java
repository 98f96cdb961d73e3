/**
 * Example caller of HiveMetadata: HiveMetadataExample URI [CLUSTER DB TABLE]. Prints the rows each
 * gather pass leaves in the getters, then, when a table is named, its external-table DDL.
 */
public class HiveMetadataExample {
  public static void main(String[] args) throws Throwable {
    HiveMetadata hm = new HiveMetadata();
    hm.getHiveConnection(args[0]);
    hm.gatherDbMetadata();
    print("database", hm.getHiveUniqueDbNames(), hm.getHiveDbLocations(), hm.getHiveDbDescriptions());
    hm.gatherTableMetadata();
    print("table", hm.getHiveTableNames(), hm.getHiveDbNames(), hm.getHiveTableOwners(), hm.getHiveTableTypes(),
        hm.getHiveTablePKeys(), hm.getHiveTableLocations(), hm.getHiveTableColCounts(), hm.getHiveTablePKsizes(),
        hm.getHiveTableCreations(), hm.getHiveTableLastAccessed(), hm.isHiveTablePartitioned(), hm.getInputFormat(),
        hm.getOutputFormat(), hm.getHiveTableSerdeInfo(), hm.isHiveTableCompressed());
    hm.gatherColumnMetadata();
    print("column", hm.getHiveCols(), hm.getHiveColTypes(), hm.getHiveColOraTypes(), hm.getHiveTableNames(),
        hm.getHiveDbNames(), hm.getHiveTableOwners(), hm.getHiveTableLocations(), hm.getHiveTableColCounts(),
        hm.getHiveTableCreations());
    if (args.length > 3) System.out.println(hm.fetchExtTableDDL(args[1], args[2], args[3]));
    hm.closeHiveConnection();
  }

  /** Prints one line a row: the entries at the same index of each array. */
  static void print(String kind, Object[]... arrays) {
    for (int i = 0; i < arrays[0].length; i++) {
      StringBuilder row = new StringBuilder(kind);
      for (Object[] array : arrays) row.append(" | ").append(array[i]);
      System.out.println(row);
    }
  }
}
