package android.media.session;

import android.media.MediaMetadata;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The car's side of a media session: it sends transport controls the way the system hands a
 * controller's command to the session, and keeps the last playback state and metadata the
 * session published (the host's session binder keeps none).
 */
public class CarSession implements InvocationHandler
{
	public PlaybackState state;
	public MediaMetadata metadata;
	public boolean released;
	private final MediaSession session;
	private final Object binder;
	private final MediaSessionManager.RemoteUserInfo car = new MediaSessionManager.RemoteUserInfo("car", 0, 1000);

	public CarSession(MediaSession session) throws Exception
	{
		this.session = session;
		// The session's binder field is replaced by an ISession proxy, so every call the session
		// makes to its binder passes through invoke first.
		Field field = MediaSession.class.getDeclaredField("mBinder");
		field.setAccessible(true);
		binder = field.get(session);
		field.set(session, Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[]{ISession.class}, this));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		if (method.getName().equals("setPlaybackState"))
		{
			state = (PlaybackState) args[0];
		}
		else if (method.getName().equals("setMetadata"))
		{
			metadata = (MediaMetadata) args[0];
		}
		else if (method.getName().equals("destroySession"))
		{
			// Set when the session tears down its binder.
			released = true;
		}
		// Every call, including the ones recorded above, is still passed on to the real binder.
		return method.invoke(binder, args);
	}

	public void playFromMediaId(String mediaId)
	{
		// The command is dispatched as coming from the car's identity, package "car" with pid 0
		// and uid 1000.
		session.dispatchPlayFromMediaId(car, mediaId, null);
	}

	public void skipToNext()
	{
		session.dispatchNext(car);
	}
}
