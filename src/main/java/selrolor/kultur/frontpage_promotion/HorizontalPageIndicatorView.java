package selrolor.kultur.frontpage_promotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/*
 * Custom view designed to resemble a paging indicator, for a promoted items banner.
 * Has a circle for every page, with the active one drawn in a different color.
 */
public class HorizontalPageIndicatorView extends View {
	
	
	Context mContext;

    final Paint mPaint = new Paint();
    int pages = 2;
    int activePage = 0;
    int inactiveColor = Color.parseColor("#77FFFFFF");
    int activeColor = Color.parseColor("#FFFFFF");
    int componentHeight;
    
    // how much space will be left between component centers
  	// Bigger means more. 1.5 by default.
    public float paddingFactor = 1.5f;
    
    public HorizontalPageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public HorizontalPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalPageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mPaint.setAntiAlias(true);
    }
    
    public void setPages(int pagesNumber)
    {
    	pages = pagesNumber;
    	// Width depends on the page count, so a new layout pass is needed; invalidate alone would
    	// not resize the view.
    	requestLayout();
    	//Redraw the view, for the new number of components
    	invalidate();
    }
    
    public void setActivePage(int index)
    {
    	// Width does not depend on the active page, so a redraw is enough. An index outside
    	// 0..pages-1 leaves every dot inactive.
    	activePage = index;
    	//redraw the view, for the new active page
    	invalidate();
    }

    /*
     * The view will be (component size) * (number of components) + (padding)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot cell is as wide as the given height. For example, height 30 with 2 pages and
        // paddingFactor 1.5 gives 2*30 + (int)(2*20.0) = 100 wide.
        int smallestSide = MeasureSpec.getSize(heightMeasureSpec);
        int desiredWidth = pages * smallestSide + (int)(pages * ((double)smallestSide/paddingFactor));
        setMeasuredDimension(desiredWidth, smallestSide);
    }

    @Override
    public void onDraw(Canvas canvas) {
    	componentHeight = getHeight();
    	//First one is one radius away from the edge of the view
    	float currentCenterX = getHeight()/2.0f;
    	for(int counter = 0; counter < pages; counter++)
    	{
    		if(counter == activePage)
    		{
    			//Draw the active one
    			mPaint.setColor(activeColor);
    	    	// The radius is a third of the height, so each dot spans two thirds of it, leaving
    	    	// a margin above and below.
    	    	canvas.drawCircle(currentCenterX, getHeight()/2.0f, getHeight()/3.0f , mPaint);
    		}
    		else
    		{
    			//Draw an inactive one
    			mPaint.setColor(inactiveColor);
    	    	canvas.drawCircle(currentCenterX, getHeight()/2.0f, getHeight()/3.0f , mPaint);
    		}
    		// For example, height 30 with 2 pages steps 15 + 40 - 7.5 = 47.5, so the centers are
    		// at 15 and 62.5, inside the 100 measured width.
    		currentCenterX += getHeight()/2.0f  //first radius away from edge of view 
    				+ getHeight() / paddingFactor * 2 //major distance between centers
    				- getHeight() / 2.0f / pages; //adjust for redundancy
    	}
    	
    }
}
