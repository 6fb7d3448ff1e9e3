/*
 * Binds every shared table URI to this provider's authority at class load.
 */
package selrolor.kultur.branch;

import selrolor.kultur.datamanagers.CultureContentProvider;

public class RoskildeContentProvider extends CultureContentProvider {

    static {
        setTableAuthorities("selrolor.kultur.branch.RoskildeContentProvider");
    }
}
