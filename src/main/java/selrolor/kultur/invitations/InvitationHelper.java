/*
 * Builds SQL IN-lists of subscribed category ids from the EventCategories content provider.
 * getSubscriptions takes every row with subscribed = 1. getNewSubscriptions also keeps only rows
 * whose time_subscribed is later than the TS_INVITATIONS_LAST_SEEN value stored in KeyStore.
 */
package selrolor.kultur.invitations;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;

import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.KeyStore;

public class InvitationHelper {
    public static String getSubscriptions(Context context) {
        String[] projection = {
                "cat_id",
                "parent",
                "subscribed",
                "time_subscribed"
        };

        Cursor subscribedCats = context.getContentResolver().query(
                new EventCategories().getContentUri(),
                projection,
                "subscribed = ?",
                new String[]{"1"},
                null);

        String subscriptions = "";

        // Construct subscribedCategories in the form (1,2,3)
        if (subscribedCats.moveToFirst()) {
            // Only column 0, cat_id, is read. The array is sized from the row count, so each row
            // fills exactly one slot.
            int[] cats = new int[subscribedCats.getCount()];
            int index = 0;
            do {
                cats[index++] = subscribedCats.getInt(0);
            } while (subscribedCats.moveToNext());
            subscribedCats.close();
            // Arrays.toString puts a space after each comma, so ids 1, 2 and 3 give "(1, 2, 3)",
            // which SQL accepts in an IN clause. With no rows the result is "()".
            subscriptions = Arrays.toString(cats).replace("[", "(").replace("]", ")");
        } else {
            subscribedCats.close();
            subscriptions = "()";
        }
        return subscriptions;
    }

    public static String getNewSubscriptions(Context context) {

        String TSInvitesLastSeen = KeyStore.getValue("TS_INVITATIONS_LAST_SEEN", "", context);

        String[] projection = {
                "cat_id",
                "parent",
                "subscribed",
                "time_subscribed"
        };

        String addToWhere = "";

        // The stored value is appended as raw SQL text and compared with time_subscribed. When it
        // is empty (the default when nothing is stored), no time filter is added and every
        // subscribed category counts as new.
        if (!"".equals(TSInvitesLastSeen))
            addToWhere = " AND time_subscribed > " + TSInvitesLastSeen;

        Cursor subscribedCats = context.getContentResolver().query(
                new EventCategories().getContentUri(),
                projection,
                "subscribed = ?" + addToWhere,
                new String[]{"1"},
                null);

        String subscriptions = "";

        // Construct subscribedCategories in the form (1,2,3)
        if (subscribedCats.moveToFirst()) {
            int[] cats = new int[subscribedCats.getCount()];
            int index = 0;
            do {
                cats[index++] = subscribedCats.getInt(0);
            } while (subscribedCats.moveToNext());
            subscribedCats.close();
            subscriptions = Arrays.toString(cats).replace("[", "(").replace("]", ")");
        } else {
            subscribedCats.close();
            subscriptions = "()";
        }
        return subscriptions;

    }

}
