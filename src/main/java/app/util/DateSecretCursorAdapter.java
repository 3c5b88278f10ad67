package app.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

/**
 * This class extends the SecretCursorAdapter to give us an Alphabetical indexer
 * for section labeled ListViews.
 */

public class DateSecretCursorAdapter extends SecretCursorAdapter implements SectionIndexer 
{

    private AlphabetIndexer alphaIndexer;


    public DateSecretCursorAdapter (Context context, int layout, Cursor c, String[] from, int[] to, String listStyle)
    {
    	super(context, layout, c, from, to);
    	// Each character of the label string is one section, and the leading space forms its own
    	// first section. The indexer only gives correct positions if the cursor is sorted by the
    	// "title" column.
    	alphaIndexer = new AlphabetIndexer(
    		c,
    		c.getColumnIndex ("title"),     // Column title titleIndex
    		" ABCDEFGHIJKLMNOPQRSTUVWXYZ");        // Complete list of section labels
    }

    public void changeCursor (Cursor c)
    {
        // The indexer is switched before super.changeCursor, which closes the old cursor, so the
        // indexer never holds a closed one.
        alphaIndexer.setCursor (c);
		super.changeCursor (c);
    }

    public Object[] getSections ()
    {
        return alphaIndexer.getSections ();   // So that the index "peekers" popup shows up as expected
    }

    public int getPositionForSection (int sectionIndex)
    {
        int result = 0;
        // A missing or closed cursor yields 0, the first row, instead of querying a closed cursor.
        if (this.getCursor () == null || this.getCursor ().isClosed ())
        {
            Log.e ("secretsafelite.UI", "DateSecretCursorAdapter.getPositionForSection called and cursor no more open!!! " + this.getCursor ());
        }
        else
        {
            result = alphaIndexer.getPositionForSection (sectionIndex);    // Real work for retrieving indexed position
        }
        return result;
    }

    public int getSectionForPosition (int position)
    {
    	int result = 0;
        // As above, a missing or closed cursor yields section 0.
        if (this.getCursor () == null || this.getCursor ().isClosed ())
        {
            Log.e ("secretsafelite.UI", "DateSecretCursorAdapter.getSectionForPosition called and cursor no more open!!! " + this.getCursor ());
        }
        else
        {
        	result = alphaIndexer.getSectionForPosition (position);
        }
        return result;
    }
}
