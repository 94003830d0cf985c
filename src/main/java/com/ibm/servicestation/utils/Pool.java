package com.ibm.servicestation.utils;

import java.util.List;
import java.util.Stack;

/**
 * Generic object pool. The stack is used internally, the distinction
 * is between the 'use' (pop) and 'return' (push) terminology.
 * 
 *
 * @param <T> the kind of T to pool
 */
public class Pool<T> {
    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
    
    // use a stack as it automatically keeps track of how many objects
    // are in the pool
    private Stack<T> stack = new Stack<T>();

    /**
     * @return a list of all objects currently in the pool.
     */
    public List<T> allObjects() {
        // This is the backing stack itself, so changes made through the list change the pool.
        return stack;
    }
    
    /**
     * Clear all objects from the pool.
     */
    public void clear() {
        stack.clear();
    }

    
    /**
     * @param time how long to wait for an available object
     * @return an available object, null if none available before timeout
     */
    public T pop(long time) {
        // A time of 0 never waits. Objects come back last-pushed first.
        if (time == 0) {
            synchronized (stack) {
                if (stack.empty()) {
                    return null;
                } else {
                    return stack.pop();
                }
            }
        }
        // time is in seconds: 5 gives a 5000 ms limit polled every 500 ms, about ten tries. A
        // negative time returns null without looking at the stack.
        long timeLimit = System.currentTimeMillis() + (time * 1000);
        while (System.currentTimeMillis() < timeLimit) {
            T obj = pop(0);
            if (obj != null)
                return obj;
            // An interrupt only cuts the current sleep short; polling goes on until the limit.
            try {
                Thread.sleep(time * 100);
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    public void push(T obj) {
        stack.push(obj);
    }

    public int size() {
        return stack.size();
    }
}
