package com.britedor.util;

/**
 * Bounded blocking FIFO on a circular array; m_head is the write index and m_tail is the read
 * index.
 */
public class ObjectFIFO
 {
	// The queue array.
	private Object[] m_queue;

	// m_capacity specified on instantiation
	private int m_capacity;

	// m_size is always <= m_capacity.
	private int m_size;

	// m_head is always < m_capacity.
	private int m_head;

	// m_tail is always < m_capacity.
	private int m_tail;

 	/**
 	 * Private so that no queue can exist without an array.
 	 */
 	private ObjectFIFO()
	{
	}

	public ObjectFIFO(int capacity)
	{
		// A capacity of zero or less becomes 1, which keeps the modulo below from dividing by
		// zero.
		m_capacity = Math.max(1, capacity);
		m_queue = new Object[m_capacity];
		m_head = 0;
		m_tail = 0;
		m_size = 0;
	}

	/**
	 * Adds the specified Object to the end of the queue
	 * <p>
	 * It waits if the queue is full.
	 * @param obj 
	 * @throws InterruptedException 
	 */
	public synchronized void addObject(Object obj) throws InterruptedException
	{
		waitWhileFull();
		m_queue[m_head] = obj;
		m_head = (m_head + 1) % m_capacity;
		++m_size;
		// One monitor serves both waiting producers and consumers, so notifyAll, rather than
		// notify, is needed to be sure the right kind wakes.
		notifyAll();
		return;
	}

	/**
	 * Returns the capacity of the queue as
	 * defined by the capacity argument of construction.
	 * @return queue capacity
	 */
	public int getCapacity()
	{
		return m_capacity;
	}

	/**
	 * Returns the current number of Objects
	 * in the queue.
	 * @return queue size
	 */
	public synchronized int getSize()
	{
		return m_size;
	}

	/**
	 * Returns a value indicating if the queue is empty.
	 * @return true if the queue is empty; false otherwise.
	 */
	public synchronized boolean isEmpty()
	{
		return (m_size == 0);
	}

	/**
	 * Returns a value indicating if the queue is full.
	 * @return true if the queue is full; false otherwise.
	 */
	public synchronized boolean isFull()
	{
		return (m_size == m_capacity);
	}

	/**
	 * Removes and returns the Object at the head
	 * of the queue.
	 * <p>
	 * It waits if the queue is empty.
	 * @return 
	 * @throws InterruptedException 
	 */
	public synchronized Object remove() throws InterruptedException
	{
		waitWhileEmpty();
		Object obj = m_queue[m_tail];
		// Clearing the slot lets the removed object be garbage-collected.
		m_queue[m_tail] = null;
		m_tail = (m_tail + 1) % m_capacity;
		--m_size;
		notifyAll();
		return obj;
	}

	/**
	 * Removes all of the Object references currently in this queue and
	 * returns them in an array ordered from "oldest to "newest".
	 * <p>
	 * It doesn't wait if the queue is empty. Instead, it returns
	 * an array of length zero.
	 * @return 
	 * @throws InterruptedException 
	 */
	public synchronized Object [] removeAll() throws InterruptedException
	{
		// The size is read under the lock, so each remove() below finds an element and never
		// waits.
		Object [] list = new Object[m_size];
		for (int i = 0; i < list.length; i++)
		{
			Object obj = remove();
			list[i] = obj;
		}
		return list;
	}

	/**
	 * Loops rather than a single wait so that spurious wakeups and other consumers are rechecked.
	 */
	private synchronized void waitWhileEmpty() throws InterruptedException
	{
		while (isEmpty())
		{
			wait();
		}
	}

	private synchronized void waitWhileFull() throws InterruptedException
	{
		while (isFull())
		{
			wait();
		}
	}
}
