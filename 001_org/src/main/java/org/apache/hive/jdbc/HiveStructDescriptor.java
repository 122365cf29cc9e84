package org.apache.hive.jdbc;

import java.sql.SQLException;

/**
 * The HiveStructDescriptor. Type descriptors of a Struct.
 */

public class HiveStructDescriptor {
  /**
   * Names and types are parallel arrays indexed by column position.
   */
  private String[] structColumnNames = null;
  private int[] structColumnTypes = null;
  private String structName = "";

  /**
   * Create a HiveStructDescriptor given a set of type descriptors together with the struct name.
   *
   * @param structName The name of the struct
   * @param structColumnNames The name of each columns of the struct
   * @param structColumnTypes The type of each column of the struct
   */
  public HiveStructDescriptor(String structName, String[] structColumnNames, int[] structColumnTypes) {
    this.structName = structName;
    this.structColumnNames = structColumnNames;
    this.structColumnTypes = structColumnTypes;
  }

  /**
   * Return the name of the struct.
   */
  public String getStructName() {
    return structName;
  }

  /**
   * Return the type of each attributes of the struct.
   */
  public int[] getStructTypes() {
    return this.structColumnTypes;
  }

  /**
   * Name lookup ignores case and returns the first match.
   */
  public int getStructTypeByName(String columnName) throws SQLException{
    for(int col=0;col<this.structColumnNames.length;col++){
      if(this.structColumnNames[col].equalsIgnoreCase(columnName)){
        return this.structColumnTypes[col];
      }
    }
    throw new SQLException("failed to find out column type for "+columnName);
  }

  public int getStructTypeById(int columnId) throws SQLException{
    if((columnId>=0)&&(columnId <this.structColumnTypes.length)){
      return this.structColumnTypes[columnId];
    }else{
      throw new SQLException("column Id is out of bound");
    }
  }


  /**
   * Return the name of each attribute (column) of the struct.
   */
  public String[] getStructNames() {
    return this.structColumnNames;
  }

  public String getStructNameById(int columnId) throws SQLException{
    // Bounds are checked against the types array, so the names array must be at least as long.
    if((columnId>=0)&&(columnId <this.structColumnTypes.length)){
      return this.structColumnNames[columnId];
    }else{
      throw new SQLException("column Id is out of bound");
    }
  }
}
