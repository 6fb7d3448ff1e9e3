/*
 * Stores string values by key in a content provider table at CONTENT_URI, using the KEY and OBJECT
 * columns. getValue reads the OBJECT column of a row whose key matches, or returns the fallback
 * when none matches. putValue works as an upsert: it updates the rows with that key and inserts a
 * new row only when the update changed none.
 */
package selrolor.kultur.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class KeyStore implements BaseColumns
{
    public static final String KEY = "keystore_key";
    public static final String OBJECT = "keystore_object";
    public static final Uri CONTENT_URI = Uri.parse( "content://selrolor.kultur.providers.CultureContentProvider/keystore" );
    
    public static String getContentType()
    {
        return "vnd.android.cursor.dir/vnd.selrolor.culture.keystore" ;
    }
    
    
    public static String getValue( String key, String fallBack, Context context )
    {
        String returnString = fallBack;
        Cursor c = context.getContentResolver().query( CONTENT_URI, null, KEY + " = ?", new String[]{ key }, null );
        
        // Only the first matching row is read, so if a key had duplicate rows, the one the
        // provider returns first wins.
        if ( c.moveToFirst()  )
        {
            returnString = c.getString( c.getColumnIndex( OBJECT ) );
        }
        
        c.close();
        
        return returnString;
    }
    
    
    public static boolean putValue( String key, String value, Context context )
    {
        ContentValues values = new ContentValues();
        
        values.put( OBJECT, value );
        values.put( KEY, key );
        
        // One ContentValues holding both columns serves the update and the insert. Trying the
        // update first overwrites an existing key instead of adding a second row for it.
        int rowsAffected = context.getContentResolver().update( CONTENT_URI, values, KEY + " = ?", new String[]{ key } );
        
        if (rowsAffected == 0)
        {
            context.getContentResolver().insert( CONTENT_URI, values );
        }
        
        // True is returned on every path.
        return true;
    }
    
}
