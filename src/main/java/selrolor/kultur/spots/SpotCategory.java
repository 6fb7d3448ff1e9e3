/*
 * Holds a category's id, its string and image resource ids, and an onlyMe flag; the negative POS_
 * values serve as sentinel positions.
 */
package selrolor.kultur.spots;

public class SpotCategory {
	public long id;
	public int stringRes;
	public int imgRes;
	public boolean onlyMe = false;
	public static int POS_ALL=-1;
	public static int POS_NONE=-2;
	public static int POS_MINE=-3;

	public SpotCategory(boolean onlyMe, long id, int stringRes, int imgRes) {
		this.onlyMe = onlyMe;
		this.id = id;
		this.stringRes = stringRes;
		this.imgRes = imgRes;
	}

}
