package org.apache.hive.jdbc;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hive.service.cli.Type;

/**
 *
 * HiveStruct.
 * Can be used to construct a Struct object containing the same data as a Struct retrieved from a <code>ResultSet</code>
 *
 */
public class HiveStruct implements Struct {

  private Object[] attributeValues = null;
  private String[] attributeNames = null;

  private String typeName = "";
  private int structFieldNum = 0;
  private String retrievedStructValue;

  // struct object would like "NAMED_STRUCT('int_field',5,'string_field','first','double_field',100.01)"
  private static final String STRUCT_PREFIX = "NAMED_STRUCT(";
  private static final String STRUCT_POSTFIX = ")";
  private static final String STRUCT_DELIMETER = ",";
  private static final String STRING_SPLITER = "'";
  private static final String STRUCT_SPLITER = ":";
  /**
   * Create a HiveStruct given a set of attributes.
   *
   * @param typeName The label of the type this struct belongs to.
   * @param attributes The attributes/contents of the struct.
   */
  public HiveStruct(String typeName, Object[] attributes) {
    // An odd count leaves the struct with null names and values, a zero field count and an empty
    // type name instead of failing.
    if(attributes.length % 2 != 0){
      return;
    }
    this.typeName = typeName;
    this.structFieldNum = attributes.length/2;
    this.attributeValues = new Object[this.structFieldNum];
    this.attributeNames = new String[this.structFieldNum];
    for(int fieldNum=0;fieldNum<structFieldNum;fieldNum++){
      // Attributes alternate name then value: {"a", 1, "b", 2} gives names a, b and values 1, 2.
      this.attributeNames[fieldNum] = attributes[2*fieldNum].toString();
      this.attributeValues[fieldNum] = attributes[2*fieldNum+1];
    }
  }

  /**
   * Create a HiveStruct given a list of structure field names and values.
   *
   * @param typeName The label of the type this struct belongs to.
   * @param structFieldNames A list of attribute names of the struct.
   * @param structFieldValues A list of attribute values of the struct.
   */
  public HiveStruct(String typeName, String[] structFieldNames, Object[] structFieldValues) {
    this.typeName = typeName;
    this.structFieldNum = structFieldNames.length;
    // Both arrays are kept as given; the field count follows the names array.
    this.attributeNames = structFieldNames;
    this.attributeValues = structFieldValues;
  }

  /**
   * Parses text like {'c0':1,'c1':'x'}; the outer braces are dropped and fields are split on
   * commas and then on their first colon, so a value holding a comma breaks the parse.
   */
  public HiveStruct(Type[] structSubTypes, String structValue){
    String [] fullSubsequentTypes = structValue.substring(1,structValue.length()-1).split(STRUCT_DELIMETER);
    List<Object> objList = new ArrayList<Object>();
    List<String> columnNames = new ArrayList<String>();

    for(int column=0;column<fullSubsequentTypes.length;column++){
      // each subsquent type is struct:{'column0':1}
      // so the first field of String array split by ":" is subsequent column name,
      // and the second field is subsequent column value.
      String [] structNameAndValue = fullSubsequentTypes[column].split(STRUCT_SPLITER, 2);
      String quotedName = structNameAndValue[0];
      String valueText = structNameAndValue[1];
      // Drops the quotes around the name: 'c0' becomes c0.
      columnNames.add(quotedName.substring(1, quotedName.length() - 1));
      // Types are matched by position, so structSubTypes needs at least as many entries as fields.
      if (structSubTypes[column] == Type.BOOLEAN_TYPE) {
        objList.add(Boolean.parseBoolean(valueText));
      } else if ((structSubTypes[column] == Type.TINYINT_TYPE) ||
              (structSubTypes[column] == Type.SMALLINT_TYPE) ||
              (structSubTypes[column] == Type.INT_TYPE)) {
        objList.add(Integer.parseInt(valueText));
      } else if (structSubTypes[column] == Type.BIGINT_TYPE) {
        objList.add(Long.parseLong(valueText));
      } else if (structSubTypes[column] == Type.FLOAT_TYPE) {
        objList.add(Float.parseFloat(valueText));
      } else if (structSubTypes[column] == Type.DOUBLE_TYPE) {
        objList.add(Double.parseDouble(valueText));
      } else if (valueText.length() > 1 && (valueText.startsWith("\"") || valueText.startsWith(STRING_SPLITER))) {
        // Any other quoted text has its surrounding quotes removed.
        objList.add(valueText.substring(1, valueText.length() - 1));
      } else {
        objList.add(valueText);
      }
    }

    // Keeping the raw text makes toString return it unchanged.
    this.retrievedStructValue =structValue;
    this.attributeValues = objList.toArray(new Object[objList.size()]);
    this.attributeNames = columnNames.toArray(new String[columnNames.size()]);
    this.structFieldNum = objList.size() < columnNames.size() ? objList.size() : columnNames.size();
  }

  public HiveStruct(HiveStructDescriptor hiveStructDescriptor, Object[] structFieldValues) {
    this(hiveStructDescriptor.getStructName(), hiveStructDescriptor.getStructNames(), structFieldValues);
  }

  @Override
  public String getSQLTypeName() throws SQLException {
    return this.typeName;
  }

  @Override
  public Object[] getAttributes() throws SQLException {
    // The internal array is returned directly and the type map is ignored.
    return this.attributeValues;
  }

  @Override
  public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
    return this.attributeValues;
  }

  @Override
  public String toString() {
    // Builds NAMED_STRUCT('a',1,'b','x') only when no raw text was kept.
    if(this.retrievedStructValue == null || this.retrievedStructValue.isEmpty()){
      StringBuilder structStringBuild =new StringBuilder();
      structStringBuild.append(STRUCT_PREFIX);
      for(int fieldNum=0;fieldNum<this.structFieldNum;fieldNum++){
        String fieldName = this.attributeNames[fieldNum];
        Object fieldValue = this.attributeValues[fieldNum];
        structStringBuild.append(STRING_SPLITER);
        structStringBuild.append(fieldName);
        structStringBuild.append(STRING_SPLITER);
        structStringBuild.append(STRUCT_DELIMETER);
        if(this.isNumericObject(fieldValue)){
          structStringBuild.append(fieldValue.toString());
        }else{
          structStringBuild.append(STRING_SPLITER);
          structStringBuild.append(fieldValue.toString());
          structStringBuild.append(STRING_SPLITER);
        }
        if(fieldNum!=this.structFieldNum-1){
          structStringBuild.append(STRUCT_DELIMETER);
        }
      }
      structStringBuild.append(STRUCT_POSTFIX);
      return  structStringBuild.toString();
    }else{
      return retrievedStructValue;
    }
  }

  /**
   * Booleans count as numeric so they are written unquoted; bytes and characters are quoted.
   */
  private boolean isNumericObject(Object obj){
    if (obj instanceof String){
      return false;
    }else if (obj instanceof Short) {
      return true;
    } else if (obj instanceof Integer) {
      return true;
    } else if (obj instanceof Long) {
      return true;
    } else if (obj instanceof Float) {
      return true;
    } else if (obj instanceof Double) {
      return true;
    } else if (obj instanceof Boolean) {
      return true;
    } else if (obj instanceof Byte){
      return false;
    } else if (obj instanceof Character){
      return false;
    }else if(obj instanceof HiveStruct){
      return false;
    }else {
      return false;
    }
  }
}
