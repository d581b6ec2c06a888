/*
 * Copies a packed resource archive into a RecordStore and gives per-entry byte access to it.
 * importArchive reads the archive header and index, writes the first dataSize bytes to record 1
 * and each entry to records 2 onward; openArchive later reloads the header and index from record
 * 1. Each instance finds its name in the index; loadRecord caches the entry's bytes, openInput
 * reads them, openOutput buffers new bytes and saveRecord writes the buffer back. All instances
 * share the static state, so openArchive must come before construction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ResourceStore {
   private String recordName;
   /**
    * Entry number in the index, stored in record recordIndex + 2; it stays 0 when the name is not
    * found.
    */
   private int recordIndex;
   private ByteArrayOutputStream output;
   private static RecordStore store = null;
   private static int recordCount;
   private static int dataSize;
   /**
    * Index entries are a UTF name, an int and a short byte length, in archive order.
    */
   private static byte[] indexData;
   private static byte[][] records;

   public ResourceStore(String name) throws Exception {
      this.recordName = name;
      this.recordIndex = 0;
      this.output = null;
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(indexData));

      for(int i = 0; i < recordCount; ++i) {
         if (stream.readUTF().equals(this.recordName)) {
            stream.readInt();
            stream.readShort();
            this.recordIndex = i;
            break;
         }

         // A non-matching entry skips its int and short, 6 bytes in all.
         stream.skip(6L);
      }

      stream.close();
   }

   public final void loadRecord() throws Exception {
      records[this.recordIndex] = store.getRecord(this.recordIndex + 2);
   }

   /**
    * Copies at most the cached length, so the record never changes size: a 10-byte record given 6
    * new bytes keeps its last 4. Writes only when loadRecord and openOutput both ran, then drops
    * the cache.
    */
   public final void saveRecord() throws Exception {
      if (records[this.recordIndex] != null) {
         if (this.output != null) {
            byte[] bytes = this.output.toByteArray();
            int min = Math.min(bytes.length, records[this.recordIndex].length);

            while(--min >= 0) {
               records[this.recordIndex][min] = bytes[min];
            }

            store.setRecord(this.recordIndex + 2, records[this.recordIndex], 0, records[this.recordIndex].length);
            this.output = null;
         }

         records[this.recordIndex] = null;
      }
   }

   public final DataInputStream openInput() throws Exception {
      return new DataInputStream(new ByteArrayInputStream(records[this.recordIndex]));
   }

   public final DataOutputStream openOutput() throws Exception {
      return new DataOutputStream(this.output = new ByteArrayOutputStream());
   }

   /**
    * True when record 1 exists beside at least one entry and starts with a fixed 5-character tag.
    */
   public static final boolean hasSave() {
      boolean found = false;
      openStore(false);

      try {
         if (store.getNumRecords() > 1) {
            found = new String(store.getRecord(1), 0, 5).equals("MFS00");
         }
      } catch (Exception ex) {
      }

      closeStore();
      return found;
   }

   /**
    * Reads the resource twice: once for the header and index, and once for the first dataSize
    * bytes followed by each entry's bytes.
    */
   public static final void importArchive(String name, int version) throws Exception {
      openStore(true);
      int numRecords = store.getNumRecords();
      DataInputStream headerStream = GameLoop.openResource(name);
      headerStream.skip(5L);
      recordCount = headerStream.readShort();
      dataSize = headerStream.readShort();
      indexData = new byte[headerStream.readShort()];
      headerStream.readFully(indexData);
      headerStream.close();
      DataInputStream dataStream = GameLoop.openResource(name);
      byte[] dataBytes = new byte[dataSize];
      dataStream.readFully(dataBytes);
      // An empty store gets a 5-byte record 1, overwritten below with the header bytes.
      if (numRecords == 0) {
         store.addRecord(new byte[5], 0, 5);
      }

      DataInputStream indexStream = new DataInputStream(new ByteArrayInputStream(indexData));

      for(int index = 0; index < recordCount; ++index) {
         indexStream.readUTF();
         indexStream.readInt();
         byte[] recordBytes = new byte[indexStream.readShort()];
         dataStream.readFully(recordBytes);
         // Existing records are overwritten and missing ones appended: with 3 records, entries 0
         // and 1 replace records 2 and 3, and entry 2 is added.
         if (1 + index < numRecords) {
            store.setRecord(index + 2, recordBytes, 0, recordBytes.length);
         } else {
            store.addRecord(recordBytes, 0, recordBytes.length);
         }
      }

      indexStream.close();
      store.setRecord(1, dataBytes, 0, dataBytes.length);
      dataStream.close();
      closeStore();
   }

   public static final void openArchive() throws Exception {
      openStore(false);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      stream.skip(5L);
      recordCount = stream.readShort();
      dataSize = stream.readShort();
      indexData = new byte[stream.readShort()];
      // One slot per entry, filled by loadRecord.
      records = new byte[recordCount][];
      stream.readFully(indexData);
      stream.close();
   }

   public static final void closeArchive() {
      closeStore();
      indexData = null;
      records = null;
   }

   private static void openStore(boolean create) {
      try {
         store = RecordStore.openRecordStore("MGE00", create);
      } catch (Exception ex) {
      }

   }

   private static void closeStore() {
      try {
         store.closeRecordStore();
         store = null;
      } catch (Exception ex) {
      }

   }
}
