package selrolor.kultur.frontpage_promotion;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/*
 * Gallery view for the promoted items.
 * Works the same as parent Gallery component.
 */

public class GalleryNoSnapView extends Gallery {

	/**
	 * All three constructors only forward to Gallery, so the view can be inflated from XML or
	 * built in code.
	 */
	public GalleryNoSnapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public GalleryNoSnapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public GalleryNoSnapView(Context context) {
		super(context);
	}

}
