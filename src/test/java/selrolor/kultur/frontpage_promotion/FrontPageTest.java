package selrolor.kultur.frontpage_promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Test;

import selrolor.kultur.AppTest;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.roskilde.R;

public class FrontPageTest extends AppTest {

    @Test
    public void launcherOpensFrontPageAndFirstRunFillsDatabase() throws Exception {
        Activity front = firstRun().get();
        assertTrue(front instanceof FrontPageFullScrollable);
        assertNotNull(front.findViewById(R.id.fp_items_scroller));
        Cursor events = app.getContentResolver().query(new Events().getContentUri(), null, null, null, null);
        assertEquals(16, events.getCount());
        events.close();
        assertEquals("yup", KeyStore.getValue("EXCLUDE_ACTIVE", "", app));
    }
}
