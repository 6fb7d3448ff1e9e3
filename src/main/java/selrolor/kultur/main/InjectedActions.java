/*
 * Holds two fixed string constants that other code can share.
 */
package selrolor.kultur.main;

public class InjectedActions {
	public static final String FREE_ONLY = "freeOnly";
	public static final String FAVRSKOV_LINK = "specialFavrskovLink";
}
