/*
 * Wraps an ArrayList that keeps insertion order until arrange, removeFirst or removeLast sorts it
 * with the given comparator; a null comparator leaves the order unchanged. toArrayList returns the
 * live list, so changes made through it show up here.
 */
package com.zalvidor.channels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TEPriorityList<E> {
	ArrayList<E> list = new ArrayList<E>();
	Comparator<E> comparator;
	public TEPriorityList(Comparator<E> com) {
		comparator = com;
	}

	public ArrayList<E> toArrayList() {
		return list;
	}

	public void add(E e) {
		list.add(e);
	}

	public void remove(E e) {
		list.remove(e);
	}

	public Iterator<E> iterator() {
		return list.iterator();
	}

	public int getObjectIndex(E e) {
		return list.indexOf(e);
	}

	public int size() {
		return list.size();
	}

	/**
	 * An index past the end gives null, but a negative index throws from ArrayList.get.
	 */
	public E getObjectAt(int i) {
		if (list.size() > i)
			return list.get(i);
		else
			return null;
	}

	protected void sort() {
		if(comparator != null)
		Collections.sort(list, comparator);
	}

	public void removeAll() {
		list.clear();
	}

	public void clear() {
		list.clear();
	}

	public void removeFirst() {
		sort();
		if (list.size() > 0)
			list.remove(list.get(0));
	}

	public void removeLast() {
		sort();
		if (list.size() > 0)
			list.remove(list.get(list.size() - 1));
	}

	public void arrange() {
		sort();
	}
}
