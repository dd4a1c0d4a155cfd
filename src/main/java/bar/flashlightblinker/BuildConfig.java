package bar.flashlightblinker;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
