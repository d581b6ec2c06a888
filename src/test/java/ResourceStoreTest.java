/*
 * Checks the saved archive both in the record store itself and through ResourceStore's entries:
 * the records a first start leaves, finding entries by name, and writes kept across closing and
 * reopening. NAME_ASCENDING with the a, e and w prefixes fixes the test order, and the game is
 * started once for the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The saved archive in record store MGE00; two.bin holds a.dat = {7} and b.dat = {8, 9}.
 * The first test sees the store as the game's first start left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceStoreTest {

	@BeforeClass
	public static void startTheGame() throws Exception {
		Phone.start();
	}

	/**
	 * Reads at most two bytes, the length of two.bin's longest entry, and trims the array to the
	 * count read returns. The entry is loaded before its stream is opened and saved after, the
	 * same order the write test uses.
	 */
	private static byte[] read(String name) throws Exception {
		ResourceStore entry = new ResourceStore(name);
		entry.loadRecord();
		byte[] bytes = new byte[2];
		int length = entry.openInput().read(bytes);
		entry.saveRecord();
		byte[] result = new byte[length];
		System.arraycopy(bytes, 0, result, 0, length);
		return result;
	}

	@Test
	public void aFirstStartImportsTheBundledArchive() throws Exception {
		assertTrue(ResourceStore.hasSave());
		RecordStore store = RecordStore.openRecordStore("MGE00", false);
		assertEquals(2, store.getNumRecords());
		assertEquals("MFS00", new String(store.getRecord(1), 0, 5));
		assertArrayEquals(new byte[] { 0, 0 }, store.getRecord(2));
		store.closeRecordStore();
	}

	@Test
	public void entriesAreFoundByNameAndAnUnknownNameFallsBackToTheFirst() throws Exception {
		// Each test imports two.bin itself instead of relying on the archive an earlier test left.
		ResourceStore.importArchive("two.bin", 1);
		ResourceStore.openArchive();
		assertArrayEquals(new byte[] { 8, 9 }, read("b.dat"));
		assertArrayEquals(new byte[] { 7 }, read("a.dat"));
		assertArrayEquals(new byte[] { 7 }, read("none"));
		ResourceStore.closeArchive();
	}

	@Test
	public void writesAreReadBackAfterReopeningWithinTheEntrysLength() throws Exception {
		ResourceStore.importArchive("two.bin", 1);
		ResourceStore.openArchive();
		ResourceStore entry = new ResourceStore("b.dat");
		entry.loadRecord();
		DataOutputStream output = entry.openOutput();
		// One byte written over b.dat replaces only its first byte, so {8, 9} reads back as {5,
		// 9}.
		output.writeByte(5);
		output.close();
		entry.saveRecord();
		ResourceStore.closeArchive();
		ResourceStore.openArchive();
		assertArrayEquals(new byte[] { 5, 9 }, read("b.dat"));
		entry = new ResourceStore("a.dat");
		entry.loadRecord();
		output = entry.openOutput();
		// writeShort gives two bytes, 1 and 2, but a.dat is one byte long, so only the 1 is
		// expected back.
		output.writeShort(0x0102);
		output.close();
		entry.saveRecord();
		assertArrayEquals(new byte[] { 1 }, read("a.dat"));
		ResourceStore.closeArchive();
	}
}
