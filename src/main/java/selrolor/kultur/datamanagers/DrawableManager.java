package selrolor.kultur.datamanagers;

/**
 * Held by the front pages; nothing is asked of it.
 */
public class DrawableManager {
}
