/*
 * Callback contract for a JSON request cycle: supply the request object for a request type, parse
 * the reply, and provide a Context.
 */
package selrolor.kultur.providers;

import android.content.Context;

import org.json.JSONObject;

public interface JSONCallBackListener {

	public JSONObject getRequestObject(int requestType);

	public void parseResult(JSONObject jObject, int requestType, Object temp);

	public Object parseResultInBackground(JSONObject jObject, int requestType);

	public Context getContext();
}
