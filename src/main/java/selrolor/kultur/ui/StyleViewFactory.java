/*
 * Supplies TextView, Button and EditText instances during layout inflation and gives each the
 * app's regular or bold typeface from assets. Tag names it does not match return null, leaving
 * creation to the inflater. Both fonts load lazily on first styling and are cached in static
 * fields; failure flags stop repeated attempts. styleView is public, so views built elsewhere can
 * be styled the same way.
 */
package selrolor.kultur.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import selrolor.kultur.main.CultureApplication;

@SuppressLint({ "ParserError", "ParserError" })
public class StyleViewFactory implements LayoutInflater.Factory {

	// Created on the first getInstance call and reused afterwards.
	static StyleViewFactory instance = null;
	static Typeface font;
	static Typeface boldFont;
	static boolean noFont = false;
	static boolean noBoldFont = false;
	
	public static StyleViewFactory getInstance() {
		if (instance == null) {
			instance = new StyleViewFactory();
		}
		return instance;
	}

	@SuppressLint("ParserError")
	@Override
	public View onCreateView(String viewName, final Context context, AttributeSet attrs) {
		View view = null;
		
		// Only exact unqualified tag names match; a fully qualified class name returns null.
		if (TextUtils.equals(viewName, "TextView")) {
			view = new TextView(context, attrs);
			styleView(view, attrs);
		} else if (TextUtils.equals(viewName, "Button")) {
			view = new Button(context, attrs);
			styleView(view, attrs);
		} else if (TextUtils.equals(viewName, "EditText")) {
			view = new EditText(context, attrs);
			styleView(view, attrs);
		}
		return view;
	}

	public static void styleView(View view, AttributeSet attrs) {
		if (view == null){
			Log.e("styleviewfactory","view null");
			return;
		}
		
		// Load the fonts if not loaded yet
		checkFont(view.getContext());
		
		// Button and EditText extend TextView, so this branch already styles them and the later
		// branches set the same typeface again.
		if (view instanceof TextView) {
			if(shouldBeBold(attrs))
				((TextView) view).setTypeface(boldFont);
			else
				((TextView) view).setTypeface(font);
		}
		if (view instanceof EditText) {
			if(shouldBeBold(attrs))
				((EditText) view).setTypeface(boldFont);
			else
				((EditText) view).setTypeface(font);
		}
		if (view instanceof Button) {
			if(shouldBeBold(attrs))
				((Button) view).setTypeface(boldFont);
			else
				((Button) view).setTypeface(font);
		}
	}
	// Bold only when a textStyle attribute holds exactly 1, the bold flag; "bold|italic" gives 3
	// and returns false, as does a missing attribute.
	private static boolean shouldBeBold(AttributeSet attrs ) {
		boolean bold = true;
		for (int i=0;i<attrs.getAttributeCount();i++){
			if (TextUtils.equals(attrs.getAttributeName(i),"textStyle")){
				int fontStyle = attrs.getAttributeIntValue(i, -1);
				if (fontStyle==1)
					return bold;
			}
		}
		return false;
	}

	// createFromAsset throws when an asset cannot be loaded; the exception is caught, the typeface
	// stays null, and the flag prevents retrying on every view.
	private static void checkFont(Context context){
		if (font==null && !noFont){
			try{
			font = Typeface.createFromAsset(context.getAssets(), CultureApplication.FONT);
			}catch (Exception e){
			}
			if (font==null)
				noFont = true;
		}
		if (boldFont==null && !noBoldFont){
			try{
				boldFont = Typeface.createFromAsset(context.getAssets(), CultureApplication.BOLD_FONT);
			}catch (Exception e){
			}
			if (boldFont==null)
				noBoldFont = true;
		}
	}
}
