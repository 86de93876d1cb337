/*
 * Tests ThreadsPool by submitting jobs through execute and watching the results with latches,
 * semaphores, atomic counters and polling. Helpers build prefixed configuration Properties, make
 * jobs that hold a thread busy until released, report which thread ran a job, and attach a log4j
 * appender to ThreadsPool.logger so that log text can be checked. An @After hook removes those
 * appenders after each test. The tests cover property parsing and defaults, growth to the maximum
 * thread count, FIFO queueing, pending-job limits in throwing and blocking modes, exception
 * logging, idle expiry, shutdown races, stats dumps and changing limits at runtime.
 */
package ru.galrania.util.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

public class ThreadsPoolTest
{
    // Polls until the condition holds, for at most 30 s.
    static boolean eventually(Callable<Boolean> condition) throws Exception
    {
        // The condition is always called at least once, so a condition that already holds returns
        // true at once. Failure is reported only after the 30000 ms deadline has passed, and the 5
        // ms sleep keeps the loop from spinning.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    // A job that signals started, then waits for release.
    static Runnable blocker(final CountDownLatch started, final CountDownLatch release)
    {
        // started is counted down before waiting so the test knows a pool thread is now occupied.
        // An interrupt is swallowed, which just ends the job.
        return () -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException ex) {
            }
        };
    }

    static String threadNameOfNextJob(ThreadsPool pool) throws Exception
    {
        // The one-element array lets the lambda hand back the name. The latch's countDown/await
        // pair makes the write visible when name[0] is read after await.
        final String[] name = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        pool.execute(() -> { name[0] = Thread.currentThread().getName(); done.countDown(); });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return name[0];
    }

    static Properties config(String... keysAndValues)
    {
        Properties config = new Properties();
        // Arguments are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return config;
    }

    static StringWriter captureLog()
    {
        StringWriter log = new StringWriter();
        // With the layout "%p %m%n", entries look like "ERROR message", which is the form the
        // contains checks below match.
        ThreadsPool.logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), log));
        return log;
    }

    // The category has no appenders of its own (log4j.properties sets the root), so this drops only
    // those captureLog added, and later tests do not keep logging into them.
    @After
    public void dropCapturedLogs()
    {
        ThreadsPool.logger.removeAllAppenders();
    }

    @Test
    public void readsPropertiesUnderPrefixAndKeepsDefaultsForBadValues() throws Exception
    {
        // The second argument sets the key prefix, so only "x."-keys are read. The asserts expect
        // "SuRe" for block.mode to read as true.
        ThreadsPool pool = new ThreadsPool(config("x.max.threads", "3", "x.min.threads", "2", "x.max.idle", "700",
                "x.max.wait", "40", "x.group.name", "grp", "x.max.jobs", "9", "x.block.mode", "SuRe"), "x");
        assertEquals(Arrays.asList(3, 2, 700L, 40L, 9, true), Arrays.asList(pool.getMaxThreads(), pool.getMinThreads(),
                pool.getMaxIdleTime(), pool.maxWaitTime, pool.getMaxPendingJobs(), pool.isBlockOnMaxPendingJobs()));
        assertEquals("grp:0", threadNameOfNextJob(pool));
        pool.shutdown();

        // max.wait and max.jobs are missing
        pool = new ThreadsPool(config("pool.max.threads", "ten", "pool.min.threads", "", "pool.max.idle", "1.5",
                "pool.group.name", "", "pool.block.mode", "on"));
        // With no prefix argument the keys start with "pool.". Unparsable values ("ten", "1.5"),
        // empty values and missing keys must all give the defaults 10, 5, 600000, 30000, 8192 and
        // false. The value "on" also reads as false, and an empty group name gives "thrpool".
        assertEquals(Arrays.asList(10, 5, 600000L, 30000L, 8192, false), Arrays.asList(pool.getMaxThreads(), pool.getMinThreads(),
                pool.getMaxIdleTime(), pool.maxWaitTime, pool.getMaxPendingJobs(), pool.isBlockOnMaxPendingJobs()));
        assertEquals("thrpool:0", threadNameOfNextJob(pool));
        pool.shutdown();
    }

    @Test
    public void explicitLimitsRaiseMinToOneAndNameTheGroup() throws Exception
    {
        // A minimum of 0 is raised to 1. Without a name the threads are named "ThreadsPool:" plus
        // an index.
        ThreadsPool pool = new ThreadsPool(2, 0);
        assertEquals(1, pool.getMinThreads());
        assertEquals("ThreadsPool:0", threadNameOfNextJob(pool));
        pool.shutdown();
        pool = new ThreadsPool(2, 1, 1000, "named");
        assertEquals("named:0", threadNameOfNextJob(pool));
        pool.shutdown();
    }

    @Test
    public void runsEveryJobOnceGrowingToMaxThenQueueingInOrder() throws Exception
    {
        ThreadsPool pool = new ThreadsPool(2, 1);
        CountDownLatch started = new CountDownLatch(2), first = new CountDownLatch(1), second = new CountDownLatch(1);
        pool.execute(blocker(started, first));
        pool.execute(blocker(started, second));
        // Both threads are now held, and with max 2 reached the next three jobs can only queue, so
        // the count stays 2.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        for (int i = 0; i < 3; i++) {
            final int n = i;
            pool.execute(() -> order.add(n));
        }
        assertEquals(2, pool.getThreadsCount());
        // Only the first thread is freed while the second stays blocked, so one thread drains the
        // queue alone and must run the jobs as 0, 1, 2.
        first.countDown();
        assertTrue(eventually(() -> order.size() == 3));
        assertEquals(Arrays.asList(0, 1, 2), order);
        second.countDown();

        // Each job increments its own slot, so a slot left at 0 or raised to 2 shows a lost or
        // doubled job.
        final AtomicIntegerArray runs = new AtomicIntegerArray(5000);
        final AtomicInteger total = new AtomicInteger();
        for (int i = 0; i < runs.length(); i++) {
            final int n = i;
            pool.execute(() -> { runs.incrementAndGet(n); total.incrementAndGet(); });
        }
        assertTrue(eventually(() -> total.get() == runs.length()));
        for (int i = 0; i < runs.length(); i++)
            assertEquals(1, runs.get(i));
        assertEquals(2, pool.getThreadsCount());
        pool.shutdown();
    }

    @Test
    public void jobHandedToIdleThreadDoesNotWaitOutMaxWait() throws Exception
    {
        // With max.wait at 5 minutes, a job that waited out that limit before reaching the idle
        // thread would overrun the 20 s budget shared by all 20000 round trips.
        ThreadsPool pool = new ThreadsPool(config("pool.max.threads", "1", "pool.min.threads", "1", "pool.max.wait", "300000"));
        Semaphore done = new Semaphore(0);
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < 20000; i++) {
            pool.execute(done::release);
            // The remaining budget shrinks each round. Once the deadline has passed it becomes
            // zero or negative, and tryAcquire fails unless a permit is already there.
            assertTrue("job " + i, done.tryAcquire(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
        }
        pool.shutdown();
    }

    @Test
    public void overloadThrowsWhenNonBlockingAndWaitsForRoomWhenBlocking() throws Exception
    {
        final ThreadsPool pool = new ThreadsPool(1, 1);
        pool.setMaxPendingJobs(1);
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        // The first job occupies the only thread, the second fills the single pending slot, and
        // the third must be refused.
        pool.execute(blocker(started, release));
        pool.execute(() -> {});
        try {
            pool.execute(() -> {});
            fail("queue over its limit");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Max pending jobs counter (1) reached"));
        }

        pool.setBlockOnMaxPendingJobs(true);
        final CountDownLatch ran = new CountDownLatch(1);
        final Thread caller = new Thread(() -> pool.execute(ran::countDown));
        caller.start();
        // TIMED_WAITING shows that execute waits with a timeout instead of throwing, and the job
        // must not have run yet.
        assertTrue(eventually(() -> caller.getState() == Thread.State.TIMED_WAITING));
        assertEquals(1, ran.getCount());
        // Freeing the thread lets it take the queued job, which makes room for the waiting
        // caller's job.
        release.countDown();
        assertTrue(ran.await(30, TimeUnit.SECONDS));
        caller.join(30000);
        assertFalse(caller.isAlive());
        pool.shutdown();
    }

    @Test
    public void throwingJobIsLoggedAndItsThreadGoesOn() throws Exception
    {
        StringWriter log = captureLog();
        // The pool has a single thread, so the next job reporting "throwing:0" shows the same
        // thread survived the exception.
        ThreadsPool pool = new ThreadsPool(1, 1, 60000, "throwing");
        pool.execute(() -> { throw new IllegalStateException("boom"); });
        assertEquals("throwing:0", threadNameOfNextJob(pool));
        assertTrue(log.toString(), log.toString().contains("ERROR Unexpected exception occured while executing job"));
        assertTrue(log.toString().contains("boom"));
        pool.shutdown();
    }

    @Test
    public void jobsHandedToExpiringThreadsRunAndIdleThreadsExpireToMin() throws Exception
    {
        // With no wait the idle threads poll at once, so the expiry races execute most often.
        final ThreadsPool pool = new ThreadsPool(config("pool.max.threads", "4", "pool.min.threads", "1", "pool.max.idle", "3",
                "pool.max.wait", "0"));
        // The seed 5 gives repeatable bursts of 1 to 4 jobs with 0 to 7 ms pauses for 3 s. A 3 ms
        // idle limit lets threads expire between bursts.
        final AtomicInteger ran = new AtomicInteger();
        int accepted = 0;
        Random random = new Random(5);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            for (int burst = 1 + random.nextInt(4); burst > 0; burst--, accepted++)
                pool.execute(ran::incrementAndGet);
            Thread.sleep(random.nextInt(8));
        }
        final int total = accepted;
        // Every accepted job must run, including jobs handed to a thread just as it expired.
        assertTrue(ran.get() + " of " + total, eventually(() -> ran.get() == total));
        // Both the pool's own counter and the live threads in its group must fall back to the
        // minimum of 1.
        assertTrue(eventually(() -> pool.getThreadsCount() == 1 && pool.group.activeCount() == 1));
        pool.shutdown();
    }

    @Test
    public void shutdownRunsQueuedJobsThenEndsEveryThreadAndRefusesNewJobs() throws Exception
    {
        final ThreadsPool pool = new ThreadsPool(2, 2);
        CountDownLatch started = new CountDownLatch(2), release = new CountDownLatch(1);
        pool.execute(blocker(started, release));
        pool.execute(blocker(started, release));
        assertTrue(started.await(30, TimeUnit.SECONDS));
        final AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 3; i++)
            pool.execute(ran::incrementAndGet);
        // Shutdown is called while three jobs are still queued behind two blocked threads.
        pool.shutdown();
        try {
            pool.execute(ran::incrementAndGet);
            fail("job accepted after shutdown");
        } catch (IllegalStateException expected) {
        }
        release.countDown();
        // After the release the queued jobs still run, and both the counter and the thread group
        // reach zero.
        assertTrue(eventually(() -> ran.get() == 3 && pool.getThreadsCount() == 0 && pool.group.activeCount() == 0));
    }

    @Test
    public void executeRacingShutdownLeavesNoThreadAlive() throws Exception
    {
        final List<ThreadsPool> pools = new ArrayList<ThreadsPool>();
        final AtomicInteger accepted = new AtomicInteger(), ran = new AtomicInteger();
        for (int i = 0; i < 100; i++) {
            // Each of the 100 pools may grow to 50 threads. The submitter keeps calling execute
            // until shutdown makes it throw.
            final ThreadsPool pool = new ThreadsPool(50, 1, 60000);
            pools.add(pool);
            Thread submitter = new Thread(() -> {
                try {
                    // The update clause runs only after execute returns, so accepted counts just
                    // the jobs the pool took.
                    for (;; accepted.incrementAndGet())
                        pool.execute(() -> {
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException ex) {
                            }
                            ran.incrementAndGet();
                        });
                } catch (IllegalStateException stopped) {
                }
            });
            submitter.start();
            // The 1 ms pause lets the submitter get going, so shutdown lands in the middle of its
            // execute calls.
            Thread.sleep(1);
            pool.shutdown();
            submitter.join(30000);
            assertFalse(submitter.isAlive());
        }
        assertTrue(eventually(() -> pools.stream().allMatch(pool -> pool.group.activeCount() == 0)));
        // No job accepted during the race may be dropped.
        assertEquals(accepted.get(), ran.get());
    }

    @Test
    public void dumpStatsShowsLimitsAndBusyThreadsInWriterAndLog() throws Exception
    {
        StringWriter log = captureLog();
        ThreadsPool pool = new ThreadsPool(3, 1, 1234);
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        pool.execute(blocker(started, release));
        assertTrue(started.await(30, TimeUnit.SECONDS));
        StringWriter out = new StringWriter();
        pool.dumpStats(new PrintWriter(out));
        String stats = out.toString();
        // The format is max/min/current: 3 and 1 from the constructor, and 1 thread started by the
        // blocker.
        assertTrue(stats, stats.contains("Max/min/cur threads: 3/1/1"));
        assertTrue(stats.contains("Current idle threads: 0"));
        assertTrue(stats.contains("Max idle time: 1234(ms)"));
        // Each busy thread is listed with its time in use and a java.lang.Exception stack trace
        // showing where it is.
        assertTrue(stats.matches("(?s).*!------Thread #0 used \\d+ms \\(\\d+ seconds\\).*java.lang.Exception.*"));
        pool.dumpStats();
        // The no-argument form writes the same stats to the logger at DEBUG, starting with a CRLF.
        assertTrue(log.toString().contains("DEBUG \r\n------------Thread Pool stats"));
        assertTrue(log.toString().contains("Max/min/cur threads: 3/1/1"));
        release.countDown();
        pool.shutdown();
    }

    @Test
    public void raisedMaxThreadsLetsPoolGrowAndMinThreadsStaysPositive() throws Exception
    {
        ThreadsPool pool = new ThreadsPool(1, 1);
        CountDownLatch started = new CountDownLatch(3), release = new CountDownLatch(1);
        pool.execute(blocker(started, release));
        // Raising the maximum lets the next two blocked jobs start new threads instead of
        // queueing, so all three start.
        pool.setMaxThreads(3);
        pool.execute(blocker(started, release));
        pool.execute(blocker(started, release));
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertEquals(3, pool.getThreadsCount());
        // A minimum of 0 is raised to 1, as in the constructor.
        pool.setMinThreads(0);
        assertEquals(1, pool.getMinThreads());
        release.countDown();
        pool.shutdown();
    }
}
