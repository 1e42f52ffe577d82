/*
 * Keeps strings in one MIDP record store, each as a single record encoded with writeUTF. New
 * strings are appended, and the newest is read or overwritten through the ID just below
 * getNextRecordID. Failures are printed or ignored and not rethrown, so callers see an empty
 * string, a count of zero or no change instead of an exception.
 */
package stone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage
{

	private RecordStore recordStore = null;

	public RecordStorage(String name)
	{
		try
		{
			// Opening with true creates the store when it is absent; if opening fails the field
			// stays null.
			recordStore = RecordStore.openRecordStore(name, true);
		
		} catch (RecordStoreException e)
		{
			System.out.println("[RMS] " + e);
			e.printStackTrace();
		}
	}

	// close the record store
	public void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
		} catch (RecordStoreException e)
		{
			System.out.println("[RMS] " + e);
			e.printStackTrace();
		}
	}

	// add a record
	public void appendString(String str)
	{
		DataOutputStream dos;
		ByteArrayOutputStream baos;

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		try
		{
			// writeUTF prefixes the text with a two-byte length that readUTF uses to read it back;
			// e.g. "abc" becomes a 5-byte record.
			dos.writeUTF(str);
		} catch (IOException e)
		{
			System.out.println(e);
			e.printStackTrace();

		}

		byte[] record = baos.toByteArray();
		try
		{
			recordStore.addRecord(record, 0, record.length);
		} catch (RecordStoreException e)
		{
			System.out.println(e);
			e.printStackTrace();

		}

	}

	// read the last record
	public String readLastString()
	{
		byte[] data = null;

		ByteArrayInputStream bais;
		DataInputStream dis;

		try
		{
			// Record IDs start at 1 and increase by one per add, so getNextRecordID() - 1 is the
			// ID of the most recently added record; after three adds the next ID is 4 and record 3
			// is read.
			int index = recordStore.getNextRecordID() - 1;

			data = recordStore.getRecord(index);
		} catch (RecordStoreException e)
		{
			System.out.println(e);
			e.printStackTrace();

		}
		// A failed lookup leaves data null, which comes back as an empty string.
		if (data == null)
			return "";

		bais = new ByteArrayInputStream(data);
		dis = new DataInputStream(bais);

		String str = "";

		try
		{
			str = dis.readUTF();
		} catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();

		}

		return str;
	}

	// replace last record
	public void replaceLastString(String str)
	{
		DataOutputStream dos;
		ByteArrayOutputStream baos;

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		try
		{
			dos.writeUTF(str);
		} catch (IOException e)
		{
			System.out.println(e);
			e.printStackTrace();

		}

		byte[] record = baos.toByteArray();
		try
		{
			int index = recordStore.getNextRecordID() - 1;
			// Overwrites that record in place, so the record count does not change.
			recordStore.setRecord(index, record, 0, record.length);
		} catch (RecordStoreException e)
		{
			System.out.println(e);
			e.printStackTrace();

		}

	}





	public int getRecordCount() {
		int count = 0;
		try {
			count = recordStore.getNumRecords();
		}
		catch (Exception e) {}
		return(count);
	}


	// delete the named record store
	public void deleteStore(String s)
	{
		try
		{
			// Deletes whichever store is named, not necessarily the one this object opened; RMS
			// refuses to delete a store that is still open, so closeStore comes first.
			RecordStore.deleteRecordStore(s);
		} catch (RecordStoreException e)
		{
			System.out.println("[Delete RMS] " + e);
			e.printStackTrace();
		}
	}

}
