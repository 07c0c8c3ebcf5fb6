/*
 * Serves one mixer whose mixers and clips are dynamic proxies that answer every call with a fixed
 * or empty value, while clip actions are logged to a shared list that tests query through count.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** A sound device for machines without one: its clips play nothing and log what the game asks of them. */
public class TestMixer extends MixerProvider {

	/**
	 * Shared by every proxy and test thread; each entry is a clip method name, or "loop N"
	 * carrying the loop count.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// The requested info is ignored; each call builds a new proxy mixer.
		return (Mixer) device(Mixer.class);
	}

	static Object device(Class<?> type) {
		return Proxy.newProxyInstance(TestMixer.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (type == Clip.class && (name.equals("open") || name.equals("loop") || name.equals("start")
					|| name.equals("stop") || name.equals("close"))) {
				// A loop call with 3 records "loop 3".
				calls.add(name.equals("loop") ? "loop " + args[0] : name);
			}
			Class<?> result = method.getReturnType();
			if (name.equals("getMixerInfo")) {
				return INFO;
			} else if (name.equals("getLine")) {
				// Each getLine yields a fresh clip proxy, and all of them log into the same list.
				return device(Clip.class);
			} else if (name.equals("isLineSupported")) {
				return true;
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (name.equals("equals")) {
				// Identity equality, matching the identity hash above.
				return proxy == args[0];
			} else if (result == boolean.class) {
				return false;
			} else if (result.isPrimitive() && result != void.class) {
				// The Object casts stop the conditional from promoting all branches to long, so an
				// int method gets an Integer 0 rather than a Long.
				return result == long.class ? (Object) 0L : result == float.class ? (Object) 0f : (Object) 0;
			} else if (result.isArray()) {
				return Array.newInstance(result.getComponentType(), 0);
			}
			return null;
		});
	}

	static int count(String call) {
		// Counts over a copy rather than iterating the shared list while other threads may append.
		return Collections.frequency(new ArrayList<String>(calls), call);
	}
}
