package android.service.media;

import android.media.browse.MediaBrowser;

import java.util.List;

/**
 * The car's side of a browse call: MediaBrowserService hands its children to a Result whose
 * constructor only the framework's package can call, so the start and the tests take it from here.
 */
public class BrowseResult extends MediaBrowserService.Result<List<MediaBrowser.MediaItem>>
{
	public List<MediaBrowser.MediaItem> items;
	public boolean sent;

	public BrowseResult(MediaBrowserService service)
	{
		// Result is an inner class of the service, so it is built on the given service; "car" is
		// only its debug tag.
		service.super("car");
	}

	@Override
	void onResultSent(List<MediaBrowser.MediaItem> result, int flags)
	{
		items = result;
		sent = true;
	}
}
