package selrolor.kultur.datatables;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Each table supplies its content URI, authority, table name, MIME type and CREATE statement.
 */
public abstract class DataTable implements BaseColumns {
    public abstract Uri getContentUri();
    public abstract void setAuthority(String authority);
    public abstract String getTableName();
    public abstract String getContentType();
    public abstract String getTableCreate();
}
