/*
 * Passes a URL to the platform through MIDlet.platformRequest and returns its result, or false
 * when the call throws.
 */
import javax.microedition.midlet.MIDlet;

public final class UrlLauncher
{
  public static final boolean openUrl(final String url, final MIDlet source)
  {
    boolean invoked = false;

    try
    {
      invoked = source.platformRequest(url);
    }
    catch (Exception ex)
    {
    }

    return invoked;
  }
}
