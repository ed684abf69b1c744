/*
 * Static helpers that check a sync ID against its format, convert objects to and from bytes with
 * Java serialization, convert objects to and from JSON with Jackson, and parse global sync IDs
 * from text. Each call builds its own stream or ObjectMapper, so no state is shared between calls,
 * and both deserializers return null for null input instead of failing.
 */
package com.vmware.vsync.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vsync.data.GlobalSyncId;
import com.vmware.vsync.data.SyncId;
import com.vmware.vsync.data.SyncIdFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.UUID;

public final class SyncUtils {

  /**
   * Checks if specified sync ID format does match the sync ID.
   *
   * @param format SyncIdFormat with which syncId needs to be matched.
   * @param syncId SyncId to be matched with SyncIdFormat.
   * @return true if matches, false otherwise.
   */
  public static boolean isValidSyncIdFormat(SyncIdFormat format, SyncId syncId) {
    // The variable-length flags must agree first; a fixed-length format also needs the ID's size
    // to equal its length, so a fixed format of length 16 rejects a fixed 8-byte ID.
    boolean isValid = (format.isVariableLength() == syncId.isVariable());
    if (isValid && !format.isVariableLength()) {
      isValid = isValid && (!syncId.isVariable()) && (format.getLength() == syncId.size());
    }

    return isValid;
  }

  public static byte[] Serialize(Object o) throws IOException {
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    ObjectOutput out = new ObjectOutputStream(bs);
    out.writeObject(o);
    return bs.toByteArray();
  }

  public static Object Deserialize(byte[] data) throws IOException, ClassNotFoundException {
    if (data == null) {
      return null;
    }

    ByteArrayInputStream bs = new ByteArrayInputStream(data);
    ObjectInput in = new ObjectInputStream(bs);
    return in.readObject();
  }

  public static String serializeToJson(Object o) throws IOException, SQLException {

    ObjectMapper mapper = new ObjectMapper();
    return mapper.writeValueAsString(o);
  }

  public static String serializeToJson(Object o, boolean prettyPrint) throws IOException, SQLException {

    ObjectMapper mapper = new ObjectMapper();

    if (!prettyPrint) {

      return mapper.writeValueAsString(o);

    } else {

      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);

    }
  }

  public static Object deserializeFromJson(String jsonString, Class<?> valueType) throws
      IOException, ClassNotFoundException {
        
    if (jsonString == null) {
      return null;
    }

    ObjectMapper mapper = new ObjectMapper();
    // valueType picks the target class, but the result is typed as Object, so callers must cast
    // it.
    return mapper.readValue(jsonString, valueType);
  }

  public static GlobalSyncId getGlobalSyncIdFromString(String idString) {
    // Expects a long prefix and a UUID joined by "-". Splitting on "-" also cuts the UUID apart,
    // so the pieces from index 1 onward are rejoined: "7-123e4567-e89b-12d3-a456-426614174000"
    // gives 7 and UUID 123e4567-e89b-12d3-a456-426614174000.
    String[] idStringArr = idString.split("-");
    String uuidPart = idStringArr[1];
    for(int i = 2; i < idStringArr.length; i++) {
      uuidPart = uuidPart + "-" + idStringArr[i];
    }
    return new GlobalSyncId(Long.parseLong(idStringArr[0]), UUID.fromString(uuidPart));
  }

}
