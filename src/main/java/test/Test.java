/*
 * Load-tests ThreadsPool by having ten Runnables each increment their own slot of one shared int
 * array, and submitting them 20000 times each through a pool set to block on max pending jobs. A
 * background thread prints the counters every 2 seconds. After submitting, the code prints the
 * elapsed time and the pool stats, shuts the pool down, sleeps 10 seconds, dumps the stats again,
 * and stops the progress thread.
 */
package test;

import org.apache.log4j.Category;

import ru.galrania.util.threads.ThreadsPool;

public class Test {
  public static void main(String[] args) {
    System.out.println("Test");
    logger.info("Test");
    Test tst = new Test();
    tst.doWork(args);
  }
  public void doWork(String[] args) {
    ThreadsPool pool = new ThreadsPool(20, 5, 50000);
    pool.setBlockOnMaxPendingJobs(true);
    int[] counters = new int[10];
    Processor[] processors = new Processor[10];
    for (int i=0; i<10; i++) {
      counters[i] = 0;
      processors[i] = new Processor(i, counters);
    }
    ProgressProcessor proc = new ProgressProcessor(counters, pool);
    proc.start();
    final int K = 20000;
    long tm = System.currentTimeMillis();
    for (int k=0; k<K; k++) {
      for (int i=0; i<10; i++) {
        pool.execute(processors[i]);
      }
    }
    // Covers only the submit loop of 10 × 20000 = 200000 execute calls.
    tm = System.currentTimeMillis() - tm;
    System.out.println("Proc time: "+tm+" msecs");
    pool.dumpStats();
    logger.debug("Shutting down pool");
    pool.shutdown();
    logger.debug("Waiting 10 sec");
    try { 
      Thread.currentThread().sleep(10000);
    }  catch (Exception ex) {}
    logger.debug("Dumping pool stats");
    pool.dumpStats();
    logger.debug("Shutting down progress proc");
    proc.shutdown();
  }


  class Processor implements Runnable {
    int[] counters;
    int idx;

    public Processor(int idx, int[] counters) {
      this.counters = counters;
      this.idx = idx;
    }

    public void run() {
      // The same Processor instance can run on several pool threads at once, so the lock keeps the
      // read-modify-write increments from being lost.
      synchronized (counters) {
        counters[idx]++;
      }
    }
    public String toString() {
      return "Processor#"+idx;
    }
  }

  public static Category logger = Category.getInstance("util.threads");

  static class ProgressProcessor extends Thread {
    int[] counters;
    ThreadsPool pool;
    boolean shutdown;

    public ProgressProcessor(int[] counters, ThreadsPool pool) {
      this.shutdown = false;
      this.counters = counters;
      this.pool = pool;
    }
    /**
     * Synchronized because notify needs the monitor, and run reads the flag under that same lock.
     */
    public synchronized void shutdown() {
      shutdown = true;
      notify();
    }
    public void run() {
      // Prints the counters every 2 seconds until shut down
      for (;;) {
        // Reads the counters without the array lock, so a printed line may mix slightly stale
        // values.
        for (int i=0; i<10; i++) {
          System.out.print(" "+counters[i]);
        }
        System.out.println("");
        synchronized (this) {
          // Checking under the lock means a shutdown that arrives before wait is still seen, and
          // notify cuts the wait short.
          if (shutdown) break;
          try { 
            wait(2000); 
          } catch (Exception ex) {}
          
        }
      }
    }
  }



}
