/*
 * Loads a script resolver by running the script once in a new Rhino scope, then copying the
 * resolver object's name, type, weight, timeout and version into fields. Each later query
 * re-enters Rhino and calls the script function for its kind of query in that same scope, so the
 * script's globals persist across queries. Every Context.enter is paired with Context.exit in a
 * finally block, because a Rhino context is bound to the calling thread.
 */
package com.melrarex.music.fd;

import android.util.Log;

import com.melrarex.utils.LavaUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;

/**
 * A resolver written in JavaScript, run by Rhino. The script gets the global "helper" (a
 * JavaScriptResolverHelper) and defines the global "resolver": an object with name, weight,
 * timeout (seconds), version, type ("music" or "charts") and the functions search(qid, text),
 * resolve(qid, artist, album, track) and, for charts, tops(qid). They answer through
 * helper.addTrackResults / helper.addTracks with the qid they were given.
 */
public class JavaScriptResolver extends ExternalResolver {

	private static final String TAG = "fd--->JavaScriptResolver";

	private final Scriptable m_scope;
	private final Scriptable m_resolver;
	private final String m_name, m_type;
	private final int m_weight, m_timeout, m_version;

	public JavaScriptResolver(android.content.Context context, String path) throws IOException {
		super(path);
		Context cx = enter();
		try {
			m_scope = cx.initStandardObjects();
			// The helper class must be defined in the scope before newObject can build one by its
			// JavaScript name. The helper is constructed with the script's path.
			ScriptableObject.defineClass(m_scope, JavaScriptResolverHelper.class);
			Scriptable helper = cx.newObject(m_scope, "JavaScriptResolverHelper", new Object[] { path });
			ScriptableObject.putProperty(m_scope, "helper", helper);
			Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
			try {
				cx.evaluateReader(m_scope, reader, path, 1, null);
			} finally {
				reader.close();
			}
			Object resolver = ScriptableObject.getProperty(m_scope, "resolver");
			if (!(resolver instanceof Scriptable))
				throw new IOException(path + " defines no resolver");
			m_resolver = (Scriptable) resolver;
			m_name = Context.toString(ScriptableObject.getProperty(m_resolver, "name"));
			m_type = Context.toString(ScriptableObject.getProperty(m_resolver, "type"));
			m_weight = number("weight");
			m_timeout = number("timeout");
			m_version = number("version");
		} catch (RhinoException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
			throw new IOException(path + ": " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	private static Context enter() {
		Context cx = Context.enter();
		// Level -1 runs scripts in Rhino's interpreter instead of compiling them to JVM classes,
		// which Android cannot load.
		cx.setOptimizationLevel(-1);
		return cx;
	}

	private int number(String property) {
		Object v = ScriptableObject.getProperty(m_resolver, property);
		// A missing property counts as 0, and any other value is truncated after conversion to a
		// number, so a weight of 2.7 becomes 2.
		return v == Scriptable.NOT_FOUND ? 0 : (int) Context.toNumber(v);
	}

	@Override
	public String name() { return m_name; }

	@Override
	public int weight() { return m_weight; }

	@Override
	public int timeout() { return m_timeout; }

	@Override
	public int version() { return m_version; }

	@Override
	public String type() { return m_type; }

	@Override
	public void resolve(Query query) {
		Context cx = enter();
		try {
			// Tops is tested first, so a tops query never reaches search or resolve.
			if (query.isTopsQuery())
				call(cx, "tops", query.id());
			else if (query.isFullTextQuery())
				call(cx, "search", query.id(), query.fullTextQuery());
			else
				call(cx, "resolve", query.id(), query.artist(), query.album(), query.track());
		} catch (RhinoException e) {
			// A script error is only logged, so the query simply gets no results from this
			// resolver.
			if (LavaUtils.WARN) Log.w(TAG, m_name + ": " + e.getMessage());
		} finally {
			Context.exit();
		}
	}

	private void call(Context cx, String function, Object... args) {
		Object f = ScriptableObject.getProperty(m_resolver, function);
		// A function the script does not define is skipped silently, for example tops in a script
		// that has none.
		if (f instanceof Function)
			((Function) f).call(cx, m_scope, m_resolver, args);
	}
}
