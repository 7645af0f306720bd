package com.torrovo.profiles.manager.rulesengine;

/**
 * An id with a name (a contacts group); the name is what a spinner shows.
 */
public final class NamedEntry {
	private final long id;
	private final String name;

	public NamedEntry(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
