/*
 * Schedules queries across registered resolvers. resolve() queues queries, shuntNext() moves them
 * from the pending list into the active count map, and shunt() hands each one to the
 * highest-weight matching resolver not yet tried. The report methods, called with a query id,
 * score and store what comes back, then either finish the query or count it down by one resolver;
 * a per-query timer does the same countdown when a resolver stays silent. At zero the query
 * finishes, is forgotten unless temporary, and the next pending query starts. Idle, resolving and
 * new-resolver events go to the listeners held by FreeDownloads.singleton.
 */
package com.melrarex.music.fd;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Tunnel {
    private final String TAG = "fd--->Tunnel";
    /**
     * Set by every constructor call, so instance() returns the most recently built Tunnel.
     */
    private static Tunnel s_instance;
    private Context m_context = null;

    public Tunnel() {
        s_instance = this;

        // Both bounds are 2 and 6, so this always works out to max(2, min(2, 6)) = 2 active
        // queries at a time.
        m_maxConcurrentQueries = Math.max(DEFAULT_CONCURRENT_QUERIES,
                Math.min(DEFAULT_CONCURRENT_QUERIES,
                        MAX_CONCURRENT_QUERIES));

        // Copy-on-write: shunt walks it on pool threads while resolvers are added or removed.
        m_resolvers = new CopyOnWriteArrayList<>();
        m_queries_temporary = new ArrayList<>();
        m_queries_pending = new ArrayList<>();
        m_scriptResolvers = new ArrayList<>();
        m_resolverFactories = new ArrayList<>();
        m_qidsTimeout = new HashMap<>();
        m_qidsState = new HashMap<>();
        m_qtimers = new HashMap<>();
        m_qids = new HashMap<>();
        m_rids = new HashMap<>();
        // Runs the cleanup task for temporary queries; resolve() cancels and reschedules it.
        m_temporaryQueryTimer = Executors.newScheduledThreadPool(MAX_CONCURRENT_QUERIES);
        // no-op task so the cleanup handler is never null
        Runnable timeout = new Runnable() {
            @Override
            public void run() {

            }
        };
        m_temporaryQueryTimerHandler = m_temporaryQueryTimer.schedule(
                timeout, 1, TimeUnit.MICROSECONDS);
    }

    /**
     * Tops queries only use "charts" resolvers and other queries only use "music" resolvers.
     * Resolvers the query has already used are skipped. Returns null once every matching resolver
     * has been tried, which makes shunt finish the query.
     */
    private Resolver nextResolver(Query query) {
        Resolver newResolver = null;
        ArrayList<Resolver> usableResolvers = new ArrayList<>();
        for (Resolver r : m_resolvers) {
            if (query.isTopsQuery()) {
                if (r.type().equals("charts")) {
                    usableResolvers.add(r);
                }
            } else {
                if (r.type().equals("music")) {
                    usableResolvers.add(r);
                }
            }
        }

        for (Resolver r : usableResolvers) {
            if (query.resolvedBy().contains(r)) {
                continue;
            }

            // Strict > means that when weights tie, the resolver earlier in m_resolvers wins.
            if (newResolver == null) {
                newResolver = r;
            } else if (r.weight() > newResolver.weight()) {
                newResolver = r;
            }
        }

        return newResolver;
    }

    /**
     * Results scoring below this are dropped, except for full-text queries.
     */
    private final float MINSCORE = 0.3f;

    private final int DEFAULT_CONCURRENT_QUERIES = 2;
    private final int MAX_CONCURRENT_QUERIES = 6;
    private int m_maxConcurrentQueries;
    private final int IDEAL_THREAD_COUNT = 2;
    /**
     * 5 * 60 * 1000 = 300000 ms, so temporary queries are dropped five minutes after the last one
     * is queued.
     */
    private final int CLEANUP_TIMEOUT = 5 * 60 * 1000;
    /**
     * start() adds to this without resetting it, so the total grows with each call.
     */
    private int m_totalResolverDelay = 0;
    private ScheduledExecutorService m_temporaryQueryTimer = null;
    private ScheduledFuture m_temporaryQueryTimerHandler = null;
    /**
     * While false, the report methods and shunt/shuntNext return at once, so resolve() only queues
     * work.
     */
    private boolean m_running = false;

    private CopyOnWriteArrayList<Resolver> m_resolvers;
    private ArrayList<Query> m_queries_temporary;
    private ArrayList<Query> m_queries_pending;
    private ArrayList<ExternalResolver> m_scriptResolvers;
    private ArrayList<ResolverFactoryFunc> m_resolverFactories;

    /**
     * Holds an entry while a dispatched resolver's answer is still outstanding; timeoutShunt only
     * acts when the entry is present.
     */
    private HashMap<String, Boolean> m_qidsTimeout;
    /**
     * Query id to the number of matching resolvers still left to try; a key is present only while
     * the query is active.
     */
    private HashMap<String, Integer> m_qidsState;
    /**
     * One timeout executor per query id, shut down when a report arrives or the query moves on.
     */
    private HashMap<String, ScheduledExecutorService> m_qtimers;
    /**
     * Lookup for queries known by id; finished queries are removed unless they were queued as
     * temporary.
     */
    private HashMap<String, Query> m_qids;
    /**
     * Every kept result, indexed by its id so result() can find it after the query ends.
     */
    private HashMap<String, Result> m_rids;

    public void setContext(Context context){
        this.m_context = context;
    }

    public int pendingQueryCount() {
        return m_queries_pending.size();
    }

    public int activeQueryCount() {
        // Counts queries currently being dispatched, not pending ones.
        return m_qidsState.size();
    }

    /**
     * Scores each result against the query, then decides whether the query is done or moves on to
     * its next resolver.
     */
    public void reportResults(String qid, ArrayList<Result> results) {
        if (!m_running) {
            return;
        }

        // An unknown id means the query was finished or cleaned up, so only its leftover timeout
        // timer is stopped.
        if (!m_qids.containsKey(qid)) {
            if (m_qtimers.containsKey(qid)) {
                m_qtimers.get(qid).shutdownNow();
            }
            m_qtimers.remove(qid);
            return;
        }

        Query q = m_qids.get(qid);
        ArrayList<Result> cleanResults = new ArrayList<>();
        for (Result r : results) {
            float score = q.howSimilar(r);
            r.setScore(score);

            // Full-text queries keep every result; others keep only results with a score of at
            // least 0.3.
            if (!q.isFullTextQuery() && score < MINSCORE) {
                continue;
            }
            cleanResults.add(r);
        }

        // No usable results counts this resolver as done, and the next one is tried.
        if (cleanResults.isEmpty()) {
            decQIDState(q);
            return;
        }

        q.addResults(cleanResults);
        for (Result r : cleanResults) {
            m_rids.put(r.id(), r);
        }


        // A playable, non-full-text query is finished outright. Otherwise it keeps going through
        // the remaining resolvers to collect more.
        if (!q.playable() || q.isFullTextQuery()) {
            decQIDState(q);
        } else {
            setQIDState(q, 0);
        }
    }

    /**
     * Only tops queries accept albums. An empty list still counts the resolver as done.
     */
    public void reportAlbums(String qid, ArrayList<Album> albums) {
        if (!m_running) {
            return;
        }

        if (!m_qids.containsKey(qid)) {
            return;
        }

        Query q = m_qids.get(qid);
        if (!q.isTopsQuery()) {
            return;
        }

        ArrayList<Album> cleanAlbums = new ArrayList<>();
        for (Album album : albums) {
            cleanAlbums.add(album);
        }
        if (!cleanAlbums.isEmpty()) {
            q.addAlbums(cleanAlbums);
        }

        decQIDState(q);
    }

    public void reportTracks(String qid, ArrayList<Track> tracks) {
        if (!m_running) {
            return;
        }

        if (!m_qids.containsKey(qid)) {
            return;
        }

        Query q = m_qids.get(qid);
        if (!q.isTopsQuery()) {
            return;
        }

        ArrayList<Track> cleanTracks = new ArrayList<>();
        for (Track track : tracks) {
            cleanTracks.add(track);
        }
        // Unlike albums, the tracks are added even when the list is empty.
        q.addTracks(cleanTracks);

        decQIDState(q);
    }

    /**
     * Only full-text queries accept artists. This does not change the query's counter, so only a
     * results report or a timeout moves the query on.
     */
    public void reportArtists(String qid, ArrayList<Artist> artists) {
        if (!m_running) {
            return;
        }

        if (!m_qids.containsKey(qid)) {
            return;
        }

        Query q = m_qids.get(qid);
        if (!q.isFullTextQuery()) {
            return;
        }

        ArrayList<Artist> cleanArtists = new ArrayList<>();
        for (Artist artist : artists) {
            cleanArtists.add(artist);
        }
        if (!cleanArtists.isEmpty()) {
            q.addArtists(cleanArtists);
        }


    }

    public void addExternalResolverFactory(ResolverFactoryFunc resolverFactory) {
        m_resolverFactories.add(resolverFactory);
    }

    /**
     * A load failure or a name matching an existing script resolver (ignoring case) is reported to
     * every resolverAddErrorCallback and returns null. Otherwise the resolver is stored and
     * started only when start is true.
     */
    public ExternalResolver addScriptResolver(String path, boolean start) {
        ExternalResolver res = null;
        try {
            res = new JavaScriptResolver(m_context, path);
        } catch (Exception err) {
            // res stays null and the failure is reported below
        }

        if (res == null) {
            for (FreeDownloadsCallbacks callbacks : FreeDownloads.singleton.getCallbacks()) {
                ResolverAddErrorCallback callback = callbacks.resolverAddErrorCallback;
                if (callback != null) {
                    callback.resolverAdded(null, path, ExternalResolver.ErrorState.FailedToLoad);
                }
            }
            return null;
        }

        // The newly built duplicate is neither stored nor started.
        for (ExternalResolver ext : m_scriptResolvers) {
            if (ext.name().equalsIgnoreCase(res.name())) {
                for (FreeDownloadsCallbacks callbacks : FreeDownloads.singleton.getCallbacks()) {
                    ResolverAddErrorCallback callback = callbacks.resolverAddErrorCallback;
                    if (callback != null) {
                        callback.resolverAdded(res.name(), res.filePath(), ExternalResolver.ErrorState.AlreadyExists);
                    }
                }
                return null;
            }
        }

        m_scriptResolvers.add(res);

        if (start) {
            res.start();
        }

        return res;
    }

    /**
     * Stops every script resolver with this path but keeps them in the list.
     */
    public void stopScriptResolver(String path) {
        for (ExternalResolver res : m_scriptResolvers) {
            if (res.filePath() != null && res.filePath().equals(path)) {
                res.stop();
            }
        }
    }

    /**
     * When several resolvers share the path, the last match is removed. With no match,
     * remove(null) leaves the list unchanged.
     */
    public void removeScriptResolver(String scriptPath) {
        ExternalResolver r = null;
        for (ExternalResolver res : m_scriptResolvers) {
            if (res.filePath() != null && res.filePath().equals(scriptPath)) {
                r = res;
            }
        }
        m_scriptResolvers.remove(r);
        if (r != null) {
            r.stop();
        }
    }

    /**
     * Returns the internal list itself, so changes by the caller affect the tunnel.
     */
    public ArrayList<ExternalResolver> scriptResolvers() {
        return m_scriptResolvers;
    }

    public ExternalResolver resolverForPath(String scriptPath) {
        for (ExternalResolver resolver : m_scriptResolvers) {
            if (resolver.filePath() != null && resolver.filePath().equals(scriptPath)) {
                return resolver;
            }
        }
        return null;
    }

    /**
     * Locked so the add and the resolverAdded hook happen together, relative to other locked
     * sections.
     */
    public void addResolver(Resolver r) {
        synchronized (this) {
            m_resolvers.add(r);
            this.resolverAdded(r);
        }
    }

    public void removeResolver(Resolver r) {
        m_resolvers.remove(r);
    }

    public Query query(String qid) {
        return m_qids.get(qid);
    }

    public Result result(String rid) {
        return m_rids.get(rid);
    }

    public void resolve(Query q, boolean prioritized, boolean temporaryQuery) {
        if (q != null) {
            ArrayList<Query> qlist = new ArrayList<>();
            qlist.add(q);
            resolve(qlist, prioritized, temporaryQuery);
        }
    }

    /**
     * Queries that are finished, already pending or already active are skipped. A single shuntNext
     * at the end starts the chain that fills the free slots.
     */
    public void resolve(ArrayList<Query> qlist, boolean prioritized, boolean temporaryQuery) {

        int i = 0;
        synchronized (this) {
            for (final Query q : qlist) {
                if (q.resolvingFinished() || m_queries_pending.contains(q) || m_qidsState.containsKey(q.id())) {
                    continue;
                }

                if (!m_qids.containsKey(q.id())) {
                    m_qids.put(q.id(), q);
                }

                // Prioritized queries go to the front in list order, so [a, b] queued before
                // pending [x] gives [a, b, x].
                if (prioritized) {
                    m_queries_pending.add(i++, q);
                } else {
                    m_queries_pending.add(q);
                }

                // Each temporary query restarts the cleanup timer, so cleanup happens five minutes
                // after the last one is queued.
                if (temporaryQuery) {
                    m_queries_temporary.add(q);
                    if (!m_temporaryQueryTimerHandler.isDone()) {
                        m_temporaryQueryTimerHandler.cancel(true);
                    }
                    Runnable timeout = new Runnable() {
                        @Override
                        public void run() {
                            onTemporaryQueryTimer();
                        }
                    };
                    m_temporaryQueryTimerHandler = m_temporaryQueryTimer.schedule(
                            timeout, CLEANUP_TIMEOUT, TimeUnit.MILLISECONDS);
                }
            }

            shuntNext();
        }
    }

    /**
     * An unknown id gives a null query, which the overload ignores.
     */
    public void resolve(String qid, boolean prioritized, boolean temporaryQuery) {
        Query q = query(qid);
        this.resolve(q, prioritized, temporaryQuery);
    }

    /**
     * Returns the sum of all resolver timeouts. Calling shuntNext here starts queries that were
     * queued while stopped.
     */
    public int start() {
        m_running = true;

        for (Resolver r : m_resolvers) {
            m_totalResolverDelay += r.timeout();
        }

        this.shuntNext();

        return m_totalResolverDelay;
    }

    /**
     * Only clears the flag; timers already scheduled still fire, but their work returns early.
     */
    public void stop() {
        m_running = false;
    }

    public static Tunnel instance() {
        return s_instance;
    }

    public void databaseReady() {

    }

    public void idle() {
        for (FreeDownloadsCallbacks callbacks : FreeDownloads.singleton.getCallbacks()) {
            TunnelIdleCallback callback = callbacks.tunnelIdleCallback;
            if (callback != null) {
                callback.idle();
            }
        }
    }

    public void resolving(Query query) {
        for (FreeDownloadsCallbacks callbacks : FreeDownloads.singleton.getCallbacks()) {
            TunnelResolvingCallback callback = callbacks.tunnelResolvingCallback;
            if (callback != null) {
                callback.resolving(query.id());
            }
        }
    }

    public void resolverAdded(Resolver resolver) {

    }

    public void resolverRemoved(Resolver resolver) {

    }

    public boolean isRunning() {
        return m_running;
    }

    /**
     * A positive state stores the count and dispatches to the next resolver on a pool thread. Zero
     * or less finishes the query and frees a slot. Either way, any outstanding timeout for the
     * query is cleared first.
     */
    private void setQIDState(Query query, int state) {
        synchronized (this) {
            if (m_qidsTimeout.containsKey(query.id())) {
                m_qidsTimeout.remove(query.id());
            }
            if (m_qtimers.containsKey(query.id())) {
                m_qtimers.get(query.id()).shutdownNow();
            }

            if (state > 0) {
                m_qidsState.put(query.id(), state);
                ScheduledExecutorService resolverTimeout = Executors.newScheduledThreadPool(MAX_CONCURRENT_QUERIES);
                Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        shunt(query);
                    }
                };
                resolverTimeout.schedule(timeout, 1, TimeUnit.MICROSECONDS);
                // Its thread ends once the task has run.
                resolverTimeout.shutdown();
            } else {
                // The query leaves the active map before shuntNext runs, so its slot counts as
                // free.
                m_qidsState.remove(query.id());
                query.onResolvingFinished();

                // Temporary queries stay reachable through query() until onTemporaryQueryTimer
                // clears them.
                if (!m_queries_temporary.contains(query)) {
                    m_qids.remove(query.id());
                }

                ScheduledExecutorService resolverTimeout = Executors.newScheduledThreadPool(MAX_CONCURRENT_QUERIES);
                Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        shuntNext();
                    }
                };
                resolverTimeout.schedule(timeout, 0, TimeUnit.MICROSECONDS);
                resolverTimeout.shutdown();
            }
        }
    }

    private int incQIDState(Query query) {
        synchronized (this) {
            int state = 1;
            if (m_qidsState.containsKey(query.id())) {
                state = m_qidsState.get(query.id()) + 1;
            }
            m_qidsState.put(query.id(), state);
            return state;
        }
    }

    /**
     * A query that is not active is left as it is and 0 is returned, so late reports for a
     * finished query do nothing. Example: rc = 3 counts down 3 → 2 → 1 → 0, with a shunt to the
     * next resolver at each step before the last.
     */
    private int decQIDState(Query query) {
        synchronized (this) {
            if (!m_qidsState.containsKey(query.id())) {
                return 0;
            }

            int state = m_qidsState.get(query.id()) - 1;
            setQIDState(query, state);
            return state;
        }
    }

    /**
     * Runs r.timeout() seconds after dispatch. The flag is still present only if no report has
     * since passed through setQIDState, and in that case the silent resolver is counted as done.
     */
    private void timeoutShunt(Query q) {
        if (!m_running) {
            return;
        }

        // Under the lock, so a report clearing the flag at the same moment is not counted twice.
        synchronized (this) {
            if (!m_qidsTimeout.containsKey(q.id())) {
                return;
            }

            decQIDState(q);
        }
    }

    /**
     * Picks and starts the next resolver for q, arms its timeout, and then tries to start another
     * pending query. With no resolver left, q is finished.
     */
    private void shunt(Query q) {
        if (!m_running) {
            return;
        }

        Resolver r = null;
        if (!q.resolvingFinished()) {
            synchronized (q) {
                r = nextResolver(q);
            }
            for (FreeDownloadsCallbacks fdcb : FreeDownloads.singleton.getCallbacks()) {
                UsingNewResolverCallback cb = fdcb.usingNewResolverCallback;
                if (cb != null && r != null) {
                    cb.newResolver(r.name(), r.timeout());
                }
            }
        }

        // A resolver with timeout 0 gets no timer, so only a report can move the query on.
        if (r != null) {
            q.setCurrentResolver(r);
            synchronized (r) {
                r.resolve(q);
            }
            this.resolving(q);
            // The maps are shared with reports and setQIDState, which change them under this lock.
            synchronized (this) {
                m_qidsTimeout.put(q.id(), true);
                if (r.timeout() > 0) {
                    if (m_qtimers.containsKey(q.id())) {
                        m_qtimers.get(q.id()).shutdownNow();
                    }
                    ScheduledExecutorService resolverTimeout = Executors.newScheduledThreadPool(MAX_CONCURRENT_QUERIES);
                    Runnable timeout = new Runnable() {
                        @Override
                        public void run() {
                            timeoutShunt(q);
                        }
                    };
                    resolverTimeout.schedule(timeout, r.timeout(), TimeUnit.SECONDS);
                    resolverTimeout.shutdown();
                    // Kept so a report, a later shunt or setQIDState can cancel this timer.
                    m_qtimers.put(q.id(), resolverTimeout);
                }
            }

            shuntNext();
        } else {
            setQIDState(q, 0);
        }
    }

    /**
     * Starts at most one pending query per call. Each start schedules a shunt that calls back
     * here, so the slots fill one by one.
     */
    private void shuntNext() {
        if (!m_running) {
            return;
        }

        Query q;
        int rc = 0;
        synchronized (this) {
            // Idle is signalled only when nothing is pending and nothing is active.
            if (m_queries_pending.isEmpty()) {
                if (m_qidsState.isEmpty()) {
                    idle();
                }
                return;
            }

            if (m_qidsState.size() >= m_maxConcurrentQueries) {
                return;
            }

            q = m_queries_pending.get(0);
            // Counts the resolvers matching the query's kind; for example, 3 "music" and 1
            // "charts" give rc = 3 for a normal query. rc = 0 finishes the query at once through
            // setQIDState.
            for (Resolver r : m_resolvers) {

                if (r.type().equals("music") && !q.isTopsQuery()) {
                    ++rc;
                } else if (r.type().equals("charts") && q.isTopsQuery()) {
                    ++rc;
                }
            }

            m_queries_pending.remove(0);
            q.setCurrentResolver(null);
        }
        // Called outside the lock, which is fine because setQIDState takes the same lock itself.
        setQIDState(q, rc);
    }

    /**
     * Forgets every temporary query. After this, query() returns null for them and their reports
     * are ignored.
     */
    private void onTemporaryQueryTimer() {
        synchronized (this) {
            m_temporaryQueryTimerHandler.cancel(true);
            for (int i = m_queries_temporary.size() - 1; i >= 0; --i) {
                Query q = m_queries_temporary.get(i);
                m_queries_temporary.remove(i);
                m_qids.remove(q.id());
            }
        }
    }

    /**
     * Finishes the query at once when the id is known, freeing its slot and stopping its timer.
     * Nothing happens for a null, empty or unknown id.
     */
    public void abortQuery(String qid)
    {
        Query q = query(qid);
        if(qid!=null&&!qid.isEmpty()&&q!=null)
        {
            this.setQIDState(q, 0);
        }
    }
}
