/*
 * Keeps a ten-entry high-score table and two recent name/score slots in a record store, one string
 * record per value. The constructor opens or fills the store and loads every value into the
 * arrays. Edits change only the arrays and set a dirty flag per record, and saveDirty or close
 * writes the flagged ones back. Record id n pairs with dirty index n-1: ids 1-10 hold names, 11-20
 * scores, 21-22 recent names and 23-24 recent scores.
 */
package stone;

import javax.microedition.rms.RecordStore;

/*
 Creates the records if there are too few of them, then reads them.
 */
public class HighScoreStore
{
    public static final int maxEntries = 10;        // # of hi scorers
    public static final int maxNames = 2;           // # of recent names
    public static final int recordsPerEntry = 2;
    private static final String storeName = "bbshiscore";
    /**
     * 24 records: (10 + 2) * 2.
     */
    private static final int totalRecords = (maxEntries + maxNames)*recordsPerEntry;
    public String names[] = new String[maxEntries];
    public int scores[] = new int[maxEntries];
    private String recentNames[] = new String[maxNames];
    private int recentScores[] = new int[maxNames];
    private boolean dirty[];
    private RecordStore store = null;
    
    public HighScoreStore()
    {
        try
        {
            store = RecordStore.openRecordStore( storeName, true );
            // A short store gets 24 more records holding "0", and then names 1-10 become "AAA", so
            // scores load as 0.
            if (store.getNumRecords() < totalRecords)
            {
                  byte zero[] = new byte[1];
                  zero[0] = '0';
                  for (int i=0; i<totalRecords; i++) store.addRecord( zero, 0, 1);
                  for (int i=0; i<maxEntries; i++) saveRecord(1+i, "AAA");  // put initial high scores
            } else System.out.println("don't create recs...");
        }
        catch (Exception e) { System.out.println("Exception (cnstrctr):" + e); }
        // Record ids start at 1, and recid runs on across the four loops in the same order as the
        // layout.
        int recid = 1;
        for (int i=0; i<maxEntries; i++)    names[i] = loadRecord(recid++);
        for (int i=0; i<maxEntries; i++)    scores[i] = loadScore(recid++);
        for (int i=0; i<maxNames; i++)      recentNames[i] = loadRecord(recid++);
        for (int i=0; i<maxNames; i++)      recentScores[i] = loadScore(recid++);
        dirty = new boolean[totalRecords];
        for (int i=0; i<totalRecords; i++) dirty[i] = false;
    }
    
    /**
     * The table is sorted from highest to lowest, so beating the last entry is enough.
     */
    public boolean isHighScore(int score) { return score > scores[maxEntries-1]; }
    
    public boolean insertScore(String name, int score)
    {
        if (! isHighScore( score )) return false;
        int pos = 0;
        while (scores[pos] >= score) pos++;
        // Each entry from pos to 8 moves down one, starting from the bottom so none is
        // overwritten, and the old last entry is lost.
        for (int i = maxEntries-2; i >= pos; i--)
        {
            names[i+1] = names[i];  dirty[i+1] = true;
            scores[i+1] = scores[i];  dirty[maxEntries+i+1] = true;
        }
        names[pos] = name;          dirty[pos] = true;
        scores[pos] = score;        dirty[maxEntries+pos] = true;
        return true;
    }
    
    public void setRecentScore(int i, int score)
    {
        recentScores[i] = score;       
        // Index 22+i is record id 23+i.
        dirty[recordsPerEntry*maxEntries + maxNames + i] = true;
    }
    
    public void setRecentName(int i, String name)
    {
        recentNames[i] = name;
        // Index 20+i is record id 21+i.
        dirty[recordsPerEntry*maxEntries + i] = true;
    }
    
    public void printScores()
    {
        for (int i=0; i<totalRecords; i++)
            System.out.println("["+i+"]=" + loadRecord(i+1));       
    }
    
    private void saveRecord(int i, String s )
    {
        byte b[] = s.getBytes();
        try         { store.setRecord( i, b, 0, b.length ); }
        catch (Exception e)          { System.out.println("Exception (save): " + e + " ID=" + i); }
    }
    
    private String loadRecord( int i)
    {
        try
        {
            String s = "";
            byte b[] = store.getRecord( i );
            // A missing or unreadable record reads as "0", which loadScore turns into 0.
            if (b == null) 
            {
                System.out.println("Record ID=" + i + " doesn't exist");
                return "0";
            }
            // Each byte becomes one char with no charset decoding.
            for (int j=0; j<b.length; j++)
                s += (char)b[j];
            return s;
        } 
        catch (Exception e) { System.out.println("Exception (load): " + e + " ID=" + i);  }
        return "0";
    }
    
    int loadScore( int i) { return parseInt(loadRecord(i)); }
    
    private int parseInt( String s )
    {
        int intvalue = 0;
        for (int i = 0; i < s.length(); i++)
            intvalue = intvalue * 10 + (s.charAt( i ) - '0');
        return intvalue;
    }    
    
    public void saveDirty()
    {
        int rec = 0;
        // rec is read as a dirty index and then incremented, so saveRecord gets the matching
        // record id.
        for (int i=0; i<maxEntries; i++)    if (dirty[rec++]) // names
            saveRecord(rec, names[i]);
        for (int i=0; i<maxEntries; i++)    if (dirty[rec++]) // scores
            saveRecord(rec, "" +  scores[i]);
        for (int i=0; i<maxNames;   i++)    if (dirty[rec++]) // recent names
            saveRecord( rec, recentNames[i]);
        for (int i=0; i<maxNames;   i++)    if (dirty[rec++]) // recent scores
            saveRecord( rec, "" + recentScores[i]);
        // Every flag is cleared, even where saveRecord only printed an exception.
        for (int i=0; i<totalRecords; i++) 
            dirty[i] = false;
    }
    
    /**
     * Dirty values are saved before the store is closed. Once store is null, any later save or
     * load only prints an exception.
     */
    public void close() {   saveDirty();
                            if (store == null) return;
                            try {   store.closeRecordStore();
                                    store = null;
                                    System.gc();  }
                            catch(Exception ignore) {}
                            }
    
    public static void deleteStore( String name )
    {
        try {  RecordStore.deleteRecordStore( name );   }
        catch(Exception ignore)   {}
    }
    
    
    int getScore(int i)                             {   return scores[i];       }
    boolean addScore(String name, int score)        {   return insertScore(name, score); }
    void flush() { saveDirty();       }
    String getName(int index)   {   return names[index]; }
}
