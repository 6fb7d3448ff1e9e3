package selrolor.kultur.roskilde;

public final class BuildConfig
{
    public final static boolean DEBUG = false;
}
