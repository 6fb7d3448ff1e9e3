/*
 * Callbacks a JSONTask uses: it builds the request for a call id, then parses the reply in the
 * background and on the UI thread.
 */
package selrolor.kultur.datamanagers;

import android.content.Context;

import org.json.JSONObject;

public interface JSONCallBackListener {
	abstract JSONObject getRequestObject(int id);

	abstract void parseResult(JSONObject result, int id, Object data);

	abstract Object parseResultInBackground(JSONObject result, int id);

	abstract Context getContext();
}
