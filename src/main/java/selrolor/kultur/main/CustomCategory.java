/*
 * Describes one category tile by its title, image and color resource ids, plus a FIRST or LAST
 * position that defaults to LAST. A tile takes one of two forms, depending on the constructor. The
 * single-action form holds a View click listener. The sectioned form holds an array of
 * CustomCategorySection entries and an item click listener. Each form leaves the other form's
 * listener null. Each section carries its own title and image ids and an optional custom click
 * listener, with flags that say how that listener relates to the item listener.
 */
package selrolor.kultur.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

public class CustomCategory{
    private View.OnClickListener clickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private final int titleId;
    private final int drawableId;
    private final int colorId;
    private CustomCategorySection[] sections;
    public ImageView root;
    public Position position;

    public CustomCategory(int titleId, int drawableId, int colorId, View.OnClickListener listener, Position p) {
        // Chains to the four-argument constructor, which sets LAST, then overrides the position
        // with p.
        this(titleId, drawableId, colorId, listener);
        position = p;
    }

    /**
     * A null listener becomes a no-op, so getClickListener returns non-null in this form, while
     * sections and itemClickListener stay null.
     */
    public CustomCategory(int titleId, int drawableId, int colorId, View.OnClickListener listener) {
        if(listener == null){
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            };
        }
        position = Position.LAST;
        this.titleId = titleId;
        this.clickListener = listener;
        this.drawableId = drawableId;
        this.colorId = colorId;
    }

    /**
     * A null listener is replaced with a no-op here too. clickListener stays null, and sections is
     * kept as the same array passed in, which may be null.
     */
    public CustomCategory(int titleId, int drawableId, int colorId, CustomCategorySection[] sections, AdapterView.OnItemClickListener listener) {
        if(listener == null){
            listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            };
        }
        this.sections = sections;
        this.titleId = titleId;
        this.itemClickListener = listener;
        this.drawableId = drawableId;
        this.colorId = colorId;
        position = Position.LAST;
    }

    public CustomCategory(int titleId, int drawableId, int colorId, CustomCategorySection[] sections, AdapterView.OnItemClickListener listener, Position p) {
        this(titleId, drawableId, colorId, sections, listener);
        position = p;
    }

    public AdapterView.OnItemClickListener getItemClickListener(){
        return itemClickListener;
    }

    public View.OnClickListener getClickListener(){
        return clickListener;
    }

    public int getTitleId(){
        return titleId;
    }

    public int getDrawableId(){
        return drawableId;
    }

    public int getColorId(){
        return colorId;
    }

    public CustomCategorySection[] getSections(){
        return sections;
    }

    public static enum Position{ FIRST, LAST;};

    public static class CustomCategorySection{
        private final int titleId;
        private final int drawableId;
        private View.OnClickListener customSectionListener;
        private boolean useItemClickListener;
        private boolean callCustomListenerAfterDefault;

        public int getTitleId() {
            return titleId;
        }

        public int getDrawableId() {
            return drawableId;
        }

        /**
         * A new section has no custom listener, useItemClickListener true, and
         * callCustomListenerAfterDefault false.
         */
        public CustomCategorySection(int titleId, int drawableId) {
            this.titleId = titleId;
            this.drawableId = drawableId;
            customSectionListener = null;
            useItemClickListener = true;
        }

        /**
         * All three settings are replaced together, and passing null clears the custom listener.
         */
        public void setCustomClickListener(View.OnClickListener listener, boolean useItemListener, boolean callCustomAfterDefault){
            customSectionListener = listener;
            useItemClickListener = useItemListener;
            callCustomListenerAfterDefault = callCustomAfterDefault;
        }

        public View.OnClickListener getCustomSectionListener() {
            return customSectionListener;
        }

        public boolean isUseItemClickListener() {
            return useItemClickListener;
        }

        public boolean isCallCustomListenerAfterDefault() {
            return callCustomListenerAfterDefault;
        }
    }
}
