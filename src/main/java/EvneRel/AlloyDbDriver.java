package EvneRel;

/**
 * Describes the AlloyDB JDBC driver by its class name.
 */
class AlloyDbDriver extends BaseDriverInfo {

  public AlloyDbDriver() {
    // Must stay the same as the name returned by getDriverName.
    super.setDriverClassName("cdata.jdbc.alloydb.AlloyDBDriver");
  }

  @Override
  public String getDriverName() {
    return "cdata.jdbc.alloydb.AlloyDBDriver";
  }

  /**
   * Creates a new instance of this driver description.
   *
   * @return A new AlloyDbDriver instance.
   */
  @Override
  protected DriverInfo createDriver() {
    return new AlloyDbDriver();
  }
  
}
