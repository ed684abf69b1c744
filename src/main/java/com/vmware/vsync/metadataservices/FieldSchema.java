package com.vmware.vsync.metadataservices;

/**
 * A custom field of the items of a replica: its name, its Java type and, for strings, its maximum
 * length.
 */
public class FieldSchema {

   private final String nameOfField;
   private final Class<?> dataType;
   private final int maxLength;

   /**
    * @param nameOfField the field's name, also its column name
    * @param dataType String, Integer, Long, byte[] or JSONB
    * @param maxLength the maximum length of a String or byte[] value
    */
   public FieldSchema(String nameOfField, Class<?> dataType, int maxLength) {
      this.nameOfField = nameOfField;
      this.dataType = dataType;
      this.maxLength = maxLength;
   }

   public String getNameOfField() {
      return nameOfField;
   }

   public Class<?> getDataType() {
      return dataType;
   }

   public int getMaxLength() {
      return maxLength;
   }
}
