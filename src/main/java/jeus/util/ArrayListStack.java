package jeus.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * An unsynchronized stack on an ArrayList: the last element is the top.
 */
public class ArrayListStack<E> extends ArrayList<E> {
    private static final long serialVersionUID = -2381633926412416214L;

    public void push(E e) {
        add(e);
    }

    public E pop() {
        if (isEmpty()) {
            throw new EmptyStackException();
        }
        return remove(size() - 1);
    }

    public E peek() {
        if (isEmpty()) {
            throw new EmptyStackException();
        }
        return get(size() - 1);
    }
}
