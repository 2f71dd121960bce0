/*
 * Checks ObjectFIFO as a bounded blocking queue shared by two threads. A producer blocks once two
 * objects wait, and a consumer blocks on an empty queue until an object is added. Objects come out
 * in the order they were added, and removeAll drains everything at once.
 */
package com.britedor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectFIFOTest {

  @Test(timeout = 20000)
  public void aBoundedQueueHandsObjectsBetweenThreadsInOrder() throws Exception {
    // Capacity 2, so the producer's third addObject has to wait.
    final ObjectFIFO fifo = new ObjectFIFO(2);
    Thread producer = new Thread() {
      public void run() {
        try {
          for (int i = 0; i < 5; i++) {
            fifo.addObject(new Integer(i));
          }
        }
        catch (InterruptedException e) {
        }
      }
    };
    producer.start();
    // The 300 ms sleep assumes the producer has reached its third add by then.
    Thread.sleep(300);
    // the producer blocks while the queue is full
    assertTrue(fifo.isFull());
    assertTrue(producer.isAlive());
    for (int i = 0; i < 5; i++) {
      assertEquals(new Integer(i), fifo.remove());
    }
    producer.join();
    assertTrue(fifo.isEmpty());

    // remove blocks while the queue is empty, until an object arrives
    Thread consumer = new Thread() {
      public void run() {
        try {
          // The consumer takes one object and adds it back with "!" appended, so the queue holds
          // "x!" after the main thread adds "x".
          fifo.addObject(fifo.remove() + "!");
        }
        catch (InterruptedException e) {
        }
      }
    };
    consumer.start();
    Thread.sleep(300);
    assertTrue(consumer.isAlive());
    fifo.addObject("x");
    consumer.join();
    assertEquals("x!", fifo.remove());

    // removeAll on an empty queue gives an empty array, not null.
    assertEquals(0, fifo.removeAll().length);
    fifo.addObject("a");
    fifo.addObject("b");
    assertArrayEquals(new Object[] { "a", "b" }, fifo.removeAll());
    assertEquals(0, fifo.getSize());
  }
}
