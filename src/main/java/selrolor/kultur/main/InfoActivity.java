package selrolor.kultur.main;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's raw text resources (the info and spot help pages, written as HTML).
 */
public class InfoActivity {

    /**
     * The whole raw resource as UTF-8 text, or "" when it can't be read.
     */
    public static String readRawTextFile(Context ctx, int rawResId) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = ctx.getResources().openRawResource(rawResId)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
