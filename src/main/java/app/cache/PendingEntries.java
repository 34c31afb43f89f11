/*
 * Collects ImageCache objects in a linked list in insertion order; addEntry appends without
 * checking for duplicates.
 */
package app.cache;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * List of pending cache entries
 *
 */

public class PendingEntries {
	private List<ImageCache> entries = new LinkedList<>();

	public PendingEntries() {
	}

	public void addEntry(ImageCache entry) {
		entries.add(entry);
	}
}
