/*
 * An ArrayList whose add methods first remove an equal existing element, so an added value moves
 * to its new place.
 */
package app.dialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

@SuppressWarnings("serial")
public class UniqueArrayList<E> extends ArrayList<E> {

	public UniqueArrayList(int minCapacity) {
		super(minCapacity);
	}

	@Override
	public boolean add(E object) {
		this.remove(object);
		return super.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		// removeAll drops every copy already present, and LinkedHashSet keeps each new value once,
		// in first-seen order: [a, b] plus [b, c, b] gives [a, b, c].
		this.removeAll(collection); // prevent duplicates
		return super.addAll(new LinkedHashSet<E>(collection));
	}

	@Override
	public void add(int location, E object) {
		// Removal happens before insertion, so location counts in the shortened list: [a, b, c]
		// with add(1, a) gives [b, a, c].
		this.remove(object);
		super.add(location, object);
	}

	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		this.removeAll(collection);
		return super.addAll(location, new LinkedHashSet<E>(collection));
	}
}
