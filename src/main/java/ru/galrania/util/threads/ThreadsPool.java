/*
 * Runs Runnable jobs on a bounded set of reusable worker threads and queues the excess. execute,
 * under the pool monitor, tries three things in order: hand the job to an idle worker, start a new
 * worker while fewer than maxThreads exist, or append it to a linked FIFO capped by
 * maxPendingJobs, where it either throws or waits when the queue is full. When a worker finishes a
 * job it calls jobCompleted, which gives it the next queued job or parks it on the idleThreads
 * stack. Idle workers wake at least every maxWaitTime and retire after maxIdleTime while more than
 * minThreads remain. The arrays, counters and queue are shared state guarded by the pool monitor,
 * and shutdown flags the pool and signals every worker.
 */
package ru.galrania.util.threads;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Simple Threads Pool implementation
 */
public class ThreadsPool
{
    /**
     * The debug level of this category also decides whether jobs and workers capture creation
     * stack traces for dumpStats.
     */
    public static Category logger = Category.getInstance("util.threads");

    protected int    maxThreads = 10; // max threads
    protected int    minThreads = 5; // min threads
    protected long   maxIdleTime = 600000; // ms, for idle threads killing
    /**
     * Upper bound of one idle wait in PThread.run; at zero or below a worker never waits and loops
     * again at once.
     */
    protected long   maxWaitTime = 30000; // ms, thread wait notificatjon timeout
    /**
     * When true, a full queue makes execute wait in 1 s steps instead of throwing, and
     * jobCompleted calls notifyAll to wake such waiters.
     */
    protected boolean blockOnMaxPendingJobs = false;
    protected int    maxPendingJobs = 8192; // max pending jobs number (if no free threads are availible)
    /**
     * Only the first threadsCount entries of threads and the first idleThreadsCount of idleThreads
     * are live; later slots may hold stale references.
     */
    protected int    pendingJobsCount = 0;  // current pending jobs number
    protected int    threadsCount = 0;      // current threads number
    protected int    idleThreadsCount = 0;  // current idle threads number
    protected PThread threads[];    // threads
    /**
     * Used as a stack: jobCompleted pushes finished workers and execute pops the most recent one.
     */
    protected PThread idleThreads[];    // idle threads
    /**
     * Head is popped and tail appended; both are null exactly when the queue is empty.
     */
    protected PendingJob pjobHead = null; // pending jobs queue
    protected PendingJob pjobTail = null;

    /**
     * Once set it is never cleared, so every later execute call throws.
     */
    protected boolean shutdown = false;

    ThreadGroup group;
    /**
     * Numbers worker names as "group:n" and is incremented under the monitor in execute.
     */
    protected int     PThreadInstances = 0; // for threads naming

    public ThreadsPool (Properties config) {
        this(config, "pool");
    }
    /**
     * Each numeric key keeps the field default when it is missing or unparsable, because
     * valueOf(null) throws and the catch only logs. For example, prefix "pool" reads
     * "pool.max.threads". Block mode accepts true, yes, 1 or sure, ignoring case.
     */
    public ThreadsPool (Properties config, String propertyPrefix)
    {
        try {
            maxThreads = Integer.valueOf(config.getProperty(propertyPrefix + ".max.threads"));
        } catch (Exception ex) {
            logger.debug(propertyPrefix + ".max.threads config parameter not specified or invalid. Using default: " + maxThreads);
        }
        try {
            minThreads = Integer.valueOf(config.getProperty(propertyPrefix + ".min.threads"));
        } catch (Exception ex) {
            logger.debug(propertyPrefix + ".min.threads config parameter not specified or invalid. Using default: " + minThreads);
        }
        try {
            maxIdleTime = Long.valueOf(config.getProperty(propertyPrefix + ".max.idle"));
        } catch (Exception ex) {
            logger.debug(propertyPrefix + ".max.idle config parameter not specified or invalid. Using default: " + maxIdleTime);
        }
        try {
            maxWaitTime = Long.valueOf(config.getProperty(propertyPrefix + ".max.wait"));
        } catch (Exception ex) {
            logger.debug(propertyPrefix + ".max.wait config parameter not specified or invalid. Using default: " + maxWaitTime);
        }
        String groupName = config.getProperty(propertyPrefix + ".group.name");
        if (groupName == null || groupName.isEmpty())
            groupName = "thrpool";
        try {
            maxPendingJobs = Integer.valueOf(config.getProperty(propertyPrefix + ".max.jobs"));
        } catch (Exception ex) {
            logger.debug(propertyPrefix + ".max.jobs config parameter not specified or invalid. Using default: " + maxPendingJobs);
        }
        String blockMode = config.getProperty(propertyPrefix + ".block.mode");
        if (blockMode != null && (blockMode.equalsIgnoreCase("true") || blockMode.equalsIgnoreCase("yes") || blockMode.equalsIgnoreCase("1") || blockMode.equalsIgnoreCase("sure"))) {
            blockOnMaxPendingJobs = true;
            logger.info(propertyPrefix + ".block.mode config parameter specified. Using blocking mode.");
        } else
            logger.info(propertyPrefix + ".block.mode config parameter not specified. Using non-blocking mode.");

        // maxWaitTime, maxPendingJobs and the block mode are already stored in fields; init sets
        // the rest and creates the arrays.
        init(maxThreads, minThreads, maxIdleTime, groupName);
    }

    public ThreadsPool(int maxThreads, int minThreads)
    {
        // maxIdleTime here is the field default of 600000 ms.
        init(maxThreads, minThreads, maxIdleTime, "ThreadsPool");
    }

    public ThreadsPool(int maxThreads, int minThreads, long maxIdleTime)
    {
        init(maxThreads, minThreads, maxIdleTime, "ThreadsPool");
    }

    public ThreadsPool(int maxThreads, int minThreads, long maxIdleTime, String groupName)
    {
        init(maxThreads, minThreads, maxIdleTime, groupName);
    }

    /**
     * Both arrays are sized to maxThreads. A minThreads of zero or less becomes 1, so idle expiry
     * always leaves at least one worker. The group made here is the parent of every worker.
     */
    protected void init(int maxThreads, int minThreads, long maxIdleTime, String groupName)
    {
        threads=new PThread[maxThreads];
        idleThreads=new PThread[maxThreads];

        this.maxThreads = maxThreads;
        this.minThreads = minThreads;
        if (this.minThreads <= 0) this.minThreads = 1;
        this.maxIdleTime = maxIdleTime;

        group = new ThreadGroup(groupName);
        group.setDaemon(true);
    }

    /**
     * Both arrays grow, keeping their entries, only when mt exceeds their length. Shrinking just
     * lowers the limit: from 10 to 4 with 7 workers alive, execute creates none until threadsCount
     * falls below 4.
     */
    public synchronized void setMaxThreads(int mt)
    {
        if (mt > threads.length) {
            PThread na[] = new PThread[mt];
            System.arraycopy(threads, 0, na, 0, threads.length);
            threads = na;

            na = new PThread[mt];
            System.arraycopy(idleThreads, 0, na, 0, idleThreads.length);
            idleThreads = na;
        }
        maxThreads = mt;
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }

    /**
     * Values of zero or less clamp to 1, as in init.
     */
    public void setMinThreads(int mt)
    {
        if (mt > 0)
            minThreads = mt;
        else
            minThreads = 1;
    }

    public int getMinThreads()
    {
        return minThreads;
    }

    /**
     * Checked only when a job is enqueued; lowering it does not drop jobs already queued.
     */
    public void setMaxPendingJobs(int mj)
    {
        maxPendingJobs = mj;
    }

    public int getMaxPendingJobs()
    {
        return maxPendingJobs;
    }

    public int getThreadsCount()
    {
        return threadsCount;
    }

    public int getIdleThreadsCount()
    {
        return idleThreadsCount;
    }

    public void setMaxIdleTime(long mit)
    {
        maxIdleTime = mit;
    }

    public long getMaxIdleTime()
    {
        return maxIdleTime;
    }

    public boolean isBlockOnMaxPendingJobs() {
        return blockOnMaxPendingJobs;
    }

    public void setBlockOnMaxPendingJobs(boolean blockOnMaxPendingJobs) {
        this.blockOnMaxPendingJobs = blockOnMaxPendingJobs;
    }

    /**
     * Runs under the pool monitor. It deletes pt from threads by shifting the tail left (for
     * [A,B,C], removing B copies C to index 1 and the count becomes 2), then does the same in
     * idleThreads. A match at or past idleThreadsCount is a stale slot, so the idle count is left
     * alone.
     */
    protected synchronized void removeThread(PThread pt)
    {
        int i=0;
        while( threads[i] != pt ) i++;
        if ( i < threadsCount-1 )
        {
            System.arraycopy(threads, i+1, threads, i, threadsCount-i-1);
        }
        threadsCount--;

        i=0;
        while( idleThreads[i] != pt ) i++;
        if ( i >= idleThreadsCount ) return;
        if ( i < idleThreadsCount-1 )
        {
            System.arraycopy(idleThreads, i+1, idleThreads, i, idleThreadsCount-i-1);
        }
        idleThreadsCount--;

    }

    /**
     * Copies the workers under the monitor but signals them outside it, since a stopping worker
     * must take the pool monitor to remove itself. jobCompleted still hands out queued jobs, so
     * busy workers drain the queue before they exit.
     */
    public void shutdown() {
        PThread[] allThreads = null;
        synchronized (this) {
            shutdown = true;
            allThreads = new PThread[threadsCount];
            System.arraycopy(threads, 0, allThreads, 0, threadsCount);
        }

        for(int i=0; i < allThreads.length; i++) {
            allThreads[i].shutdown();
        }

    }

    protected synchronized boolean removeIdleThread(PThread pt) {
        // Runs under the pool monitor so two idle threads expiring together cannot both pass the
        // check and drop the pool below minThreads.
        // A thread that execute has already handed a job is not idle any more.
        if (threadsCount > minThreads && pt.job == null) {
            removeThread(pt);
            return true;
        }
        // False makes the caller reset its idle timer and keep waiting.
        return false;
    }


    // PendingJob is a job, waiting for a free thread
    class PendingJob
    {
        public PendingJob next = null;
        public Boolean    evSemaphore;
        public PThread    thread = null;
        public Runnable   job = null;
        /**
         * stm and trace are only filled when debug logging is on at creation.
         */
        public long       stm;
        public int        warntime = 0;
        public Exception  trace;

        public PendingJob(Runnable j)
        {
            evSemaphore = new Boolean(true);
            if (logger.isDebugEnabled()) {
                stm = System.currentTimeMillis();
                trace = new Exception();
            }
            job = j;
        }
    }

    /**
     * Called under the pool monitor from jobCompleted; the tail is cleared with the last node so
     * the next pushJob starts a fresh list.
     */
    protected PendingJob popJob()
    {
        if (pjobHead != null) {
            PendingJob r = pjobHead;
            pjobHead = r.next;
            if (pjobHead == null) pjobTail = null;
            pendingJobsCount--;
            return r;
        }
        return null;
    }

    /**
     * Called under the pool monitor from execute; a new PendingJob starts with next null, so the
     * tail stays terminated.
     */
    protected void pushJob(PendingJob pj)
    {
        if (pjobTail != null) {
            pjobTail.next = pj;
            pjobTail = pj;
        } else
            pjobHead = pjobTail = pj;
        pendingJobsCount++;
    }

    // called by threads upon job completion.
    protected synchronized Runnable jobCompleted(PThread t) {
        // A queued job goes straight to the finishing worker, which therefore never shows as idle;
        // otherwise the worker is pushed onto idleThreads and gets null back. notifyAll wakes
        // execute callers waiting for queue room.
        if (pjobHead != null) {
            PendingJob r = popJob();
            if (blockOnMaxPendingJobs)
                notifyAll();
            return r.job;
        } else {
            idleThreads[idleThreadsCount++] = t;
            if (blockOnMaxPendingJobs)
                notifyAll();
            return null;
        }
    }

    // execute given job in separate thread
    public void execute(Runnable job)
    {
        // Each loop pass checks shutdown, then tries an idle worker, a new worker and the queue,
        // in that order.
        PThread t = null;
        PendingJob pj = null;
        synchronized (this) {
            for (;;) {
                // Checked under the monitor shutdown() takes, and again after each wait, so no
                // thread is made after its snapshot.
                if (shutdown) throw new IllegalStateException("New job requested to execute on shuted down thread pool");
                // search idle thread
                if (idleThreadsCount > 0) {
                    // Taking the most recently idled worker leaves the longer-idle ones at the
                    // bottom to reach maxIdleTime and retire.
                    t = idleThreads[--idleThreadsCount];
                    // Sets the worker's job under its own monitor and wakes it; a non-null job
                    // also makes removeIdleThread refuse to remove it.
                    t.execute(job);
                    return;
                } else {
                    // We have all threads busy.

                    // Try to create new thread
                    if (maxThreads > threadsCount) {
                        // The constructor starts the thread with the job already set, so it runs
                        // at once without passing through idle.
                        t = new PThread(group,
                                        group.getName()+":"+PThreadInstances++,
                                        this,
                                        job);
                        threads[threadsCount++] = t;
                        return;
                    } else {
                        // Can't create new thread. Enqueue job. Thread will execute it later

                        // check boundary
                        if (pendingJobsCount < maxPendingJobs) {
                            // Leaves the loop with the monitor still held, so the job is enqueued
                            // below.
                            break;
                        } else {
                            if (!blockOnMaxPendingJobs) {
                                logger.error("Max pending jobs counter (" + maxPendingJobs + ") reached");
                                dumpStats();
                                // In non-blocking mode the caller gets the exception and the job
                                // is not queued.
                                throw new RuntimeException("Max pending jobs counter (" + maxPendingJobs + ") reached. Couldn't process your request.");
                            } else {
                                try {
                                    // Releases the monitor for up to 1 s or until jobCompleted
                                    // notifies; the loop then rechecks shutdown and all three
                                    // options.
                                    wait(1000);
                                    continue;
                                } catch (InterruptedException e) {
                                    logger.warn("Wait for maxPendingJob interrupted", e);
                                    // keep the interrupt visible to the caller
                                    Thread.currentThread().interrupt();
                                }
                                // interrupted: enqueue job anyway
                                break;
                            }
                        }
                    }
                }
            }
            // A queued job runs later on whichever worker calls jobCompleted first.
            pj = new PendingJob(job);
            // enqueue job
            pushJob(pj);
        }
    }

    // dump threads pool stats into given stream
    public synchronized void dumpStats(PrintWriter pw)
    {
        // Only workers with a nonzero startTime, those running a job, are listed. For one started
        // 2500 ms ago it prints "2500ms (2 seconds)", by integer division.
        pw.println( "\r\n------------Thread Pool stats-------------\r\n");
        pw.println( "Max/min/cur threads: " + maxThreads + "/" + minThreads + "/" + threadsCount + "\r\n");
        pw.println( "Current idle threads: " + idleThreadsCount + "\r\n");
        pw.println( "Max idle time: " + maxIdleTime + "(ms) \r\n");
        pw.println( "--------Used threads info follows---------\r\n");
        long tm = System.currentTimeMillis();
        for(int i=0; i < threadsCount; i++) {
            if (threads[i].startTime != 0) {
                pw.println("!------Thread #" + i + " used " + (tm - threads[i].startTime) +"ms (" + ((tm - threads[i].startTime)/1000) + " seconds)\r\n");
                if (threads[i].trace != null)
                    threads[i].trace.printStackTrace(pw);
            }
        }
        pw.println( "--------End of Thread Pool stats----------\r\n");
    }

    // dump threads pool stats into logger (debug level)
    public void dumpStats()
    {
        // The stats are built under the pool monitor and logged at debug level.
        StringWriter sw = new StringWriter(4096);
        PrintWriter  pw = new PrintWriter(sw);
        dumpStats(pw);
        pw.close();
        logger.debug(sw.toString());
    }

    // thread of ThreadsPool
    static class PThread extends Thread
    {
        protected ThreadsPool pool;
        /**
         * Handoff slot written by execute and jobCompleted and taken by run, always under this
         * worker's monitor.
         */
        protected Runnable    job;
        protected Exception   trace;
        /**
         * Nonzero only while a job runs; dumpStats reads it.
         */
        protected long        startTime;
        /**
         * Start of the current idle period; 0 means busy or the timer was reset.
         */
        protected long        idleTime;
        protected boolean     shutdown;

        public PThread(ThreadGroup grp, String name, ThreadsPool pool, Runnable job)
        {
            // The Runnable target is null because run is overridden below.
            super(grp, null, name);
            startTime = 0;
            idleTime = 0;
            shutdown = false;
            this.pool = pool;
            this.job = job;
            if (logger.isDebugEnabled()) {
                trace = new Exception();
            }
            // Starting here lets the worker pick up the constructor's job on its first loop.
            start();
        }

        public void execute(Runnable job)
        {
            synchronized (this) {
                this.job = job;
                if (logger.isDebugEnabled()) {
                    trace = new Exception();
                }
                notifyAll();
            }
        }

        public long getStartTime()
        {
            return startTime;
        }

        /**
         * The flag is set first and notifyAll is sent under the monitor, so a worker either sees
         * the flag before waiting or is woken.
         */
        public void shutdown() {
            shutdown = true;
            synchronized (this) {
                notifyAll();
            }
        }

        public void run()
        {
            Runnable jb = null;
            for(;;)
            {
                synchronized(this) {
                    // Taking and clearing under the monitor keeps a job from being run twice or
                    // lost during an execute handoff.
                    jb = job;
                    job = null;
                }
                if (jb != null) {
                    // Execute requested job
                    idleTime = 0;
                    startTime = System.currentTimeMillis();
                    try {
                        // Catching Throwable keeps a failing job from ending the worker.
                        jb.run();
                    } catch (Throwable ex) {
                        logger.error("Unexpected exception occured while executing job", ex);
                    }
                    startTime = 0;

                    // job completed. get another pending job
                    synchronized(this){
                        // Asks the pool only if no job was handed in meanwhile; a null result
                        // means this worker is now registered as idle.
                        if (job == null)
                            job = pool.jobCompleted(this);
                    }
                } else {
                    // Job is null
                    if (idleTime == 0)
                        idleTime = System.currentTimeMillis();

                    if (shutdown) {
                        // Just remove thread, unless execute handed it a job meanwhile (it does so
                        // under the pool monitor)
                        synchronized (pool) {
                            // execute hands out jobs under the pool monitor, so checking job here
                            // means a job handed in at the last moment is run, not dropped.
                            if (job == null) {
                                pool.removeThread(this);
                                // kill thread
                                return;
                            }
                        }
                    }

                    // Check to kill idle thread
                    if (idleTime > 0
                       &&
                        System.currentTimeMillis() - idleTime > pool.maxIdleTime
                       ) {
                        // check MinThreads threshold
                        if (pool.removeIdleThread(this)) {
                            // kill thread
                            logger.debug("Idle thread removed (" + pool.getThreadsCount() + "/" + pool.getIdleThreadsCount() + ") " + this);
                            return;
                        } else {
                            logger.debug("MinThreads limit reached (" + pool.getThreadsCount() + "/" + pool.getIdleThreadsCount() + ") ");
                            // Restarts the idle timer so the pool is not asked again at every
                            // wake.
                            idleTime = 0;
                        }
                    }
                    // The bounded wait makes idle expiry checks happen at least every maxWaitTime.
                    // job and shutdown are checked under the monitor, so a notify sent before the
                    // wait is not missed. Interrupts and other exceptions are logged and the loop
                    // continues.
                    if (pool.maxWaitTime > 0) {
                        synchronized(this) {
                            // wait for a new job or shutdown notification
                            try {
                                if (job == null && !shutdown)
                                    wait(pool.maxWaitTime);
                            } catch (Exception ex) {
                                logger.warn("Exception on thread wait: " + ex, ex);
                            }
                        }
                    }
                }
            }
        }
    }
}
