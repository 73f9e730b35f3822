// Stand-in for Firebase Realtime Database: an immutable copy of one node of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
	private final String key;
	private final Object value;

	DataSnapshot(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(GenericTypeIndicator<T> type) {
		// No conversion is done in this stub: the stored value comes back as it is, with maps as
		// HashMaps, whatever T is, while Firebase maps the data to the requested type.
		return (T) FirebaseDatabase.copy(value, false);
	}

	public Iterable<DataSnapshot> getChildren() {
		List<DataSnapshot> list = new ArrayList<>();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) list.add(new DataSnapshot((String) e.getKey(), e.getValue()));
		}
		return list;
	}
}
